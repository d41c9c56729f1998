/*
 * Callback through which received messages reach their consumer, possibly in another process.
 */
package galrivan;

import android.os.IInterface;
import android.os.RemoteException;

import uk.org.xibo.xmr.XmrMessage;

public interface SubscriberActivity extends IInterface {
   void deliver(XmrMessage msg) throws RemoteException;
}
