package uk.org.xibo.xmds;

import android.content.Context;
import android.preference.PreferenceManager;

import xmds.versions.XmdsV3Protocol;

public final class XmdsConfig {
    // The configured XMDS version in the app's default SharedPreferences
    public static final String VERSION_KEY = "xmdsVersion";

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    /**
     * With no version kept yet and fetch set, the CMS is asked which version it speaks.
     */
    public static int getXmdsVersion(Context context, boolean fetch) {
        int version = PreferenceManager.getDefaultSharedPreferences(context).getInt(VERSION_KEY, -1);
        if (version == -1 && fetch) {
            version = XmdsV3Protocol.fetchXmdsVersion(context, DeviceIdentity.cmsAddress + "?what", true);
        }
        return version;
    }
}
