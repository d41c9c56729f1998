/*
 * Runs a ZeroMQ subscriber loop on its own thread and passes each three-frame message to the
 * current SubscriberActivity. The loop ends when anything arrives on an in-process PAIR control
 * socket, when the thread is interrupted, or when the context is terminated. The fields must be
 * set before start. activity can be replaced while the thread runs, because it is read again for
 * each message. Errors are sent to the consumer as messages with isError set.
 */
package galrivan;

import android.os.RemoteException;
import android.util.Log;

import uk.org.xibo.xmr.XmrMessage;

import org.zeromq.SocketType;
import org.zeromq.ZContext;
import org.zeromq.ZMQ;
import org.zeromq.ZMQException;
import zmq.ZError;

public final class GalriVanThread extends Thread {
   public SubscriberActivity activity;
   public String address;
   public String command;
   public ZContext context;

   public void run() {
      // This index is the client socket's poller slot and depends on registration order, with
      // controlIn at 0 and client at 1.
      final int MSG_SUBSCRIPTION = 1;

      // The shadow uses the given context's underlying ZeroMQ context. The finally block closes it
      // together with the sockets made here.
      final ZContext ctx = ZContext.shadow(context);
      try {
         final ZMQ.Poller poller = ctx.createPoller(2);

         final ZMQ.Socket controlIn  = ctx.createSocket(SocketType.PAIR);
         controlIn.connect("inproc://xmrctl");
         final ZMQ.Socket client = ctx.createSocket(SocketType.SUB);
         client.connect(address);
         // A SUB socket filters by prefix, so only topics that start with command or "H" get
         // through.
         client.subscribe(command.getBytes());
         client.subscribe("H".getBytes());

         poller.register(controlIn, ZMQ.Poller.POLLIN);
         poller.register(client, ZMQ.Poller.POLLIN);

         loop: while (!Thread.currentThread().isInterrupted()) {
            try {
               // Blocks with no timeout, so an interrupt is only noticed once a socket becomes
               // readable.
               poller.poll();

               // The control message's content is ignored: its arrival alone stops the loop.
               if (poller.pollin(0)) {
                  controlIn.recvStr();
                  break loop;
               }

               if (poller.pollin(MSG_SUBSCRIPTION)) {
                  XmrMessage msg = new XmrMessage();
                  // The publisher must send exactly these three frames, in this order: channel,
                  // key, message.
                  msg.channel = client.recvStr();
                  msg.key = client.recvStr();
                  msg.message = client.recvStr();

                  // A local copy, so a registration made after the null check cannot change which
                  // object is called.
                  SubscriberActivity current = activity;
                  if (current != null) {
                     current.deliver(msg);
                  }
               }
            } catch (ZMQException zex) {
               // ETERM means the context was terminated, so the loop exits without reporting an
               // error.
               if (zex.getErrorCode() == ZError.ETERM) {
                  break;
               }
               Log.e("XFA:Subscriber", "Error processing message: " + zex.getMessage());

               // return a failed message to the consumer
               XmrMessage msg = new XmrMessage();
               msg.message = zex.getMessage();
               msg.isError = true;

               SubscriberActivity current = activity;
               if (current != null) {
                  current.deliver(msg);
               }
            }
         }
      } catch (Exception e) {
         // This also catches a RemoteException thrown by deliver inside the loop, since the inner
         // catch takes only ZMQException, so one failed delivery ends the thread.
         Log.e("XFA:Subscriber",
               "Exception in XMR queue run: " + e.getClass() + "/" + e.getMessage());
         SubscriberActivity current = activity;
         if (current != null) {
            // return a failed message to the consumer
            XmrMessage msg = new XmrMessage();
            msg.message = e.getMessage();
            msg.isError = true;
            try {
               current.deliver(msg);
            } catch (RemoteException rex) {
               Log.e("XFA:Subscriber",
                     "Exception sending XMR error message: " + rex.getClass() + "/" + rex.getMessage());
            }
         }
      } finally {
         // Runs on every way out of run, including the control stop and ETERM.
         ctx.close();
      }
   }
}
