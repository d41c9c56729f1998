package app.tasks;

import org.greenrobot.eventbus.EventBus;

import app.event.ScreenshotEvent;

/**
 * Posts a ScreenshotEvent for the path once the device has written it.
 */
public final class PathTask implements Runnable {
    public final String path;
    public final int code;

    public PathTask(String path, int code) {
        this.path = path;
        this.code = code;
    }

    @Override
    public void run() {
        EventBus.getDefault().post(new ScreenshotEvent(path));
    }
}
