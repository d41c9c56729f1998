/*
 * An immutable log record; XmdsLogger writes its message with its method as the tag, as an error
 * at level 1 and as info otherwise.
 */
package events;

import android.content.Context;

public final class LogEvent {
    public final Context context;
    public final int level;
    public final String method;
    public final String message;

    public LogEvent(Context context, int level, String method, String message) {
        this.context = context;
        this.level = level;
        this.method = method;
        this.message = message;
    }
}
