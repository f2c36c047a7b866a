package anetwork.channel.statist;

import android.os.Handler;
import android.os.RemoteException;

import anetwork.channel.NetworkEvent;
import anetwork.channel.Response;
import anetwork.channel.aidl.DefaultFinishEvent;
import anetwork.channel.aidl.ParcelableNetworkListener;
import anetwork.channel.aidl.ParcelableObject;
import anetwork.channel.degrade.spdy.DegradableNetwork;
import anetwork.channel.entity.RequestEntity;
import anetwork.channel.http.HttpTask;
import anetwork.channel.http.HttpThreadPool;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import mtopsdk.common.util.StringUtils;
import mtopsdk.common.util.TBSdkLog;

/**
 * Relays a request's results to the caller's listener (on the handler's thread when one is
 * given) and takes over a SPDY request that has to go over HTTP instead.
 */
public class ResponseStatistics {
    private static final String TAG = "ANet.ResponseStatistics";

    private final RequestEntity request;
    private final ParcelableObject object;
    private final Handler handler;
    private final ParcelableNetworkListener listener;
    /** Counted down when the request finishes or goes over HTTP. */
    private final CountDownLatch settled = new CountDownLatch(1);
    private volatile Future<Response> overHttp;

    public ResponseStatistics(RequestEntity request, ParcelableObject object, Handler handler, ParcelableNetworkListener listener) {
        this.request = request;
        this.object = object;
        this.handler = handler;
        this.listener = listener;
    }

    /**
     * A SPDY attempt failed with code. The failure is counted for the host; once DegradableNetwork
     * says the host needs it, the request is sent again over HTTP and true is returned. False
     * leaves the request to the SPDY side.
     */
    public boolean onDegrade(int code, String host, String ip, int port) {
        DegradableNetwork.saveSpdyDegradeCache(host);
        if (!DegradableNetwork.isSpdyNeedDegrade(request.getOrigUrl(), StringUtils.isHttpsUrl("" + request.getOrigUrl()))) {
            return false;
        }
        TBSdkLog.i(TAG, "[onDegrade] code=" + code + " " + host + " (" + ip + ":" + port + ") goes over http");
        sendOverHttp();
        return true;
    }

    /**
     * A SPDY response redirected to where SPDY can't follow; the request (already moved to the new
     * url) is sent over HTTP.
     */
    public void onDegradeRedirect() {
        sendOverHttp();
    }

    private void sendOverHttp() {
        RequestEntity http = new RequestEntity(request.getRequest(), RequestEntity.PROTOCOL_HTTP_1_1);
        http.updateRequest(request.getOrigUrl());
        http.writeBackStaticsState(request.getStatisticData());
        overHttp = HttpThreadPool.getDefaulThreadPoolExecutor().submit(new HttpTask(http, object, handler, listener));
        settled.countDown();
    }

    /**
     * Waits up to timeoutMs for the request to finish or go over HTTP: then the future of its HTTP
     * answer, or null when it did not go over HTTP.
     */
    public Future<Response> awaitOverHttp(long timeoutMs) throws InterruptedException {
        settled.await(timeoutMs, TimeUnit.MILLISECONDS);
        return overHttp;
    }

    public void onResponseCode(final int code, final Map<String, List<String>> headers) {
        deliver(new Delivery() {
            @Override
            public void to(ParcelableNetworkListener l) throws RemoteException {
                l.onResponseCode(code, headers);
            }
        });
    }

    public void onDataReceiveSize(int index, int size, int total, byte[] data) {
        final NetworkEvent.ProgressEvent event = new NetworkEvent.ProgressEvent(index, size, total, data);
        deliver(new Delivery() {
            @Override
            public void to(ParcelableNetworkListener l) throws RemoteException {
                l.onDataReceived(event);
            }
        });
    }

    public void onFinish(final DefaultFinishEvent event) {
        settled.countDown();
        deliver(new Delivery() {
            @Override
            public void to(ParcelableNetworkListener l) throws RemoteException {
                l.onFinished(event);
            }
        });
    }

    private interface Delivery {
        void to(ParcelableNetworkListener l) throws RemoteException;
    }

    private void deliver(final Delivery delivery) {
        if (listener == null) {
            return;
        }
        Runnable r = new Runnable() {
            @Override
            public void run() {
                try {
                    delivery.to(listener);
                } catch (RemoteException e) {
                    TBSdkLog.w(TAG, "listener failed", e);
                }
            }
        };
        if (handler != null) {
            handler.post(r);
        } else {
            r.run();
        }
    }
}
