/*
 * A BaseDevice fixed at mode 10 that inherits every action unchanged.
 */
package g6;

import android.content.Context;

import p6.BaseDevice;

public final class DsdaDevice extends BaseDevice {
    public DsdaDevice(Context context) {
        super(context, 10);
    }
}
