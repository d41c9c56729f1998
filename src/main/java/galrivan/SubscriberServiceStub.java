/*
 * Service-side Binder that unpacks incoming registerSubscriber calls. It sets the callback on both
 * the web-socket listener and the ZeroMQ subscriber thread, so messages from either path reach the
 * same consumer. Code 1, which equals FIRST_CALL_TRANSACTION, matches what SubscriberServiceProxy
 * sends. Other codes are left to Binder.
 */
package galrivan;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import uk.org.xibo.xmr.GalriVanService;

public final class SubscriberServiceStub extends android.os.Binder implements SubscriberService {
   public static final int FLAGS = 0;

   public final GalriVanService service;

   public SubscriberServiceStub(GalriVanService service) {
      super();
      this.service = service;
      // Registered so that queryLocalInterface on this binder, inside the same process, returns
      // this object with no parceling.
      attachInterface(this, "uk.org.xibo.xmr.IGalriVanService");
   }

   public IBinder asBinder() {
      return this;
   }
   
   /**
    * Only a listener or thread that exists at call time gets the callback. One created later keeps
    * its own activity field until a new registration. A null callback clears both.
    */
   public void registerSubscriber(SubscriberActivity callback) {      
      // attach to the web socket listener
      XmrSocketListener xmrSocketListener = this.service.socketListener;
      if (xmrSocketListener != null) {
         xmrSocketListener.activity = callback;
      }
      // and to the subscriber thread
      GalriVanThread initializer = this.service.subscriberThread;
      if (initializer != null)  {
         initializer.activity = callback;
      }
   }
   
   public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) 
      throws RemoteException
   {
      boolean retval = false;
      
      // Only the range of user call codes carries the interface header. System codes such as
      // INTERFACE_TRANSACTION fall outside it. enforceInterface throws SecurityException when the
      // token does not match.
      if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) {
         // verify that the incoming transaction has the correct interface header
         data.enforceInterface("uk.org.xibo.xmr.IGalriVanService");
      }
      
      switch (code) {
         case INTERFACE_TRANSACTION: {
            reply.writeString("uk.org.xibo.xmr.IGalriVanService");
            retval = true;
            break;
         }
         case 1: {
            SubscriberActivity _arg0;
            IBinder binder = data.readStrongBinder();
            if (binder == null) {
               _arg0 = null;
            } else {
               // use the local object when in the same process, else wrap the remote binder
               IInterface local = binder.queryLocalInterface("uk.org.xibo.xmr.IGalriVanActivity");
               // The same-process case uses the activity object directly.
               if (local instanceof SubscriberActivity) {
                  _arg0 = (SubscriberActivity) local;
               } else {
                  SubscriberActivityProxy proxy = new SubscriberActivityProxy();
                  proxy.remote = binder;
                  _arg0 = proxy;
               }
            }
            this.registerSubscriber(_arg0);
            // Writes the success marker that the caller's readException expects to find first.
            reply.writeNoException();
            retval = true;
            break;
         }
         default: {
            // Binder handles its own system codes and returns false for unknown ones.
            retval = super.onTransact(code, data, reply, flags);
            break;
         }
      }
      return retval;
   }
}
