/*
 * Drives GalriVanService by hand under Robolectric, taking the intent's address, channel and key
 * extras from system properties. The service is created and started, and the test polls its
 * connected flag before binding. The binder's local interface, found by the IGalriVanService
 * descriptor, takes a subscriber that prints each delivered message. After the wait, the
 * controller destroys the service.
 */
package uk.org.xibo.xmr;

import android.content.Intent;
import android.os.IBinder;
import galrivan.SubscriberActivity;
import galrivan.SubscriberService;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/**
 * Runs the push-message service against -Dxmr.address and -Dxmr.channel (-Dxmr.key,
 * -Dxmr.seconds optional): starts and binds it, prints each message, then stops it.
 * Not in the default suite; run with -Dtest=XmrRun.
 */
@RunWith(RobolectricTestRunner.class)
public class XmrRun {
    @Test
    public void run() throws Exception {
        Intent intent = new Intent()
                .putExtra("address", System.getProperty("xmr.address"))
                .putExtra("channel", System.getProperty("xmr.channel"))
                .putExtra("key", System.getProperty("xmr.key", "key"));
        ServiceController<GalriVanService> controller =
                Robolectric.buildService(GalriVanService.class, intent).create().startCommand(0, 1);
        // The loop has no timeout, so a run against an address that never connects keeps polling
        // every 100 ms.
        GalriVanService service = controller.get();
        while (!service.connected) Thread.sleep(100);
        IBinder binder = service.onBind(intent);
        ((SubscriberService) binder.queryLocalInterface("uk.org.xibo.xmr.IGalriVanService"))
                .registerSubscriber(new SubscriberActivity() {
                    public void deliver(XmrMessage m) {
                        System.out.println((m.isError ? "error " : "message ")
                                + m.channel + " " + m.key + " " + m.message);
                    }
                    public IBinder asBinder() { return null; }
                });
        // Without -Dxmr.seconds the subscription stays open for 15 × 1000 = 15000 ms before the
        // service is destroyed.
        Thread.sleep(Long.getLong("xmr.seconds", 15) * 1000);
        controller.destroy();
        // The short sleep after destroy leaves room for any shutdown output before the test method
        // returns.
        Thread.sleep(500);
    }
}
