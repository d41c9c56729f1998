/*
 * Adapts device control (app install, reboot, screen power, mute, screenshots and screen bounds)
 * to one of several hardware variants chosen by the integer passed at construction. Each
 * overridden method switches on that variant. Variant 0 mostly sends broadcast intents with fixed
 * actions or runs DeviceCommand strings, and variant 1 has its own broadcasts or commands. Other
 * values broadcast a text command built by buildCommandIntent, and some methods defer to
 * BaseDevice instead. After a screenshot, its path is handed on by a task that a Handler runs
 * after a delay.
 */
package app.device;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;

import com.google.common.io.Files;

import java.io.File;

import app.command.DeviceCommand;
import app.graphics.DisplayRect;
import p6.BaseDevice;
import app.tasks.PathTask;

import uk.org.xibo.command.Command;
import uk.org.xibo.log.Log;
import uk.org.xibo.xmds.XmdsConfig;

public final class DeviceController extends BaseDevice {
    /**
     * Selects the branch every override takes. Variants 0 and 1 have their own branches, and 2 has
     * extra branches only in setMute and takeScreenshot. Any other value falls to the default
     * branches, so it behaves like 2 everywhere else.
     */
    public final int variant;
    public final Context context;

    public DeviceController(Context context, int variant) {
        super(context, 10);
        this.variant = variant;
        this.context = context;
    }

    /**
     * Wraps a text command in a broadcast under the "command" extra. Callers build the text as a
     * keyword plus an optional argument, for example "SETMUTE true" or "UPGRADEAPK " followed by
     * an absolute path.
     */
    public static Intent buildCommandIntent(String command) {
        Intent intent = new Intent("com.vestel.testtoollan.BROADCAST_COMMAND");
        intent.putExtra("command", command);
        return intent;
    }

    @Override
    public DisplayRect getScreenBounds() {
        // Only variant 1 reports the full system display size, read from the system Resources
        // rather than the app context, with its origin at 0,0.
        switch (variant) {
            case 1:
                return new DisplayRect(0, 0,
                        Resources.getSystem().getDisplayMetrics().widthPixels,
                        Resources.getSystem().getDisplayMetrics().heightPixels);
            default:
                return super.getScreenBounds();
        }
    }

    @Override
    public final void installApk(File installFile, boolean enableDowngrade) throws Exception {
        switch (variant) {
            case 0: {
                Log.withTag("Ppds").debug("installApk: Philips device");

                // installFile is copied to a fixed shared path, and the broadcast carries that
                // path, not installFile's. If the copy fails, the exception leaves this method
                // before any broadcast is sent.
                File file = new File("/sdcard/Download/update.apk");
                com.google.common.io.Files.asByteSource(installFile)
                        .copyTo(com.google.common.io.Files.asByteSink(file));

                Log.withTag("Ppds").debug("installApk: APK copied to %s", file.getAbsolutePath());

                Context context = this.context;
                // The extras pass this app's package name, a fixed activity name and the downgrade
                // choice, and set keep to false.
                String packageName = XmdsConfig.getPackageName(this.context);

                Intent intent = new Intent();
                intent.setAction("php.intent.action.UPDATE_APK");
                intent.putExtra("filePath", file.getAbsolutePath());
                intent.putExtra("packageName", packageName);
                intent.putExtra("activityName", "uk.org.xibo.player.Player");
                intent.putExtra("isAllowDowngrade", enableDowngrade);
                intent.putExtra("keep", false);
                // The extra flag is added only on API 26 and later; every variant 0 broadcast in
                // this class makes the same check.
                if (Build.VERSION.SDK_INT >= 26)
                    intent.addFlags(0x1000000);
                context.sendBroadcast(intent);

                Log.withTag("Ppds").debug("installApk: Broadcast sent, package name: %s", packageName);
                return;
            }
            case 1: {
                // Variant 1 installs nothing here: it only logs an error and returns normally, so
                // the caller sees no exception.
                Log.withTag("Sony").error("Sony install should be done via RDM");
                return;
            }
            default: {
                // Other variants install from installFile where it lies, with no copy, and
                // enableDowngrade is not sent.
                Intent intent = buildCommandIntent("UPGRADEAPK " + installFile.getAbsolutePath());
                this.context.sendBroadcast(intent);
                return;
            }
        }
    }

    @Override
    public final void reboot() {
        switch (variant) {
            case 0: {
                Intent intent = new Intent();
                intent.setAction("php.intent.action.REBOOT");
                if (Build.VERSION.SDK_INT >= 26)
                    intent.addFlags(0x1000000);
                this.context.sendBroadcast(intent);
                return;
            }
            case 1: {
                Intent intent = new Intent("com.sony.dtv.b2b.intent.action.REBOOT");
                this.context.sendBroadcast(intent);
                return;
            }
            default: {

                // Only this branch catches a failed sendBroadcast; in variants 0 and 1 any
                // exception reaches the caller.
                try {
                    this.context.sendBroadcast(buildCommandIntent("RST"));
                } catch (Exception e) {
                    Log.withTag("Vestel").error("reboot: e = %s", e.getMessage());
                }
                return;
            }
        }
    }

