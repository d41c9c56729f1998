// Stand-in for the CMS's XMR message server: a ZeroMQ PUB socket on 127.0.0.1.
// Start: mvn -q exec:java -Dexec.mainClass=stubs.XmrPublisher -Dexec.args="PORT [CHANNEL] [KEY]"
// Each line read from stdin goes out as the three frames CHANNEL (default "display"), KEY
// (default "key") and the line; once stdin ends (e.g. with </dev/null) a numbered message goes
// out every 3 seconds instead. An "H" heartbeat goes out every 3 seconds throughout.
package stubs;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.zeromq.SocketType;
import org.zeromq.ZContext;
import org.zeromq.ZMQ;

public final class XmrPublisher {
   private static ZMQ.Socket pub;

   static synchronized void publish(String channel, String key, String message) {
      pub.sendMore(channel);
      pub.sendMore(key);
      pub.send(message);
      System.out.println("sent " + channel + " " + message);
   }

   public static void main(String[] args) throws Exception {
      String channel = args.length > 1 ? args[1] : "display";
      String key = args.length > 2 ? args[2] : "key";
      try (ZContext ctx = new ZContext()) {
         pub = ctx.createSocket(SocketType.PUB);
         pub.bind("tcp://127.0.0.1:" + Integer.parseInt(args[0]));
         Thread heartbeat = new Thread(() -> {
            try {
               while (true) {
                  Thread.sleep(3000);
                  publish("H", key, "H");
               }
            } catch (InterruptedException ignore) {
            }
         });
         heartbeat.setDaemon(true);
         heartbeat.start();

         BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
         String line;
         while ((line = in.readLine()) != null) {
            publish(channel, key, line);
         }
         for (int n = 1; ; n++) {
            Thread.sleep(3000);
            publish(channel, key, "message " + n);
         }
      }
   }
}
