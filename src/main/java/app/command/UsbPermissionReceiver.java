/*
 * A broadcast receiver tied to an owner and a kind; only kind 1 acts, unregistering itself and
 * then casting the owner to Rs232Command to rerun its serial command with true.
 */
package app.command;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class UsbPermissionReceiver extends BroadcastReceiver {
    public final int kind;
    public final Object owner;

    public UsbPermissionReceiver(Object owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (this.kind == 1) {
            // The USB permission answer: stop listening and run the command again
            context.unregisterReceiver(this);
            ((Rs232Command) this.owner).runSerialCommand(true);
        }
    }
}
