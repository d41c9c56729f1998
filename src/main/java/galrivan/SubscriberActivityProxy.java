/*
 * Caller-side Binder proxy that packs each deliver call into a parcel and sends it to a remote
 * SubscriberActivity.
 */
package galrivan;

import android.os.IBinder;
import android.os.RemoteException;

import uk.org.xibo.xmr.XmrMessage;

public final class SubscriberActivityProxy implements SubscriberActivity {
   
   public IBinder remote;
   
   public IBinder asBinder() {
      return remote;
   }
   
   public void deliver(XmrMessage msg) throws RemoteException {
      android.os.Parcel _data = android.os.Parcel.obtain();
      android.os.Parcel _reply = android.os.Parcel.obtain();
      
      try {
         _data.writeInterfaceToken("uk.org.xibo.xmr.IGalriVanActivity");
         // The 1 before the parceled message marks it as present.
         _data.writeInt(1);
         msg.writeToParcel(_data, 0);
         
         remote.transact(IBinder.FIRST_CALL_TRANSACTION, _data, _reply, 0);
         // Throws again here any exception that the remote side wrote into the reply.
         _reply.readException();
      } finally {
         // Recycled in finally so both parcels go back to the pool even if transact throws.
         _reply.recycle();
         _data.recycle();
      }
   }
}
