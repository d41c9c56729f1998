package uk.org.xibo.xmds;

/**
 * The display's settings, set by the caller before the clients and helpers read them.
 */
public final class DeviceIdentity {
    public static String cmsAddress;
    public static String cmsKey;
    public static String hardwareKey;
    public static String displayName;
    public static String customStoragePath;
    public static boolean useCustomStorage;
}
