package app.amino;

import static org.junit.Assert.*;

import java.io.File;
import java.net.InetAddress;
import java.util.concurrent.*;
import okhttp3.mockwebserver.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class AminoDeviceTest {
    interface Action { void run() throws Exception; }

    MockWebServer server = new MockWebServer();
    AminoDevice device = new AminoDevice(RuntimeEnvironment.getApplication());

    @Before public void start() throws Exception { server.start(InetAddress.getByName("127.0.0.1"), 8090); }

    @After public void stop() throws Exception { server.shutdown(); }

    /**
     * Runs the getter on a fresh single-thread executor so that it is off the test's main thread,
     * and waits for its result.
     */
    static String offMain(Callable<String> c) throws Exception { return Executors.newSingleThreadExecutor().submit(c).get(); }

    String path() throws Exception { return server.takeRequest().getPath(); }

    @Test
    public void readsOffMainThreadOnlyAndCaches() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"serialNumber\": \"SN1\"}"));
        server.enqueue(new MockResponse().setBody("{\"macAddress\": \"aa:bb\"}"));
        server.enqueue(new MockResponse().setResponseCode(500).setBody("{\"serialNumber\": \"X\"}"));
        // Called on the main thread, the getter is expected to answer null.
        assertNull(device.getSerialNumber());
        assertEquals("SN1", offMain(device::getSerialNumber));
        assertEquals("aa:bb", offMain(device::getMacAddress));
        // The third queued reply is a 500, which is expected to give null, while the later
        // main-thread calls still see SN1 and aa:bb, so a failed fetch must not clear the cache.
        assertNull(offMain(device::getSerialNumber));
        assertEquals("/api/v2/device/serialNumber /api/v2/device/macAddress", path() + " " + path());
        assertEquals("SN1", device.getSerialNumber());
        assertEquals("aa:bb", device.getMacAddress());
    }

    /**
     * Queues an empty 200 reply, runs the action and joins method, path and UTF-8 body with
     * spaces, so a request with no body ends in a trailing space; if no request arrives within
     * five seconds, r is null and the test fails.
     */
    void expect(Action a, String request) throws Exception {
        server.enqueue(new MockResponse());
        a.run();
        RecordedRequest r = server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals(request, r.getMethod() + " " + r.getPath() + " " + r.getBody().readUtf8());
    }

    @Test
    public void commandsReachTheirPaths() throws Exception {
        expect(device::screenOff, "POST /api/v2/device/screenOff ");
        expect(device::screenOn, "POST /api/v2/device/screenOn ");
        expect(device::reboot, "POST /api/v2/device/reboot ");
        expect(device::takeScreenshot, "POST /api/v2/device/takeSnapshot ");
        expect(() -> device.setMute(true), "PUT /api/v2/device/mute {\"mute\":true}");
        expect(() -> device.setMute(false), "PUT /api/v2/device/mute {\"mute\":false}");
        // The file path goes in the fileUri query, and the app's own package name goes in the JSON
        // body.
        expect(() -> device.installApk(new File("/a.apk"), false),
                "PUT /api/v2/app/installPackage?fileUri=/a.apk {\"packageName\":\"" + device.context.getPackageName() + "\"}");
    }
}
