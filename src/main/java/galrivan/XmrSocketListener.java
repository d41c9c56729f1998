/*
 * OkHttp web-socket callbacks for the service. On open they mark the service connected and send a
 * JSON init message carrying the service key and channel. Each text frame is then passed on as an
 * XmrMessage to the current activity. On failure they clear connected. device.owner must be a
 * GalriVanService.
 */
package galrivan;

import android.util.Log;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONObject;

import support.BaseDevice;

import uk.org.xibo.xmr.XmrMessage;
import uk.org.xibo.xmr.GalriVanService;

public final class XmrSocketListener extends WebSocketListener {
    public SubscriberActivity activity;

    public final BaseDevice device;

    public XmrSocketListener(BaseDevice device) {
        this.device = device;
    }

    @Override
    public void onOpen(WebSocket socket, Response response) {
        // Throws ClassCastException if the owner is not a GalriVanService.
        GalriVanService service = (GalriVanService) this.device.owner;
        // Set before the init message, so connected stays true even if building or sending that
        // message fails.
        service.connected = true;

        // Send init message
        try {
            JSONObject initMsg = new JSONObject();
            initMsg.put("type", "init");
            initMsg.put("key", service.key);
            initMsg.put("channel", service.channel);

            socket.send(initMsg.toString());

        } catch (Exception ex) {
            Log.e("XFA:XmrSubService", "Init message rejected");
        }

        super.onOpen(socket, response);
    }

    @Override
    public void onMessage(WebSocket socket, String text) {
        try {
            XmrMessage msg = new XmrMessage();
            // A frame equal to "H" in any letter case becomes channel "H", the same topic
            // GalriVanThread subscribes to. Every other frame gets channel "WebSocket".
            if (text.equalsIgnoreCase("H")) {
                msg.channel = "H";
            } else {
                msg.channel = "WebSocket";
            }
            msg.key = "NA";
            msg.message = text;
            // A local copy, so a concurrent registration cannot change the object between the
            // check and the call.
            SubscriberActivity current = activity;
            if (current != null) {
                current.deliver(msg);
            }
        } catch (Exception e) {
            // Any exception, including a failed remote delivery, is logged and the frame is
            // dropped.
            Log.e("WebSocketListener", "onMessage: failed to decode and send");
        }
    }

    @Override
    public void onFailure(WebSocket socket, Throwable t, Response response) {
        // Clearing connected lets ServiceTask's nonzero action call connect again.
        Log.e("XFA:XmrSubService", "Socket connection failed");
        ((GalriVanService) this.device.owner).connected = false;

        super.onFailure(socket, t, response);
    }
}
