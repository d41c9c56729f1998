package support;

/**
 * Holds the object that owns a listener, so the listener can read it back.
 */
public class BaseDevice {
    public final Object owner;

    public BaseDevice(Object owner) {
        this.owner = owner;
    }
}
