/*
 * Runs GalriVanService against real local servers: a ZeroMQ XPUB socket for tcp addresses and a
 * MockWebServer for ws addresses. It also checks the binder path and the subscriber thread
 * directly. start builds the service through Robolectric with address, channel and key extras, and
 * waits for it to connect. It then registers sub through the local binder interface, and sub
 * queues every delivered XmrMessage in got for the tests to poll. ServiceTask with code 0 stops
 * the service. With code 1 it reconnects a dropped websocket and leaves a live one alone.
 */
package uk.org.xibo.xmr;

import static org.junit.Assert.*;

import android.content.Intent;
import android.os.*;
import galrivan.*;
import java.net.InetAddress;
import java.util.Set;
import java.util.concurrent.*;
import okhttp3.*;
import okhttp3.mockwebserver.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.zeromq.*;
import support.BaseDevice;

@RunWith(RobolectricTestRunner.class)
public class GalriVanServiceTest {
    final BlockingQueue<XmrMessage> got = new LinkedBlockingQueue<>();
    final SubscriberActivity sub = new SubscriberActivity() {
        public void deliver(XmrMessage m) { got.add(m); }
        public IBinder asBinder() { return null; }
    };

    GalriVanService start(String address) throws Exception {
        Intent i = new Intent().putExtra("address", address).putExtra("channel", "ch").putExtra("key", "k");
        GalriVanService svc = Robolectric.buildService(GalriVanService.class, i).create().startCommand(0, 1).get();
        // Waits at most 100 × 50 ms, about 5 s, for the connection.
        for (int n = 0; n < 100 && !svc.connected; n++) Thread.sleep(50);
        assertTrue(svc.connected);
        ((SubscriberService) svc.onBind(i).queryLocalInterface("uk.org.xibo.xmr.IGalriVanService")).registerSubscriber(sub);
        return svc;
    }

    @Test
    public void zeroMq() throws Exception {
        try (ZContext pubCtx = new ZContext()) {
            // XPUB publishes as PUB does and hands the test each subscription, so nothing is sent early
            ZMQ.Socket pub = pubCtx.createSocket(SocketType.XPUB);
            pub.setReceiveTimeOut(3000);
            int port = pub.bindToRandomPort("tcp://127.0.0.1");
            GalriVanService svc = null;
            String first = null;
            // JeroMQ now and then stalls a loopback handshake until its 30 s timer: start afresh then
            for (int n = 0; n < 5 && first == null; n++) {
                // Stops the stalled service before a fresh one is started.
                if (svc != null) new ServiceTask(svc, 0).run();
                svc = start("tcp://127.0.0.1:" + port);
                // Returns null after the 3000 ms receive timeout, which sends the loop round
                // again.
                first = pub.recvStr();
            }
            // XPUB reports each subscription as a byte 1 followed by the topic, so the service
            // subscribes to its channel and to "H".
            assertEquals(Set.of("\1ch", "\1H"), Set.of(first, pub.recvStr()));
            for (String ch : new String[] {"other", "ch", "H"}) {
                // Each message has three parts: channel, key and body. Nothing subscribes to
                // "other", so only two messages arrive.
                pub.sendMore(ch); pub.sendMore("k"); pub.send("hi");
            }
            XmrMessage m = got.poll(5, TimeUnit.SECONDS), h = got.poll(5, TimeUnit.SECONDS);
            assertNull(got.poll(200, TimeUnit.MILLISECONDS));
            assertEquals("ch k hi false", m.channel + " " + m.key + " " + m.message + " " + m.isError);
            assertEquals("H", h.channel);
            // Captured before stopping so they can be checked after the service has shut down.
            Thread thr = svc.subscriberThread, ctl = svc.controlThread;
            ZContext ctx = svc.context;
            new ServiceTask(svc, 0).run();
            assertFalse(thr.isAlive() || ctl.isAlive());
            assertTrue(ctx.isClosed());
        }
    }

