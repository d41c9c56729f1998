/*
 * Command text with an optional validation string; toString returns the command text unchanged.
 */
package uk.org.xibo.command;

public final class Command {
    public String commandString;
    public String validationString;

    public Command(String commandString) {
        this.commandString = commandString;
    }

    @Override
    public String toString() {
        return commandString;
    }
}
