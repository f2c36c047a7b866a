package anetwork.channel.aidl.adapter;

import android.os.RemoteException;

import anetwork.channel.aidl.NetworkResponse;
import anetwork.channel.aidl.ParcelableFuture;
import anetwork.channel.statist.ResponseStatistics;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * ParcelableFuture over a Future of a response.
 */
public class ParcelableFutureResponse implements ParcelableFuture {
    private final Future<?> future;
    /** The relay of the future's request; a request it sends over HTTP is answered from there. */
    private final ResponseStatistics statistics;

    public ParcelableFutureResponse(Future<?> future) {
        this(future, null);
    }

    public ParcelableFutureResponse(Future<?> future, ResponseStatistics statistics) {
        this.future = future;
        this.statistics = statistics;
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
            long deadline = System.currentTimeMillis() + timeoutMs;
            Future<?> overHttp = statistics == null ? null : statistics.awaitOverHttp(timeoutMs);
            return (NetworkResponse) (overHttp != null ? overHttp : future)
                    .get(Math.max(0, deadline - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            RemoteException re = new RemoteException(String.valueOf(e));
            re.initCause(e);
            throw re;
        }
    }
}
