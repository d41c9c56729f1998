/*
 * Robolectric tests of DeviceCommand, where each run builds a command with a mode, gives it the
 * application context and returns the result's success flag. Mode 0 covers intent commands, mode 1
 * EAP-TLS Wi-Fi setup, mode 2 Philips SICP frames on TCP port 5000 and mode 3 Sony simple IP
 * control on port 20060. The last two run against a local ServerSocket whose thread answers each
 * connection with a canned reply and, on port 5000, records each frame's data bytes in hex. The
 * tests expect display commands to throw when the manufacturer set through ShadowBuild does not
 * match.
 */
package app.command;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Environment;
import app.device.DeviceController;
import devicecompat.CompatHelper;
import java.io.*;
import java.math.BigInteger;
import java.net.*;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import uk.org.xibo.command.Command;
import uk.org.xibo.xmds.DeviceIdentity;

@RunWith(RobolectricTestRunner.class)
public class DeviceCommandTest {
    /**
     * ResponseReader judges these replies: for ACK, 6^1^0^0^6 is 1 and matches the last byte, NACK
     * carries 0x15 before a matching checksum, and BAD's final 0 fails the checksum.
     */
    static final byte[] ACK = {6, 1, 0, 0, 6, 1}, NACK = {6, 1, 0, 0, 0x15, 0x12}, BAD = {6, 1, 0, 0, 6, 0};
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * The server thread appends while the test thread reads, so a copy-on-write list is used.
     */
    final List<String> frames = new CopyOnWriteArrayList<>();
    ServerSocket server;
    Thread thread;

    @Before
    public void reset() {
        // Static state outlives each test, so it is reset; with custom storage off, StorageUtils
        // resolves files in the app's files folder, where the Wi-Fi test puts c.p12.
        CompatHelper.platformHelper = null;
        DeviceIdentity.useCustomStorage = false;
    }

    @After
    public void close() throws Exception {
        if (server != null) server.close();
        // the listening port is only free once the accepting thread has left accept()
        if (thread != null) thread.join();
    }