    @Override
    public final void screenOff() {
        // Every branch catches and logs its own exception, so a failed screen-off shows only in
        // the log and never reaches the caller.
        switch (variant) {
            case 0: {
                Log.withTag("Ppds").info("screenOff");
                try {
                    // A new DeviceCommand is built on each call; variant 0 uses the same
                    // constructor argument in screenOn and setMute.
                    new DeviceCommand(2).execute(new Command("tpv|screenoff"));
                } catch (Exception e) {
                    Log.withTag("Ppds").error("screenOff: %s", e.getMessage());
                }
                return;
            }
            case 1: {
                Log.withTag("Sony").info("screenOff");
                try {
                    new DeviceCommand(3).execute(new Command("sony|screenoff"));
                } catch (Exception e) {
                    Log.withTag("Sony").error("screenOff: %s", e.getMessage());
                }
                return;
            }
            default: {
                try {
                    this.context.sendBroadcast(buildCommandIntent("TOF"));
                } catch (Exception e) {
                    Log.withTag("Vestel").error("screenOff: e = %s", e.getMessage());
                }
                return;
            }
        }
    }

    @Override
    public final void screenOn() {
        // Mirrors screenOff branch for branch, sending the matching screen-on command in each
        // variant and likewise logging any failure.
        switch (variant) {
            case 0: {
                Log.withTag("Ppds").info("screenOn");
                try {
                    new DeviceCommand(2).execute(new Command("tpv|screenon"));
                } catch (Exception e) {
                    Log.withTag("Ppds").error("screenOn: %s", e.getMessage());
                }
                return;
            }
            case 1: {
                Log.withTag("Sony").info("screenOn");
                try {
                    new DeviceCommand(3).execute(new Command("sony|screenon"));
                } catch (Exception e) {
                    Log.withTag("Sony").error("screenOn: %s", e.getMessage());
                }
                return;
            }
            default: {
                try {
                    this.context.sendBroadcast(buildCommandIntent("TON"));
                } catch (Exception e) {
                    Log.withTag("Vestel").error("screenOn: e = %s", e.getMessage());
                }
                return;
            }
        }
    }

    @Override
    public void setMute(boolean mute) {
        // Only variants 0 and 2 are handled here; variant 1 and any other value use
        // BaseDevice.setMute.
        switch (variant) {
            case 0:
                Log.withTag("Ppds").info("setMute: %s", mute);
                try {
                    if (mute)
                        new DeviceCommand(2).execute(new Command("tpv|mute"));
                    else
                        new DeviceCommand(2).execute(new Command("tpv|unmute"));
                } catch (Exception e) {
                    Log.withTag("Ppds").error("setMute: %s", e.getMessage());
                }
                return;
            case 2:
                Log.withTag("Vestel").info("setMute");
                try {
                    // The flag is sent as text, so mute=false becomes "SETMUTE false".
                    this.context.sendBroadcast(buildCommandIntent("SETMUTE " + mute));
                } catch (Exception e) {
                    Log.withTag("Vestel").error("setMute: e = %s", e.getMessage());
                }
                return;
            default:
                super.setMute(mute);
        }
    }

    @Override
    public boolean takeScreenshot() {
        switch (variant) {
            case 0: {
                Intent intent = new android.content.Intent();
                intent.setAction("php.intent.action.TAKE_SCREENSHOT");
                // This fixed path must match the one that EventPostTask code 0 publishes, since
                // the event is built from that constant, not from this variable.
                String filePath = "/sdcard/Pictures/screen.jpg";
                intent.putExtra("filePath", filePath);
                if (Build.VERSION.SDK_INT >= 26)
                    intent.addFlags(0x1000000);
                this.context.sendBroadcast(intent);
                // Returns true as soon as the task is scheduled, without checking that the file
                // was written. Ten seconds later EventPostTask(0) posts a ScreenshotEvent. new
                // Handler() binds to the calling thread's Looper, so the caller needs one.
                new Handler().postDelayed(new EventPostTask(0), 10000L);
                return true;
            }
            case 2: {
                Log.withTag("Vestel").info("takeScreenshot: calling shotScreen");
                try {
                    // Variant 2 writes screen.jpg at the root of external storage and gives up
                    // with false if that directory is unavailable.
                    File getStoragePath = Environment.getExternalStorageDirectory();

                    if (getStoragePath == null) {
                        Log.withTag("Vestel").error("takeScreenshot: unable to get screenshot path");
                        return false;
                    }

                    String screenshotPath = getStoragePath.getPath() + File.separator + "screen.jpg";
                    File f = new File(screenshotPath);

                    // Attempt to delete existing screenshot
                    File screenShot = new File(screenshotPath);
                    // Removing the old file first lets the polling below tell a new screenshot
                    // from a stale one.
                    if (screenShot.exists())
                        screenShot.delete();

                    this.context.sendBroadcast(buildCommandIntent("SCREENSHOT " + screenshotPath));

                    Log.withTag("Vestel").info("takeScreenshot: called shotScreen: %s", screenshotPath);

                    // The device writes the file after the broadcast arrives, so give it up to five
                    // seconds to appear.
                    for (int i = 0; i < 50 && !f.exists(); i++)
                        Thread.sleep(100);

                    // Check the file exists
                    if (!f.exists()) {
                        Log.withTag("Vestel")
                                .error("takeScreenshot: failed to save file, does not exist after shotScreen called.");
                        return false;
                    }

                    // Runs only once the file exists. This branch blocks the calling thread for up
                    // to five seconds while polling, and that same thread needs a Looper for this
                    // Handler.
                    new Handler().postDelayed(new PathTask(screenshotPath, 2), 1000L);
                    return true;
                } catch (Exception e) {
                    // Any exception, including an interrupted sleep, is logged and turned into a
                    // false result.
                    Log.withTag("Vestel").error("takeScreenshot: e = %s", e.getMessage());
                }
                return false;
            }
            default:
                // Variant 1 and any value other than 0 or 2 use the base screenshot.
                return super.takeScreenshot();
        }
    }
}
