package anetwork.channel.entity;

import android.os.Handler;

import anetwork.channel.aidl.ParcelableNetworkListener;
import anetwork.channel.aidl.ParcelableObject;
import anetwork.channel.statist.ConnectionCallback;
import anetwork.channel.statist.ResponseStatistics;

/**
 * Base of one send: the request, the statistics it collects and the relay of its results to the
 * caller's listener.
 */
public class RequestTask {
    protected RequestEntity request;
    protected ResponseStatistics responseStatistics;
    protected ConnectionCallback connectionCallback;

    public RequestTask(RequestEntity request, ParcelableObject object, Handler handler, ParcelableNetworkListener listener) {
        this.request = request;
        this.responseStatistics = new ResponseStatistics(request, object, handler, listener);
        this.connectionCallback = new ConnectionCallback(request);
    }
}
