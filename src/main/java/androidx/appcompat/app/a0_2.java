package androidx.appcompat.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.command.Rs232Command;

public final class a0_2 extends BroadcastReceiver {
    public final int kind;
    public final Object owner;

    public a0_2(Object owner, int kind) {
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
