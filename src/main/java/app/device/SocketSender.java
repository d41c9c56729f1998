/*
 * Sends a command byte array over TCP to a loopback port chosen by the target code, then starts a
 * background thread that reads the reply through ResponseReader. The reader is given this
 * instance, so it can reach the public socket field and the outcome fields.
 */
package app.device;

import app.support.ResponseReader;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public final class SocketSender {
  public Thread thread;
  public String threadName;
  public final int target;
  public Socket socket;

  public boolean success;
  public String errorMessage;

  public SocketSender(int target)
  {
    this.target = target;
  }

  /**
   * Target 0 uses port 5000 and any other target uses port 20060. connect waits up to one second
   * and throws on a timeout or refusal, and then no reader thread starts. send returns once the
   * bytes are flushed, without waiting for the reply. Each call opens a new socket and overwrites
   * the socket and thread fields.
   */
  public final void send(byte[] commandBytes) throws IOException {
    switch(this.target) {
      case 0:
        this.socket = new Socket();
        InetSocketAddress socketAddress = new InetSocketAddress("127.0.0.1", 5000);

        this.socket.connect(socketAddress, 1_000);
        this.socket.getOutputStream().write(commandBytes);
        this.socket.getOutputStream().flush();

        // The reader starts only after the write is flushed; its thread name differs by target.
        this.thread = new Thread(new ResponseReader(this, 9), "SICPDefResponse");
        this.thread.start();
        break;
      default:
        this.socket = new Socket();
        socketAddress = new InetSocketAddress("127.0.0.1", 20060);

        this.socket.connect(socketAddress, 1_000);
        this.socket.getOutputStream().write(commandBytes);
        this.socket.getOutputStream().flush();

        this.thread = new Thread(new ResponseReader(this, 10), "SonySocketResponse");
        this.thread.start();
    }
  }
}
