package p6;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.DisplayMetrics;

import java.io.File;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

import app.graphics.DisplayRect;

import uk.org.xibo.log.Log;

/**
 * The generic device: every action through plain Android calls. Device helpers extend it and
 * override what their device does otherwise.
 */
public class BaseDevice {
    private final Context context;
    // Kept as given; every caller passes 10.
    public final int mode;

    public BaseDevice(Context context, int mode) {
        this.context = context;
        this.mode = mode;
    }

    /**
     * The first network interface with a hardware address, as "aa:bb:cc:dd:ee:ff"; null when none.
     */
    public String getMacAddress() {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                byte[] mac = ni.getHardwareAddress();
                if (mac == null)
                    continue;
                StringBuilder sb = new StringBuilder();
                for (byte b : mac)
                    sb.append(sb.length() > 0 ? ":" : "").append(String.format("%02x", b));
                return sb.toString();
            }
        } catch (Exception e) {
            Log.withTag("GenericDevice").error("getMacAddress: %s", e.getMessage());
        }
        return null;
    }

    public String getSerialNumber() {
        if (Build.VERSION.SDK_INT >= 26) {
            try {
                return Build.getSerial();
            } catch (SecurityException e) {
                Log.withTag("GenericDevice").error("getSerialNumber: %s", e.getMessage());
            }
        }
        return Build.SERIAL;
    }

    /**
     * Hands the file to the system package installer; the downgrade flag has no generic meaning.
     */
    public void installApk(File file, boolean enableDowngrade) throws Exception {
        Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE, Uri.fromFile(file));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public void reboot() {
        ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).reboot(null);
    }

    public void screenOff() {
        Log.withTag("GenericDevice").error("screenOff: not supported on this device");
    }

    public void screenOn() {
        Log.withTag("GenericDevice").error("screenOn: not supported on this device");
    }

    public void setMute(boolean mute) {
        ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).adjustStreamVolume(
                AudioManager.STREAM_MUSIC, mute ? AudioManager.ADJUST_MUTE : AudioManager.ADJUST_UNMUTE, 0);
    }

    // The generic device takes no screenshot.
    public boolean takeScreenshot() {
        return false;
    }

    public DisplayRect getScreenBounds() {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return new DisplayRect(0, 0, metrics.widthPixels, metrics.heightPixels);
    }

    /**
     * The first non-loopback IPv4 address as text; "" when none.
     */
    public String getLanIpAddress() {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address)
                        return address.getHostAddress();
                }
            }
        } catch (Exception e) {
            Log.withTag("GenericDevice").error("getLanIpAddress: %s", e.getMessage());
        }
        return "";
    }

    // A generic device has no input source.
    public String getInputSource() {
        return "";
    }

    /**
     * The screen-brightness setting (0-255) as a percentage; an absent setting counts as full.
     */
    public int getBacklight() {
        return Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 255) * 100 / 255;
    }
}
