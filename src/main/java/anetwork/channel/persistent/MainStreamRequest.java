/*
 * Request task that opens the persistent SPDY stream and attaches its heartbeat.
 */
package anetwork.channel.persistent;

import android.os.Handler;

import anetwork.channel.aidl.ParcelableNetworkListener;
import anetwork.channel.aidl.ParcelableObject;
import anetwork.channel.anet.SpdyRequestSender;
import anetwork.channel.entity.RequestEntity;
import anetwork.channel.entity.RequestTask;

/**
 * manager a spdy stream to get message
 *
 */
public class MainStreamRequest extends RequestTask {

    public MainStreamRequest(RequestEntity config,
                             ParcelableObject mRequestStat,
                             Handler mHandler,
                             ParcelableNetworkListener mListener) {
        super(config, mRequestStat, mHandler, mListener);

    }

    /**
     * Order matters: the socket is sent first so the callback has a stream to ping, and then the
     * heartbeat starts with a fresh lastPingTime. The returned callback gives access to the new
     * session.
     */
    public HeartBeatCallback createMainSession() {
        HeartBeatCallback callback = new HeartBeatCallback(request, responseStatistics, connectionCallback);
        SpdyRequestSender.sendSocket(request, callback);
        callback.startHeartBeat();
        return callback;
    }

}
