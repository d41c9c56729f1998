/*
 * An immutable event carrying one message string.
 */
package l6;

public final class MessageEvent {
    public final String message;

    public MessageEvent(String message) {
        this.message = message;
    }
}
