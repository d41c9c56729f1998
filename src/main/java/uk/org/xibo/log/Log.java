package uk.org.xibo.log;

/**
 * A logger bound to one tag: each call formats its arguments and writes the text to
 * android.util.Log at its level.
 */
public final class Log {
    public final String tag;

    public Log(String tag) {
        this.tag = tag;
    }

    public static Log withTag(String tag) {
        return new Log(tag);
    }

    public void debug(String format, Object... args) {
        android.util.Log.d(tag, String.format(format, args));
    }

    public void info(String format, Object... args) {
        android.util.Log.i(tag, String.format(format, args));
    }

    public void error(String format, Object... args) {
        android.util.Log.e(tag, String.format(format, args));
    }
}
