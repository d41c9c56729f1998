package galrivan;

import android.os.RemoteException;
import android.util.Log;

import uk.org.xibo.xmr.XmrMessage;

import y5.b_2;
import y5.f;
import y5.g_2;
import y5.i_2;

public final class GalriVanThread extends Thread {
   public SubscriberActivity activity;
   public String address;
   public String command;
   public b_2 context;

   public void run() {
      final int MSG_SUBSCRIPTION = 1;

      final b_2 ctx = b_2.l(context);
      try {
         final f poller = new f(ctx.c);

         // controlIn is registered first and client second, and the loop tests 0 and then
         // MSG_SUBSCRIPTION, which is 1.
         final g_2 controlIn  = ctx.e(0);
         controlIn.e("inproc://xmrctl");
         final g_2 client = ctx.e(2);
         client.e(address);
         client.v(6, command.getBytes());
         client.v(6, "H".getBytes());

         poller.t(controlIn);
         poller.t(client);

         loop: while (!Thread.currentThread().isInterrupted()) {
            try {
               poller.e();

               if (poller.l(0)) {
                  controlIn.t();
                  break loop;
               }

               if (poller.l(MSG_SUBSCRIPTION)) {
                  XmrMessage msg = new XmrMessage();
                  // Three successive reads fill channel, key and message, in that fixed order.
                  msg.channel = client.t();
                  msg.key = client.t();
                  msg.message = client.t();

                  // activity is read once into a local because registerSubscriber can replace it
                  // from another thread. With none registered, the message is dropped.
                  SubscriberActivity current = activity;
                  if (current != null) {
                     current.deliver(msg);
                  }
               }
            } catch (i_2 zex) {
               // That code ends the loop without telling the subscriber. Any other code is logged
               // and passed on as an error message.
               if (zex.c == 156384765) {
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
         // Setup failures and errors escaping the loop end the thread. The subscriber, if one is
         // registered, gets a single error message.
         Log.e("XFA:Subscriber",
               "Exception in XMR queue run: " + e.getClass() + "/" + e.getMessage());
         if (activity != null) {
            // return a failed message to the consumer
            XmrMessage msg = new XmrMessage();
            msg.message = e.getMessage();
            msg.isError = true;
            try {
               activity.deliver(msg);
            } catch (RemoteException rex) {
               Log.e("XFA:Subscriber",
                     "Exception sending XMR error message: " + rex.getClass() + "/" + rex.getMessage());
            }
         }
      } finally {
         // ctx is closed however run ends.
         ctx.close();
      }
   }
}
