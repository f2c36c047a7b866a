package anetwork.channel.aidl;

import android.os.RemoteException;

/**
 * Receives messages pushed over the persistent link.
 */
public interface ParcelableMsgListener {

    void onMsg(String msg) throws RemoteException;
}
