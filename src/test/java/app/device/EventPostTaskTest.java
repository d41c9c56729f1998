/*
 * Checks that EventPostTask posts one EventBus event chosen by its integer code, and that
 * LogRunnable posts a MessageEvent holding its text. The test object registers on the default bus
 * around each test and collects every event in arrival order.
 */
package app.device;

import static org.junit.Assert.*;

import app.event.DefaultEvent;
import app.event.RebootEvent;
import app.event.ScreenshotEvent;
import app.event.SplashEvent;
import devicecompat.CompatHelper;
import devicecompat.LogRunnable;
import java.util.ArrayList;
import java.util.List;
import l6.MessageEvent;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class EventPostTaskTest {
    public final List<Object> events = new ArrayList<>();

    @Subscribe
    public void onEvent(Object event) {
        events.add(event);
    }

    @Before
    public void register() {
        EventBus.getDefault().register(this);
    }

    @After
    public void unregister() {
        EventBus.getDefault().unregister(this);
    }

    @Test
    public void eachCodePostsItsEvent() {
        // The helper is static, so clearing it keeps a choice made in another test from carrying
        // over.
        CompatHelper.platformHelper = null;
        // Codes 0 to 3 give, in order, a screenshot, splash, reboot and default event, as the
        // indexed checks show.
        for (int code = 0; code < 4; code++) new EventPostTask(code).run();
        assertEquals("/sdcard/Pictures/screen.jpg", ((ScreenshotEvent) events.get(0)).path);
        assertEquals("splash", ((SplashEvent) events.get(1)).name);
        assertTrue(events.get(2) instanceof RebootEvent);
        assertTrue(events.get(3) instanceof DefaultEvent);
    }

    @Test
    public void logRunnablePostsItsMessage() {
        new LogRunnable("hello", 1).run();
        assertEquals("hello", ((MessageEvent) events.get(0)).message);
    }
}
