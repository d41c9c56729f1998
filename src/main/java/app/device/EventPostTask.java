package app.device;

import app.event.DefaultEvent;
import app.event.RebootEvent;
import app.event.ScreenshotEvent;
import app.event.SplashEvent;

import app.platform.Hardware;

/**
 * Codes 0, 1 and 2 post fixed events; any other code posts a DefaultEvent.
 */
public final class EventPostTask implements Runnable {
    public final int code;

    public EventPostTask(int code) {
        this.code = code;
    }

    @Override
    public final void run() {
        switch (code) {
            case 0:
                // This path must match the one DeviceController asks the device to write its
                // screenshot to.
                d4.d_2.b().e(new ScreenshotEvent("/sdcard/Pictures/screen.jpg"));
                return;
            case 1:
                d4.d_2.b().e(new SplashEvent(0, Hardware.current(), "splash"));
                return;
            case 2:
                d4.d_2.b().e(new RebootEvent());
                return;
            default:
                d4.d_2.b().e(new DefaultEvent());
                return;
        }
    }
}
