package anetwork.channel.aidl;

import android.os.RemoteException;

/**
 * Chooses the url a persistent link reconnects to.
 */
public interface ParcelablePersistentRetryHandler {

    String getRetryUrl() throws RemoteException;
}
