package shell;

import java.io.OutputStream;

import uk.org.xibo.log.Log;

public final class ShellExecutor {
    /**
     * Runs the commands, one a line, in the given shell and waits for it to exit.
     */
    public static void run(String shell, String[] commands) throws Exception {
        Process process = Runtime.getRuntime().exec(shell);
        try (OutputStream in = process.getOutputStream()) {
            for (String command : commands) {
                in.write((command + "\n").getBytes());
            }
            in.write("exit\n".getBytes());
        }
        int exitCode = process.waitFor();
        if (exitCode != 0) {
            Log.withTag("ShellExecutor").error("run: exit code %d", exitCode);
        }
    }
}
