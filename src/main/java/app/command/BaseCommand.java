package app.command;

public class BaseCommand {
    /** The Android context, set by the caller before execute; subclasses cast it to Context. */
    public Object context;

    public BaseCommand(int unused) {
    }
}
