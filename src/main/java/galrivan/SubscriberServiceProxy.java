/*
 * Caller-side Binder proxy that sends registerSubscriber to the remote service as call code
 * FIRST_CALL_TRANSACTION.
 */
package galrivan;

import android.os.IBinder;
import android.os.RemoteException;

public final class SubscriberServiceProxy implements SubscriberService {
   
   public IBinder remote;
   
   public IBinder asBinder() {
      return remote;
   }
   
   public void registerSubscriber(SubscriberActivity callback) throws RemoteException {
      android.os.Parcel _data = android.os.Parcel.obtain();
      android.os.Parcel _reply = android.os.Parcel.obtain();
      
      try {
         _data.writeInterfaceToken("uk.org.xibo.xmr.IGalriVanService");
         // Sends the callback's binder so the service can call back into this process. A null
         // callback arrives at the stub as a null binder.
         _data.writeStrongInterface(callback);
         
         remote.transact(IBinder.FIRST_CALL_TRANSACTION, _data, _reply, 0);
         _reply.readException();
      } finally {
         _reply.recycle();
         _data.recycle();
      }
   }
}
