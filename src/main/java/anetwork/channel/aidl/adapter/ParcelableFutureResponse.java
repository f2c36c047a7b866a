package anetwork.channel.aidl.adapter;

import android.os.RemoteException;

import anetwork.channel.aidl.NetworkResponse;
import anetwork.channel.aidl.ParcelableFuture;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * ParcelableFuture over a Future of a response.
 */
public class ParcelableFutureResponse implements ParcelableFuture {
    private final Future<?> future;

    public ParcelableFutureResponse(Future<?> future) {
        this.future = future;
    }

    /**
     * Null when there is no future; a failed or timed-out wait is a RemoteException.
     */
    @Override
    public NetworkResponse get(long timeoutMs) throws RemoteException {
        if (future == null) {
            return null;
        }
        try {
            return (NetworkResponse) future.get(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            RemoteException re = new RemoteException(String.valueOf(e));
            re.initCause(e);
            throw re;
        }
    }
}
