/*
 * An event with no fields; its type alone carries the meaning.
 */
package app.event;

public final class DefaultEvent {
}
