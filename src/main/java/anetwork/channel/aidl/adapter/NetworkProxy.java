package anetwork.channel.aidl.adapter;

import android.content.Context;
import android.os.RemoteException;

import anetwork.channel.Network;
import anetwork.channel.Request;
import anetwork.channel.Response;
import anetwork.channel.aidl.ParcelableRequest;
import anetwork.channel.aidl.RemoteNetwork;
import anetwork.channel.http.HttpNetworkDelegate;

import mtopsdk.common.util.TBSdkLog;

/**
 * Network on top of a RemoteNetwork. Type 0 is HTTP, served in this process by
 * HttpNetworkDelegate, the only delegate this library has.
 */
public class NetworkProxy implements Network {
    private static final String TAG = "ANet.NetworkProxy";

    private final RemoteNetwork delegate;

    public NetworkProxy(Context context, int type) {
        this.delegate = new HttpNetworkDelegate(context);
    }

    /**
     * Null when the service fails.
     */
    @Override
    public Response syncSend(Request request, Object context) {
        try {
            return delegate.syncSend(new ParcelableRequest(request));
        } catch (RemoteException e) {
            TBSdkLog.w(TAG, "[syncSend] failed", e);
            return null;
        }
    }
}
