/*
 * Stand-in for a Philips signage display's SICP control port (what the device command's mode 2
 * talks to on localhost:5000). It reads each frame (MsgSize, Control, Group, Data..., XOR
 * checksum), answers ACK when its size and checksum hold and NACK when not, and prints what the
 * frame asked for.
 *
 * Start: mvn -q exec:java -Dexec.mainClass=stubs.PhilipsSicpServer [-Dexec.args=<port>]  (default 5000)
 */
package stubs;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public final class PhilipsSicpServer {
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 5000;
        try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
            System.out.println("SICP display listening on 127.0.0.1:" + port);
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
            while (true) {
                int size = in.read();
                if (size < 0) {
                    return;
                }
                byte[] frame = new byte[Math.max(size, 1)];
                frame[0] = (byte) size;
                in.readFully(frame, 1, frame.length - 1);
                byte checksum = 0;
                for (int i = 0; i < frame.length - 1; i++) {
                    checksum ^= frame[i];
                }
                boolean good = size >= 5 && checksum == frame[size - 1];
                System.out.println(good ? describe(frame) : "bad frame: " + hex(frame));
                // Every frame whose size and checksum hold gets the same ACK, whatever its opcode,
                // and any other frame gets a NACK with control 0x01 and group 0x00. No frame ever
                // gets a data report back, unlike a real SICP display, which answers a get command
                // such as a power-state query with its value.
                out.write(reply(good ? frame[1] : 0x01, good ? frame[2] : 0x00, good ? 0x06 : 0x15));
                out.flush();
            }
        } catch (EOFException e) {
            System.out.println("connection closed inside a frame");
        } catch (IOException e) {
            System.out.println("connection error: " + e.getMessage());
        }
    }

    /** Communication control reply: 06 Control Group 00 status checksum. */
    private static byte[] reply(byte control, byte group, int status) {
        byte[] reply = {0x06, control, group, 0x00, (byte) status, 0};
        for (int i = 0; i < 5; i++) {
            reply[5] ^= reply[i];
        }
        return reply;
    }

    private static String describe(byte[] frame) {
        int opcode = frame[3] & 0xFF;
        int value = frame.length > 5 ? frame[4] & 0xFF : -1;
        switch (opcode) {
            case 0x18:
                return "power " + (value == 0x02 ? "on" : value == 0x01 ? "off" : "state " + value);
            case 0x47:
                return "mute " + (value == 0x01 ? "on" : "off");
            case 0x72:
                return "backlight " + (value == 0x00 ? "on" : "off");
            case 0xF3:
                if (value == 0x00 || frame.length < 9) {
                    return "LED strip off";
                }
                return String.format("LED strip on, colour #%02X%02X%02X", frame[5], frame[6], frame[7]);
            default:
                return "opcode " + String.format("0x%02X", opcode) + ": " + hex(frame);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) {
            text.append(String.format("%02X ", b));
        }
        return text.toString().trim();
    }
}
