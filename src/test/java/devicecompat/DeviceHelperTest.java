/*
 * Checks how CompatHelper.getHelper picks a device helper from the Build values set through
 * ShadowBuild, what the generic BaseDevice does with plain Android services, and what MemoryReport
 * puts in its JSON. reset clears the cached helper and LocationTracker's flag, both static, so
 * nothing carries between tests.
 */
package devicecompat;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowBuild.*;
import static org.robolectric.shadows.ShadowStatFs.*;

import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.media.AudioManager;
import android.os.PowerManager;
import android.provider.Settings;
import app.device.DeviceController;
import java.io.File;
import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import p6.*;

@RunWith(RobolectricTestRunner.class)
public class DeviceHelperTest {
    Application app = RuntimeEnvironment.getApplication();

    @Before
    public void reset() {
        CompatHelper.platformHelper = null;
        LocationTracker.hasLocation = false;
    }

    /**
     * Clears the cache first because getHelper keeps its first result. It then reports the class
     * name plus the variant number for DeviceController.
     */
    String pick(String brand, String model, String manufacturer) {
        CompatHelper.platformHelper = null;
        setBrand(brand);
        setModel(model);
        setManufacturer(manufacturer);
        BaseDevice d = CompatHelper.getHelper(app);
        return d.getClass().getSimpleName() + (d instanceof DeviceController ? ((DeviceController) d).variant : "");
    }

    @Test
    public void picksFirstMatchingHelperAndKeepsIt() {
        assertEquals("DsdaDevice", pick("x", "DSDA1", "dsdevices"));
        assertEquals("DscsDevice", pick("x", "dscs95", "Amino"));
        // These two rows differ only in letter case yet select different classes, so the matching
        // depends on case.
        assertEquals("HisenseDevice", pick("hisense", "DM55", "TPV"));
        assertEquals("DeviceController0", pick("Hisense", "dm55", "tpv"));
        assertEquals("DeviceController1", pick("x", "y", "SONY"));
        assertEquals("DeviceController2", pick("x", "y", "Vestel"));
        // The same model in lower case no longer picks the class chosen by "DSDA1", and the
        // manufacturer decides instead.
        assertEquals("AminoDevice", pick("x", "dsda1", "amino"));
        assertEquals("BaseDevice", pick("x", "y", "z"));
        setManufacturer("Sony");
        // BaseDevice was cached by the previous pick, so changing the manufacturer has no effect
        // without clearing platformHelper.
        assertEquals(BaseDevice.class, CompatHelper.getHelper(app).getClass());
    }

    @Test
    public void genericHelperUsesPlainAndroidCalls() throws Exception {
        BaseDevice d = CompatHelper.getHelper(app);
        AudioManager audio = app.getSystemService(AudioManager.class);
        d.setMute(true);
        // Mute acts on STREAM_MUSIC.
        assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC));
        d.setMute(false);
        assertFalse(audio.isStreamMute(AudioManager.STREAM_MUSIC));
        d.reboot();
        assertEquals(1, shadowOf(app.getSystemService(PowerManager.class)).getTimesRebooted());
        d.installApk(new File("/a.apk"), false);
        Intent i = shadowOf(app).getNextStartedActivity();
        // Installing starts an ACTION_INSTALL_PACKAGE activity with a file URI.
        assertEquals(Intent.ACTION_INSTALL_PACKAGE + " file:///a.apk", i.getAction() + " " + i.getDataString());
        // NEW_TASK is the only flag set.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, i.getFlags());
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 128);
        // A brightness of 128 on the 0–255 scale reads as 50, about half of 100.
        assertEquals(50, d.getBacklight());
        setSerial("SN-42");
        assertEquals("SN-42", d.getSerialNumber());
    }

    @Test
    public void statusReport() throws Exception {
        // The arguments are total, free and available blocks, so the reported available space is
        // 25 blocks.
        registerStats(app.getFilesDir(), 100, 50, 25);
        JSONObject j = MemoryReport.collectReport(app).toJson();
        assertEquals(25L * BLOCK_SIZE, j.getLong("availableSpace"));
        assertEquals(app.getPackageName(), j.getString("packageName"));
        // With no input source, the field is an empty string rather than absent.
        assertEquals("", j.getString("inputSource"));
        // Latitude is omitted while hasLocation is false.
        assertFalse(j.has("latitude"));

        LocationTracker.location = new Location("gps");
        LocationTracker.location.setLatitude(51.5);
        // The location is reported only once the flag is set as well.
        LocationTracker.hasLocation = true;
        j = MemoryReport.collectReport(app).toJson();
        assertEquals(51.5, j.getDouble("latitude"), 0);
    }
}
