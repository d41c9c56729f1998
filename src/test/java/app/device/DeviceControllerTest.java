/*
 * Checks that DeviceController turns generic device actions into broadcasts whose action and
 * extras depend on the variant number given to its constructor. Robolectric records every
 * broadcast sent. While registered on EventBus, the test object stores the path of each
 * ScreenshotEvent in shot. The tests advance the main looper's clock to see when that event is
 * posted.
 */
package app.device;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.res.Resources;
import android.os.*;
import java.io.*;
import java.time.Duration;
import java.util.*;
import app.event.ScreenshotEvent;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class DeviceControllerTest {
    Application app = RuntimeEnvironment.getApplication();

    /**
     * Stays null until a ScreenshotEvent arrives while this object is registered.
     */
    String shot;

    @Subscribe
    public void onShot(ScreenshotEvent e) { shot = e.path; }

    /**
     * Broadcasts accumulate over the whole test, so counts include every earlier call.
     */
    List<Intent> sent() { return shadowOf(app).getBroadcastIntents(); }

    Intent last() { return sent().get(sent().size() - 1); }

    @Test
    public void philips() throws Exception {
        DeviceController d = new DeviceController(app, 0);
        d.reboot();
        assertEquals("php.intent.action.REBOOT", last().getAction());
        File apk = File.createTempFile("app", ".apk");
        // Variant 0 rejects installApk with IOException and sends nothing. The total below is
        // therefore 2: reboot and screenshot.
        assertThrows(IOException.class, () -> d.installApk(apk, false));
        assertTrue(d.takeScreenshot());
        assertEquals("php.intent.action.TAKE_SCREENSHOT /sdcard/Pictures/screen.jpg",
                last().getAction() + " " + last().getStringExtra("filePath"));
        assertEquals(2, sent().size());
        EventBus.getDefault().register(this);
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // At 9999 ms the event is still pending, and one more millisecond posts it, so variant 0
        // delays the event by 10000 ms of looper time.
        main.idleFor(Duration.ofMillis(9999));
        assertNull(shot);
        main.idleFor(Duration.ofMillis(1));
        EventBus.getDefault().unregister(this);
        assertEquals("/sdcard/Pictures/screen.jpg", shot);
    }

    @Test
    public void sony() throws Exception {
        DeviceController d = new DeviceController(app, 1);
        // Variant 1 takes the screen height from the system display metrics.
        assertEquals(Resources.getSystem().getDisplayMetrics().heightPixels, d.getScreenBounds().height);
        d.reboot();
        d.installApk(new File("/a.apk"), false);
        // Variant 1's installApk sends no broadcast, so the only broadcast is the reboot.
        assertEquals(1, sent().size());
        assertEquals("com.sony.dtv.b2b.intent.action.REBOOT", last().getAction());
    }

    @Test
    public void vestel() throws Exception {
        DeviceController d = new DeviceController(app, 2);
        d.reboot();
        d.screenOff();
        d.screenOn();
        d.setMute(true);
        d.setMute(false);
        d.installApk(new File("/a.apk"), false);
        // No file appears for this call, so it fails, though its SCREENSHOT broadcast is still
        // sent.
        assertFalse(d.takeScreenshot());
        File shotFile = new File(Environment.getExternalStorageDirectory(), "screen.jpg");
        shotFile.getParentFile().mkdirs();
        // The device writes the screenshot a little after the broadcast reaches it
        new Thread(() -> {
            while (sent().size() < 8) Thread.yield();
            try { Thread.sleep(300); shotFile.createNewFile(); } catch (Exception e) { }
        }).start();
        // Succeeds this time because the helper thread creates the file 300 ms after the
        // broadcast.
        assertTrue(d.takeScreenshot());
        EventBus.getDefault().register(this);
        // One second of looper time is enough here, unlike variant 0's 10000 ms delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        EventBus.getDefault().unregister(this);
        assertEquals(shotFile.getPath(), shot);
        String commands = "";
        // All broadcasts share one action; the "command" extra carries the operation and its
        // argument.
        for (Intent i : sent()) {
            assertEquals("com.vestel.testtoollan.BROADCAST_COMMAND", i.getAction());
            commands += i.getStringExtra("command") + ",";
        }
        assertEquals("RST,TOF,TON,SETMUTE true,SETMUTE false,UPGRADEAPK /a.apk,SCREENSHOT " + shotFile + ",SCREENSHOT "
                + shotFile + ",", commands);
    }
}