    /** Answers every connection with reply; on 5000 first reads one frame and notes its data, or "bad". */
    void serve(int port, byte[] reply) throws Exception {
        // Closing first frees the port when a test serves again, for example to switch from ACK to
        // NACK.
        close();
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress("127.0.0.1", port));
        ServerSocket s = server;
        thread = new Thread(() -> {
            try {
                // The loop ends when close makes accept throw, which lets the thread finish so
                // that join can return.
                while (true) try (Socket c = s.accept()) {
                    if (port == 5000) {
                        DataInputStream in = new DataInputStream(c.getInputStream());
                        // The first byte is the frame length; for screenoff it is 6, data bytes 3
                        // and 4 are 0x18 and 0x01 giving "1801", and the XOR over the whole frame,
                        // checksum included, is 0 only when the checksum is right.
                        byte[] f = new byte[in.read()];
                        f[0] = (byte) f.length;
                        in.readFully(f, 1, f.length - 1);
                        byte x = 0;
                        for (byte b : f) x ^= b;
                        frames.add(x == 0 ? new BigInteger(1, Arrays.copyOfRange(f, 3, f.length - 1)).toString(16) : "bad");
                    }
                    // The reply is written only after the frame has been read, so the client's
                    // reply read follows its send.
                    c.getOutputStream().write(reply);
                }
            } catch (IOException ignored) {
            }
        });
        thread.start();
    }

    boolean run(int mode, String command) throws Exception {
        DeviceCommand c = new DeviceCommand(mode);
        c.context = app;
        return c.execute(new Command(command)).success;
    }

    @Test
    public void intentCommandStartsActivityAndBroadcast() throws Exception {
        String extras = "[{type:'string',name:'s',value:'v'},{type:'int',name:'i',value:7},"
                + "{type:'bool',name:'b',value:true},{type:'intArray',name:'a',value:[1,2]}]";
        assertTrue(run(0, "intent|activity|A1|" + extras));
        // an action alone makes an implicit service intent, which Android 5+ refuses
        assertThrows(IllegalArgumentException.class, () -> run(0, "intent|service|A2"));
        assertTrue(run(0, "intent|broadcast|A3"));
        // The started activity comes from the A1 command; the service command threw and the
        // broadcast command went through as a broadcast.
        Intent a = shadowOf(app).getNextStartedActivity();
        assertEquals("A1", a.getAction());
        // The flags must be exactly FLAG_ACTIVITY_NEW_TASK, with nothing else set.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, a.getFlags());
        assertEquals("v", a.getStringExtra("s"));
        assertEquals(7, a.getIntExtra("i", 0));
        assertTrue(a.getBooleanExtra("b", false));
        assertArrayEquals(new int[] {1, 2}, a.getIntArrayExtra("a"));
        assertEquals("A3", shadowOf(app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void wifiCommandAddsEapTlsNetworkAndSavesRootCa() throws Exception {
        // Copies a bundled PKCS#12 test file into the files folder under the name the command line
        // refers to.
        Files.copy(getClass().getResourceAsStream("/wifi-client.p12"), new File(app.getFilesDir(), "c.p12").toPath());
        assertTrue(run(1, "wifi|Corp|c.p12|client|secret|corp.example|1|root.pem"));
        WifiManager wifi = (WifiManager) app.getSystemService("wifi");
        // The configured SSID is expected with surrounding quotes, and the identity is expected
        // from the command's fourth field.
        assertEquals("\"Corp\"", wifi.getConfiguredNetworks().get(0).SSID);
        assertEquals("client", wifi.getConfiguredNetworks().get(0).enterpriseConfig.getIdentity());
        // The network is expected to have been enabled with its boolean flag set.
        assertTrue(shadowOf(wifi).getLastEnabledNetwork().second);
        // root.pem is expected in external storage, holding PEM text.
        File root = new File(Environment.getExternalStorageDirectory(), "root.pem");
        assertTrue(new String(Files.readAllBytes(root.toPath())).endsWith("-----END CERTIFICATE-----"));
        // wrong password, then an identity no alias matches
        assertFalse(run(1, "wifi|Corp|c.p12|client|wrong"));
        assertFalse(run(1, "wifi|Corp|c.p12|other|secret"));
    }

    @Test
    public void philipsCommandsSendTheirFramesAndSucceedOnAck() throws Exception {
        // With manufacturer TPV, the mode 2 commands are accepted.
        ShadowBuild.setManufacturer("TPV");
        serve(5000, ACK);
        for (String c : new String[] {"screenoff", "screenon", "mute", "unmute", "backlightoff", "backlighton"})
            assertTrue(c, run(2, "tpv|" + c));
        // An empty first field is still accepted, and red sends its five-byte LED data.
        assertTrue(run(2, "|red"));
        // A DeviceController on the same manufacturer is expected to send the same frames as the
        // matching commands.
        DeviceController controller = new DeviceController(app, 0);
        controller.screenOff();
        controller.screenOn();
        controller.setMute(true);
        // In this list, backlightoff yields 7201 followed by 4701, and backlighton yields 7200
        // followed by 4700, so each backlight command sends two frames.
        assertEquals(Arrays.asList("1801", "1802", "4701", "4700", "7201", "4701", "7200", "4700", "f301ff0000",
                "1801", "1802", "4701"), frames);
    }

    @Test
    public void philipsFailsOnNackOrBadFrameAndRejectsOtherWordsAndDevices() throws Exception {
        ShadowBuild.setManufacturer("TPV");
        serve(5000, NACK);
        assertFalse(run(2, "tpv|screenon"));
        serve(5000, BAD);
        assertFalse(run(2, "tpv|screenon"));
        // An unknown word throws instead of returning false.
        assertThrows(Exception.class, () -> run(2, "tpv|dance"));
        ShadowBuild.setManufacturer("Acme");
        assertThrows(Exception.class, () -> run(2, "tpv|screenon"));
    }

    @Test
    public void sonyResultFollowsTheAnswer() throws Exception {
        ShadowBuild.setManufacturer("Sony");
        // The answer is 24 characters: "*S", type A, POWR, a 16-character parameter and a newline;
        // an all-zero parameter is success and all F's is an error answer.
        serve(20060, "*SAPOWR0000000000000000\n".getBytes());
        assertTrue(run(3, "sony|screenon"));
        serve(20060, "*SAPOWRFFFFFFFFFFFFFFFF\n".getBytes());
        assertFalse(run(3, "sony|screenoff"));
        // The message is "Unknown Command " followed by the whole command text.
        assertEquals("Unknown Command sony|reboot", assertThrows(Exception.class, () -> run(3, "sony|reboot")).getMessage());
        ShadowBuild.setManufacturer("Acme");
        assertThrows(Exception.class, () -> run(3, "sony|screenon"));
    }
}
