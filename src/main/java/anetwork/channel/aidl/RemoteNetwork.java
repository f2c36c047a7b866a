/*
 * Declares what the network service offers: a blocking send, and an asynchronous send whose result
 * arrives through a future and a listener. It also sets up a persistent link and registers and
 * removes the listeners that receive the link's pushed messages.
 */
package anetwork.channel.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * The network service interface.
 */
public interface RemoteNetwork extends IInterface {

    NetworkResponse syncSend(ParcelableRequest request) throws RemoteException;

    ParcelableFuture asyncSend(ParcelableRequest request, ParcelableNetworkListener listener) throws RemoteException;

    void initPersistentRequest(ParcelableRequest request) throws RemoteException;

    void registerPersistentLinkListener(ParcelableMsgListener listener, String token) throws RemoteException;

    void unRegisterPersistentLinkListener(ParcelableMsgListener listener) throws RemoteException;

    /**
     * Base of an implementation in this process.
     */
    abstract class Stub extends Binder implements RemoteNetwork {
        @Override
        public IBinder asBinder() {
            // The Binder handed out is the stub object itself.
            return this;
        }
    }
}
