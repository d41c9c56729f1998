package devicecompat;

import d4.d_2;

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
        // Every level posts the same MessageEvent carrying only the message, so the level never
        // reaches the event.
        switch (this.level) {
            case 0:
                d_2.b().e(new MessageEvent(message));
                break;
            case 1:
                d_2.b().e(new MessageEvent(message));
                break;
            default:
                d_2.b().e(new MessageEvent(message));
                break;
        }
    }
}
