/*
 * Serves remote network calls over HTTP/1.1. Each send wraps the parcelled request in a request
 * entity and an HTTP task. syncSend runs that task on the caller's thread, while asyncSend runs it
 * on the shared HTTP thread pool. Persistent-link calls pass straight through to the persistent
 * engine and the listener registry. The constructor initialises the SDK settings with the given
 * context.
 */
package anetwork.channel.http;

import android.content.Context;
import android.os.RemoteException;

import anetwork.channel.aidl.NetworkResponse;
import anetwork.channel.aidl.ParcelableFuture;
import anetwork.channel.aidl.ParcelableMsgListener;
import anetwork.channel.aidl.ParcelableNetworkListener;
import anetwork.channel.aidl.ParcelableRequest;
import anetwork.channel.aidl.RemoteNetwork;
import anetwork.channel.aidl.adapter.ParcelableFutureResponse;
import anetwork.channel.anet.NoNetworkFuture;
import anetwork.channel.entity.RequestEntity;
import anetwork.channel.persistent.PersistentEngine;
import anetwork.channel.persistent.PersistentListeners;
import anetwork.channel.statist.ResponseStatistics;

import java.security.InvalidParameterException;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;

import mtopsdk.common.util.TBSdkLog;

public class HttpNetworkDelegate extends RemoteNetwork.Stub {
    private static final String TAG = "ANet.HttpNetworkDelegate";
    /**
     * Fetched lazily from the shared pool on the first asyncSend and reused for every later call.
     */
    private ThreadPoolExecutor executor;

    public HttpNetworkDelegate(Context context) {
        NetworkSdkSetting.init(context);
    }

    @Override
    public NetworkResponse syncSend(ParcelableRequest request) throws InvalidParameterException, RemoteException {
        // Runs the task on the calling thread and blocks until the response is built; no listener
        // is attached.
        return buildTask(request, null).sync();
    }

    private HttpTask buildTask(ParcelableRequest request, ParcelableNetworkListener listener) {
        RequestEntity entity = new RequestEntity(request, RequestEntity.PROTOCOL_HTTP_1_1);
        // The listener, which is null for synchronous sends, is handed to the task unchanged.
        return new HttpTask(entity, null, null, listener);
    }

    @Override
    public ParcelableFuture asyncSend(ParcelableRequest request, ParcelableNetworkListener listener) {
        if (executor == null) {
            executor = HttpThreadPool.getDefaulThreadPoolExecutor();
        }
        HttpTask task = buildTask(request, listener);
        Future future = null;
        try {
            // If submission is rejected, the request fails at once: the listener gets a finish
            // event with -1, and so does the caller from the returned future.
            future = executor.submit(task);
        } catch (Exception e) {
            TBSdkLog.w(TAG, "submit task error:", e);
            future = new NoNetworkFuture(-1, new ResponseStatistics(null, null, null, listener), null);
        }

        // Wraps either the pool's future or the failure future, so the caller gets a parcelable
        // handle in both cases.
        return new ParcelableFutureResponse(future);

    }

    @Override
    public void initPersistentRequest(ParcelableRequest request) throws RemoteException {
        // The log message says only SPDY triggers the long link, yet the request is still handed
        // to the persistent engine as HTTP/1.1.
        TBSdkLog.i(TAG, "[http协议暂时不走长链，只有SPDY协议才会触发长链]");
        PersistentEngine.addTask(new RequestEntity(request, RequestEntity.PROTOCOL_HTTP_1_1));
    }

    @Override
    public void registerPersistentLinkListener(ParcelableMsgListener listener, String token) throws RemoteException {
        // Registration is keyed by the token, while unregistering takes only the listener.
        PersistentListeners.addListener(listener, token);
    }

    @Override
    public void unRegisterPersistentLinkListener(ParcelableMsgListener listener) throws RemoteException {
        PersistentListeners.removeListener(listener);
    }
}
