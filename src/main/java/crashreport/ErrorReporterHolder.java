/*
 * Holds a process-wide ErrorReporter and tells whether the running process's command line ends in
 * ':acra'. The static block fills reporter with a dynamic proxy when the class is initialized,
 * before any other member can be used.
 */
package crashreport;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;

import com.google.common.io.Files;

import org.acra.ErrorReporter;

import s5.PendingReporterHandler;

public abstract class ErrorReporterHolder {

    public static ErrorReporter reporter;

    static{
        PendingReporterHandler handler = new PendingReporterHandler();
        // Every method called on reporter is routed to this one PendingReporterHandler's invoke.
        // The field is public and non-final, so other code can replace it.
        reporter = (ErrorReporter) Proxy.newProxyInstance(
            ErrorReporterHolder.class.getClassLoader(),
            new Class[] { ErrorReporter.class },
            handler);
    }

    public static final boolean isAcraProcess(){
        String str;
        try{
            // /proc/self/cmdline holds the process name and its arguments separated by NUL
            // characters, ending with a NUL.
            str = Files.asCharSource(new File("/proc/self/cmdline"), StandardCharsets.UTF_8).read();
            int length = str.length() - 1;
            int startIndex = 0;
            boolean startFound = false;
            // Trim characters up to and including the space from both ends
            while (startIndex <= length) {
                // The test is against 32, so NUL (0) counts as whitespace too: 'app:acra' followed
                // by a NUL trims to 'app:acra'. An empty or all-whitespace string trims to an
                // empty string.
                boolean isWhitespace = Integer.compare(str.charAt(!startFound ? startIndex : length), 32) <= 0;
                if(!startFound){
                    if (!isWhitespace){
                        startFound = true;
                    } else {
                        startIndex++;
                    }
                } else {
                    if (!isWhitespace){
                        break;
                    }
                    length--;
                }
            }
            str = str.subSequence(startIndex, length + 1).toString();
        } catch (IOException e) {
            // A read failure leads to false below, as does any name not ending in ':acra'.
            str = null;
        }

        if(str == null || !str.endsWith(":acra"))
            return false;

        return true;
    }
}
