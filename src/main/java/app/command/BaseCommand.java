package app.command;

import android.content.Context;

public class BaseCommand {
    /** The Android context, set by the caller before execute. */
    public Context context;

    public BaseCommand(int unused) {
    }
}
