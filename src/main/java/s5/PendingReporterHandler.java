package s5;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

import uk.org.xibo.log.Log;

/**
 * Stands behind ErrorReporterHolder.reporter until crash reporting is set up: each call is only
 * logged and answers null.
 */
public class PendingReporterHandler implements InvocationHandler {
    @Override
    public Object invoke(Object proxy, Method method, Object[] args) {
        Log.withTag("ErrorReporter").debug("%s called before crash reporting was set up", method.getName());
        return null;
    }
}
