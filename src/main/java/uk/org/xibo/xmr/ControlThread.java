package uk.org.xibo.xmr;

import java.util.concurrent.CountDownLatch;

import org.zeromq.SocketType;
import org.zeromq.ZContext;
import org.zeromq.ZMQ;

/**
 * Owns the PAIR socket bound at inproc://xmrctl. After shutdown() it sends the frame that ends the
 * subscriber thread's loop and closes its socket.
 */
public final class ControlThread extends Thread {
    private final ZMQ.Socket socket;
    private final CountDownLatch stop = new CountDownLatch(1);

    public ControlThread(ZContext context) {
        socket = context.createSocket(SocketType.PAIR);
        socket.bind("inproc://xmrctl");
    }

    public void shutdown() {
        stop.countDown();
    }

    @Override
    public void run() {
        try {
            stop.await();
            socket.send("STOP");
        } catch (InterruptedException ignore) {
        } finally {
            socket.close();
        }
    }
}
