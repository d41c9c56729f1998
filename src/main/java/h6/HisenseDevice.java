/*
 * A BaseDevice fixed at mode 10 that inherits every action unchanged.
 */
package h6;

import android.content.Context;

import p6.BaseDevice;

public final class HisenseDevice extends BaseDevice {
    public HisenseDevice(Context context) {
        super(context, 10);
    }
}
