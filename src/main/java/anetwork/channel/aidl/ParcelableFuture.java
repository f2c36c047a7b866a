package anetwork.channel.aidl;

import android.os.RemoteException;

/**
 * The pending response of an asynchronous send.
 */
public interface ParcelableFuture {

    /**
     * Waits up to timeoutMs milliseconds for the response.
     */
    NetworkResponse get(long timeoutMs) throws RemoteException;
}
