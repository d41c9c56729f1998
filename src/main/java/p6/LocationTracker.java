package p6;

import android.location.Location;

/**
 * The display's last known location, set by its caller.
 */
public final class LocationTracker {
    public static boolean hasLocation;
    public static Location location;
}
