/*
 * Binder interface that a consumer calls to register itself as the receiver of messages.
 */
package galrivan;

import android.os.IInterface;
import android.os.RemoteException;

public interface SubscriberService extends IInterface {
   void registerSubscriber(SubscriberActivity subscriber) throws RemoteException;
}
