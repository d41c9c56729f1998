/*
 * A BaseDevice that overrides nothing and passes its mode straight through.
 */
package g6;

import android.content.Context;

import p6.BaseDevice;

public final class DscsDevice extends BaseDevice {
    public DscsDevice(Context context, int mode) {
        super(context, mode);
    }
}