    @Test
    public void webSocket() throws Exception {
        BlockingQueue<String> init = new LinkedBlockingQueue<>();
        BlockingQueue<WebSocket> sockets = new LinkedBlockingQueue<>();
        BlockingQueue<Integer> closes = new LinkedBlockingQueue<>();
        WebSocketListener server = new WebSocketListener() {
            public void onOpen(WebSocket s, Response r) { sockets.add(s); }
            // Echoing the close code completes the close handshake.
            public void onClosing(WebSocket s, int code, String reason) { closes.add(code); s.close(code, null); }
            public void onMessage(WebSocket s, String text) {
                // Throwing here breaks the connection from the server side, which the service sees
                // as a disconnect.
                if (text.equals("fail")) throw new IllegalStateException();
                init.add(text);
            }
        };
        MockWebServer web = new MockWebServer();
        web.enqueue(new MockResponse().withWebSocketUpgrade(server));
        // Two upgrades are queued: one for the first connection and one for the reconnect.
        web.enqueue(new MockResponse().withWebSocketUpgrade(server));
        web.start(InetAddress.getByName("127.0.0.1"), 0);
        try {
            GalriVanService svc = start("ws://127.0.0.1:" + web.getPort() + "/");
            // On open, the service sends an init message with its key and channel.
            assertEquals("{\"type\":\"init\",\"key\":\"k\",\"channel\":\"ch\"}", init.poll(5, TimeUnit.SECONDS));
            WebSocket s = sockets.poll(5, TimeUnit.SECONDS);
            s.send("hello");
            s.send("h");
            XmrMessage m = got.poll(5, TimeUnit.SECONDS), h = got.poll(5, TimeUnit.SECONDS);
            // Plain text frames arrive with channel "WebSocket" and key "NA", while the text "h"
            // is delivered on channel "H".
            assertEquals("WebSocket NA hello", m.channel + " " + m.key + " " + m.message);
            assertEquals("H", h.channel);
            XmrSocketListener l = svc.socketListener;
            new ServiceTask(svc, 1).run();
            // Reconnecting while still connected keeps the existing listener.
            assertSame(l, svc.socketListener);
            svc.webSocket.send("fail");
            for (int n = 0; n < 100 && svc.connected; n++) Thread.sleep(50);
            assertFalse(svc.connected);
            new ServiceTask(svc, 1).run();
            // After the drop, the reconnect uses the second queued upgrade and sends init again.
            assertNotNull(init.poll(5, TimeUnit.SECONDS));
            assertTrue(svc.connected);
            // the subscriber registered before the reconnect still gets messages
            sockets.poll(5, TimeUnit.SECONDS).send("again");
            assertEquals("again", got.poll(5, TimeUnit.SECONDS).message);
            svc.onDestroy();
            // onDestroy closes with code 1000, the normal closure code.
            assertEquals(Integer.valueOf(1000), closes.poll(5, TimeUnit.SECONDS));
        } finally {
            web.shutdown();
        }
    }

    @Test
    public void binder() throws Exception {
        BlockingQueue<String> sent = new LinkedBlockingQueue<>();
        // Records each transaction after checking its interface token: an int, three strings and
        // another int.
        Binder remote = new Binder() {
            protected boolean onTransact(int code, Parcel d, Parcel r, int f) {
                d.enforceInterface("uk.org.xibo.xmr.IGalriVanActivity");
                sent.add(d.readInt() + " " + d.readString() + " " + d.readString() + " " + d.readString() + " " + d.readInt());
                r.writeNoException();
                return true;
            }
        };
        GalriVanService svc = new GalriVanService();
        svc.subscriberThread = new GalriVanThread();
        svc.socketListener = new XmrSocketListener(new BaseDevice(svc));
        SubscriberServiceProxy proxy = new SubscriberServiceProxy();
        // The proxy talks to the stub in-process, so registerSubscriber goes through a real binder
        // transaction.
        proxy.remote = new SubscriberServiceStub(svc);
        proxy.registerSubscriber(new SubscriberActivity() {
            public void deliver(XmrMessage m) {}
            public IBinder asBinder() { return remote; }
        });
        XmrMessage m = new XmrMessage();
        m.channel = "c"; m.key = "k"; m.message = "x";
        svc.subscriberThread.activity.deliver(m);
        // Channel, key and message arrive in that order, between the two ints.
        assertEquals("1 c k x 0", sent.poll());
        // One registration sets the same activity on both the thread and the socket listener.
        assertSame(svc.subscriberThread.activity, svc.socketListener.activity);
        proxy.registerSubscriber(null);
        // Registering null clears both.
        assertNull(svc.subscriberThread.activity);
        assertNull(svc.socketListener.activity);

        Parcel d = Parcel.obtain();
        d.writeInterfaceToken("wrong");
        Parcel r = Parcel.obtain();
        proxy.remote.transact(1, d, r, 0);
        r.setDataPosition(0);
        // A wrong interface token is reported as a SecurityException in the reply parcel.
        assertThrows(SecurityException.class, r::readException);
    }

    @Test
    public void badAddressDeliversOneError() throws Exception {
        GalriVanThread t = new GalriVanThread();
        t.address = "nonsense";
        t.command = "ch";
        t.context = new ZContext();
        t.activity = sub;
        // With an unusable address, run delivers exactly one error message and returns.
        t.run();
        assertTrue(got.poll().isError);
        assertTrue(got.isEmpty());
        // The context was supplied by the test, so the test closes it.
        t.context.close();
    }
}
