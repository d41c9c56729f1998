/*
 * Holds a command's outcome: success defaults to false and errorCode to -1, and isSuccessful
 * ignores its output argument.
 */
package app.command;

public class CommandResult {
    public boolean success = false;
    public int errorCode = -1;

    public CommandResult() {
    }

    public CommandResult(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return "";
    }

    public boolean isSuccessful(String output) {
        return this.success;
    }
}
