/*
 * An immutable event carrying one file path; PathTask posts it for screenshots.
 */
package app.event;

public final class ScreenshotEvent {
    public final String path;

    public ScreenshotEvent(String path) {
        this.path = path;
    }
}
