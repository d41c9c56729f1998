/*
 * Stand-in for a Sony display's simple IP control port (what the device command's mode 3 talks to
 * on localhost:20060). It reads 24-byte lines, "*S" + type + 4-letter function + 16-character
 * parameter + newline, and answers each: a power control (POWR) sets the power state and answers
 * zeros, a power enquiry answers the state, any other function or a malformed line the all-F
 * error answer.
 *
 * Start: mvn -q exec:java -Dexec.mainClass=stubs.SonyIpControlServer [-Dexec.args=<port>]  (default 20060)
 */
package stubs;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public final class SonyIpControlServer {
    private static volatile boolean powerOn = true;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 20060;
        try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
            System.out.println("Sony display listening on 127.0.0.1:" + port);
            while (true) {
                Socket socket = server.accept();
                new Thread(() -> serve(socket)).start();
            }
        }
    }

    private static void serve(Socket socket) {
        try (socket) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            byte[] line = new byte[24];
            while (true) {
                in.readFully(line);
                String request = new String(line, StandardCharsets.US_ASCII);
                String answer = answer(request);
                System.out.println(request.trim() + " -> " + answer.trim());
                out.write(answer.getBytes(StandardCharsets.US_ASCII));
                out.flush();
            }
        } catch (EOFException e) {
            System.out.println("connection closed");
        } catch (IOException e) {
            System.out.println("connection error: " + e.getMessage());
        }
    }

    private static String answer(String request) {
        boolean wellFormed = request.startsWith("*S") && request.charAt(23) == '\n';
        String function = wellFormed ? request.substring(3, 7) : "????";
        char type = wellFormed ? request.charAt(2) : '?';
        String parameter = "FFFFFFFFFFFFFFFF";
        if (function.equals("POWR") && type == 'C' && request.substring(7, 22).equals("000000000000000")
                && (request.charAt(22) == '0' || request.charAt(22) == '1')) {
            powerOn = request.charAt(22) == '1';
            System.out.println("power " + (powerOn ? "on" : "off"));
            parameter = "0000000000000000";
        } else if (function.equals("POWR") && type == 'E') {
            parameter = powerOn ? "0000000000000001" : "0000000000000000";
        }
        return "*SA" + function + parameter + "\n";
    }
}
