/*
 * Tests Rs232Command's serial writes on Robolectric's USB stack. Two shadows change
 * UsbManager.openDevice so it honours the permission flag and keeps the last connection in a
 * static field, and make UsbDeviceConnection.close count calls. setUp resets that shared state and
 * builds one device at DEV with a CDC data interface holding a bulk IN endpoint (0x81) and a bulk
 * OUT endpoint (2). Each test registers the device with or without permission and calls run. It
 * then reads what reached the OUT endpoint, or counts log entries and closes.
 */
package app.command;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.*;
import android.os.Parcelable;
import java.io.IOException;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.*;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.shadows.ShadowUsbManager;
import uk.org.xibo.command.Command;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Rs232CommandTest.Usb.class, Rs232CommandTest.Conn.class})
public class Rs232CommandTest {
    static final String DEV = "/dev/bus/usb/001/002";

    /** Opens a device only once permission is granted, as Android does, and keeps the connection. */
    @Implements(UsbManager.class)
    public static class Usb extends ShadowUsbManager {
        static volatile UsbDeviceConnection conn;

        @Implementation
        protected UsbDeviceConnection openDevice(UsbDevice d) {
            // Storing the result here is what lets sent() and the answer thread reach the
            // connection the command opened. Without permission, null is stored, so a connection
            // from an earlier run is never reused.
            return conn = hasPermission(d) ? super.openDevice(d) : null;
        }
    }

    /** Counts closed connections, which Android's own close leaves unseen here. */
    @Implements(UsbDeviceConnection.class)
    public static class Conn extends ShadowUsbDeviceConnection {
        /**
         * Static and reset in setUp, so each test counts only its own closes.
         */
        static int closed;

        @Implementation
        protected void close() {
            closed++;
        }
    }

    Application app = RuntimeEnvironment.getApplication();
    UsbDevice dev;
    String validation;

    @Before
    public void setUp() {
        Usb.conn = null;
        Conn.closed = 0;
        UsbInterface data = new UsbInterface(1, 0, null, UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
        data.setEndpoints(new Parcelable[] {new UsbEndpoint(0x81, 2, 64, 0), new UsbEndpoint(2, 2, 64, 0)});
        UsbConfiguration c = new UsbConfiguration(1, null, 0, 0);
        c.setInterfaces(new Parcelable[] {data});
        // The device name equals DEV, which is how the first comma-separated settings field
        // addresses it.
        dev = new UsbDevice.Builder(DEV, 1, 2, 0, 0, 0, null, null, "1", new UsbConfiguration[] {c}, null,
                false, false, false, false, false).build(new IUsbSerialReader.Default());
    }

    ShadowUsbManager usb() {
        return shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE));
    }

    // The command text joins "rs232", the settings and the payload with '|'. The settings list the
    // device path first, then the serial values, each separated by a comma.
    boolean run(String settings, String payload) {
        Rs232Command c = new Rs232Command();
        c.context = app;
        c.command = new Command("rs232|" + settings + "|" + payload);
        // Null unless a test sets it; when set, the command also waits for a reply after writing.
        c.command.validationString = validation;
        return c.runSerialCommand(false);
    }

    // Reads exactly n bytes from the OUT side of the most recently opened connection, so it sees
    // only the last run's write.
    String sent(int n) throws IOException {
        byte[] b = new byte[n];
        shadowOf(Usb.conn).readOutgoingData(b);
        return new String(b);
    }

    @Test
    public void writesTextOrHexPayload() throws Exception {
        usb().addOrUpdateUsbDevice(dev, true);
        assertTrue(run(DEV + ",9600,8,none,one,none", "hello"));
        assertEquals("hello", sent(5));
        // With the extra trailing field 1, the payload "68 69" goes out as the two bytes 0x68 and
        // 0x69, which read back as "hi". Without it, "hello" was sent as plain text.
        assertTrue(run(DEV + ",19200,7,even,two,requesttosend,1", "68 69"));
        assertEquals("hi", sent(2));
        // Each successful run closes its connection once, so two runs give 2.
        assertEquals(2, Conn.closed);
    }

    @Test(timeout = 20000)
    public void validationQueuesTheRead() throws Exception {
        usb().addOrUpdateUsbDevice(dev, true);
        validation = "pong";
        // The device answers as soon as a read request is on its IN endpoint
        Thread answer = new Thread(() -> {
            while (true) {
                try {
                    // Throws until the command has queued a read on the IN endpoint, so the loop
                    // spins until that read is queued and then answers once.
                    shadowOf(Usb.conn).writeIncomingData(new byte[16384]);
                    return;
                } catch (RuntimeException notYet) {
                    Thread.yield();
                }
            }
        });
        // A daemon thread cannot keep the JVM alive if no read is ever queued.
        answer.setDaemon(true);
        answer.start();
        assertTrue(run(DEV + ",9600,8,none,one,none", "ping"));
        answer.join(5000);
        // Finishing proves the command queued a read and received the answer.
        assertFalse(answer.isAlive());
    }

    @Test
    public void asksPermissionThenRunsOnBroadcast() throws Exception {
        // Without permission, openDevice returns null, and run still reports true because the
        // write is deferred until permission arrives.
        usb().addOrUpdateUsbDevice(dev, false);
        Intent answer = new Intent("uk.org.xibo.alarms.GRANTED_USB_PERMISSION");
        assertTrue(run(DEV + ",9600,8,none,one,none", "hi"));
        app.sendBroadcast(answer);
        shadowOf(getMainLooper()).idle();
        // The first broadcast comes while permission is still missing, so the deferred write fails
        // and logs exactly once.
        assertEquals(1, ShadowLog.getLogsForTag("Rs232Command").size());
        assertTrue(run(DEV + ",9600,8,none,one,none", "hi"));
        usb().addOrUpdateUsbDevice(dev, true);
        app.sendBroadcast(answer);
        shadowOf(getMainLooper()).idle();
        assertEquals("hi", sent(2));
        // The count stays at 1, so the deferred write that succeeded after the grant logged
        // nothing.
        assertEquals(1, ShadowLog.getLogsForTag("Rs232Command").size());
    }

    @Test
    public void badDeviceOrSettingsFailAndLog() {
        // The device is not registered yet, so it cannot be found.
        assertFalse(run(DEV + ",9600,8,none,one,none", "x"));
        usb().addOrUpdateUsbDevice(dev, true);
        assertFalse(run("/dev/bus/usb/009/009,9600,8,none,one,none", "x"));
        assertFalse(run(DEV + ",9600,8,bad,one,none", "x"));
        assertFalse(run(DEV + ",9600,8,none,bad,none", "x"));
        assertFalse(run(DEV + ",9600,8,none,one,bad", "x"));
        assertEquals(5, ShadowLog.getLogsForTag("Rs232Command").size());
        // Only the three bad-settings runs opened the device and closed it again; the unknown
        // paths never opened one. Each of the five failures logs once.
        assertEquals(3, Conn.closed);
    }
}
