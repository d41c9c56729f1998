/*
 * Posts one event to the default EventBus when run, with the event type chosen by the code given
 * at construction. DeviceController schedules it through a Handler, so the event is posted after a
 * delay.
 */
package app.device;

import app.event.DefaultEvent;
import app.event.RebootEvent;
import app.event.ScreenshotEvent;
import app.event.SplashEvent;

import devicecompat.CompatHelper;

import org.greenrobot.eventbus.EventBus;

public final class EventPostTask implements Runnable {
    public final int code;

    public EventPostTask(int code) {
        this.code = code;
    }

    @Override
    public final void run() {
        switch (code) {
            case 0:
                // The path is fixed and must match the one that the variant 0 screenshot broadcast
                // in DeviceController asks for.
                EventBus.getDefault().post(new ScreenshotEvent("/sdcard/Pictures/screen.jpg"));
                return;
            case 1:
                EventBus.getDefault().post(new SplashEvent(0, CompatHelper.platformHelper, "splash"));
                return;
            case 2:
                EventBus.getDefault().post(new RebootEvent());
                return;
            // Any code outside 0 to 2 posts a DefaultEvent instead of failing.
            default:
                EventBus.getDefault().post(new DefaultEvent());
                return;
        }
    }
}
