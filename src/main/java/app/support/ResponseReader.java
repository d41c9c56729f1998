package app.support;

import app.device.RemoteCodes;
import app.device.SocketSender;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Reads the display's reply to one send from the socket it was sent on and records the outcome on
 * the sender: code 9 is a Philips SICP reply frame, code 10 a Sony simple IP control line.
 */
public final class ResponseReader implements Runnable {
    public final SocketSender sender;
    public final Socket socket;
    public final int code;

    public ResponseReader(SocketSender sender, int code) {
        this.sender = sender;
        // Kept here: the next send replaces the sender's socket while this reply may still be due.
        this.socket = sender.socket;
        this.code = code;
    }

    @Override
    public void run() {
        try {
            InputStream in = this.socket.getInputStream();
            switch (this.code) {
                case 9:
                    readSicp(in);
                    break;
                default:
                    readSony(in);
            }
        } catch (IOException e) {
            this.sender.errorMessage = e.getMessage();
        }
    }

    /** MsgSize, Control, Group, Data..., Checksum; the last data byte is ACK, NACK or NAV. */
    private void readSicp(InputStream in) throws IOException {
        byte[] size = read(in, 1);
        int length = size.length == 0 ? 0 : size[0] & 0xFF;
        if (length < 5) {
            this.sender.errorMessage = size.length == 0 ? "No reply" : "Bad reply frame size " + length;
            return;
        }
        byte[] frame = new byte[length];
        frame[0] = size[0];
        byte[] rest = read(in, length - 1);
        if (rest.length < length - 1) {
            this.sender.errorMessage = "Incomplete reply frame";
            return;
        }
        System.arraycopy(rest, 0, frame, 1, rest.length);
        if (RemoteCodes.checksum(frame) != frame[length - 1]) {
            this.sender.errorMessage = "Bad reply checksum";
            return;
        }
        switch (frame[length - 2]) {
            case 0x06:
                this.sender.success = true;
                break;
            case 0x15:
                this.sender.errorMessage = "NACK: checksum or format error";
                break;
            case 0x18:
                this.sender.errorMessage = "NAV: command not available";
                break;
            default:
                this.sender.errorMessage = "Unexpected reply";
        }
    }

    /** "*S" + type + 4-letter function + 16-character parameter + newline; answers have type A. */
    private void readSony(InputStream in) throws IOException {
        while (true) {
            String line = new String(read(in, 24), StandardCharsets.US_ASCII);
            if (line.length() < 24 || !line.startsWith("*S") || line.charAt(23) != '\n') {
                this.sender.errorMessage = "Bad reply: " + line.trim();
                return;
            }
            if (line.charAt(2) != 'A') {
                continue;
            }
            if (line.substring(7, 23).equals("FFFFFFFFFFFFFFFF")) {
                this.sender.errorMessage = "Error answer: " + line.trim();
            } else {
                this.sender.success = true;
            }
            return;
        }
    }

    /** Up to length bytes: fewer when the socket closes or the thread is interrupted first. */
    private static byte[] read(InputStream in, int length) throws IOException {
        byte[] buffer = new byte[length];
        int count = 0;
        while (count < length && !Thread.currentThread().isInterrupted()) {
            int n = in.read(buffer, count, length - count);
            if (n < 0) {
                break;
            }
            count += n;
        }
        return Arrays.copyOf(buffer, count);
    }
}
