/*
 * An immutable event carrying a code, a device helper and a name, all fixed in the constructor.
 */
package app.event;

import p6.BaseDevice;

public final class SplashEvent {
    public final int code;
    public final BaseDevice device;
    public final String name;

    public SplashEvent(int code, BaseDevice device, String name) {
        this.code = code;
        this.device = device;
        this.name = name;
    }
}
