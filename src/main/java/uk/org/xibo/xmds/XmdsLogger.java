package uk.org.xibo.xmds;

import events.LogEvent;

import uk.org.xibo.log.Log;

/**
 * Writes a log record for the CMS through the tagged log, under its method and at its level
 * (1 error, 2 info).
 */
public final class XmdsLogger {
    public static void log(LogEvent event, boolean unused) {
        if (event.level == 1) {
            Log.withTag(event.method).error("%s", event.message);
        } else {
            Log.withTag(event.method).info("%s", event.message);
        }
    }
}
