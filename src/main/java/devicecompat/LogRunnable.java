/*
 * Wraps a message and a level as a Runnable that, when run, posts a MessageEvent carrying the
 * message to the default EventBus.
 */
package devicecompat;

import org.greenrobot.eventbus.EventBus;

import l6.MessageEvent;

public final class LogRunnable implements Runnable {
    public final int level;
    public final String message;
    
    public LogRunnable(String message, int level) {
        this.level = level;
        this.message = message;
    }
    
    @Override
    public final void run() {
        // Every case posts the same event, so level never changes what subscribers receive.
        switch (this.level) {
            case 0:
                EventBus.getDefault().post(new MessageEvent(message));
                break;
            case 1:
                EventBus.getDefault().post(new MessageEvent(message));
                break;
            default:
                EventBus.getDefault().post(new MessageEvent(message));
                break;
        }
    }
}
