/*
 * An event with no fields; its type alone is the message.
 */
package app.event;

public final class RebootEvent {
}
