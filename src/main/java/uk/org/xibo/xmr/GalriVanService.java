package uk.org.xibo.xmr;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Request;
import okhttp3.WebSocket;

import org.zeromq.ZContext;

import galrivan.GalriVanThread;
import galrivan.ServiceTask;
import galrivan.SubscriberServiceStub;
import galrivan.XmrSocketListener;
import support.BaseDevice;
import uk.org.xibo.xmds.HttpClients;

/**
 * Push-message service. The starting intent carries the extras "address", "channel" and "key";
 * connecting and teardown run in order on one background thread.
 */
public class GalriVanService extends Service {
    public String address;
    public String channel;
    public String key;
    public volatile boolean connected;
    public ZContext context;
    public ControlThread controlThread;
    public GalriVanThread subscriberThread;
    public XmrSocketListener socketListener;
    public WebSocket webSocket;

    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        address = intent.getStringExtra("address");
        channel = intent.getStringExtra("channel");
        key = intent.getStringExtra("key");
        executor.execute(new ServiceTask(this, 1));
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new SubscriberServiceStub(this);
    }

    @Override
    public void onDestroy() {
        // The WebSocket path has no ZeroMQ parts to tear down: close its socket normally instead
        executor.execute(() -> {
            if (webSocket != null) webSocket.close(1000, null);
            else new ServiceTask(this, 0).run();
        });
        executor.shutdown();
    }

    /**
     * A ws:// or wss:// address opens a WebSocket, whose listener marks the service connected;
     * any other address starts the ZeroMQ control and subscriber threads.
     */
    public void connect() {
        if (address.startsWith("ws://") || address.startsWith("wss://")) {
            XmrSocketListener previous = socketListener;
            socketListener = new XmrSocketListener(new BaseDevice(this));
            // a subscriber registered on the failed socket's listener keeps its messages
            if (previous != null) socketListener.activity = previous.activity;
            webSocket = HttpClients.sharedClient.newWebSocket(
                    new Request.Builder().url(address).build(), socketListener);
        } else {
            context = new ZContext();
            controlThread = new ControlThread(context);
            controlThread.start();
            subscriberThread = new GalriVanThread();
            subscriberThread.address = address;
            subscriberThread.command = channel;
            subscriberThread.context = context;
            subscriberThread.start();
            connected = true;
        }
    }
}
