/*
 * Sends one request and returns its future in a form that can be passed across processes. async
 * picks a callback object: a plain AsyncResult when the listener reports state flags, otherwise a
 * BufferedAsyncResult that gathers the whole response. It then either hands that object to
 * SpdyRequestSender or, with no network, returns an already-finished NoNetworkFuture. sync is
 * async followed by a bounded wait on the wrapped future.
 */
package anetwork.channel.anet;

import android.os.Handler;
import android.os.RemoteException;

import anetwork.channel.Response;
import anetwork.channel.aidl.NetworkResponse;
import anetwork.channel.aidl.ParcelableFuture;
import anetwork.channel.aidl.ParcelableNetworkListener;
import anetwork.channel.aidl.ParcelableObject;
import anetwork.channel.aidl.adapter.ParcelableFutureResponse;
import anetwork.channel.entity.RequestEntity;
import anetwork.channel.entity.RequestTask;
import anetwork.channel.http.NetworkStatusHelper;

import java.util.concurrent.Future;

public class AnetRequestSender extends RequestTask{

    private ParcelableNetworkListener listener;
    /**
     * Distinct single-bit masks, so OR-ing the first three gives 7; a listener state of 8 alone
     * gives 8 & 7 = 0.
     */
    private byte AUTO_TURN_ON_BYTE = (byte)1;
    private byte BUFFERED_LISTENER_BYTE = (byte)2;
    private byte SIMPLIFIED_LISTENER_BYTE = (byte)4;
    private byte TURN_OFF_BYTE = (byte)8;

    public AnetRequestSender(RequestEntity request, ParcelableObject handler, Handler handler2, ParcelableNetworkListener listener) {
        super(request, handler, handler2, listener);
        this.listener = listener;
    }

    public Response sync() {
        NetworkResponse response = null;
        // Any exception from the wait, including a timeout, is printed and swallowed, so callers
        // get null rather than an exception.
        ParcelableFuture future = async();
        try{
            response = future.get(20000L);
        }catch (Exception e){
            e.printStackTrace();
        }
        return response;
    }

    public ParcelableFuture async() {

        // A flagged listener gets AsyncResult, whose get methods always throw; otherwise
        // BufferedAsyncResult buffers the body so the returned future can hand back a complete
        // response.
        AsyncResult result = hasStateFlag(listener) ? new AsyncResult(request, responseStatistics, connectionCallback) : new BufferedAsyncResult(request, responseStatistics, connectionCallback);

        // With no network nothing is sent: NoNetworkFuture reports the failure to the statistics
        // objects in its constructor and is already done.
        Future future = NetworkStatusHelper.getStatus() == NetworkStatusHelper.NetworkStatus.NO ? new NoNetworkFuture(-1, responseStatistics, connectionCallback)
                : SpdyRequestSender.send(request, result);

        return new ParcelableFutureResponse(future, responseStatistics);
    }

    // True when the listener reports any of the first three state flags.
    private boolean hasStateFlag(ParcelableNetworkListener paramListener){
        boolean hasStateFlag = false;
        if(paramListener != null){
            try {
                // Example: state 2 gives 2 & 7 = 2, so true; state 0 gives false. A
                // RemoteException leaves false, which selects the buffered result.
                hasStateFlag = (paramListener.getListenerState() & (AUTO_TURN_ON_BYTE | BUFFERED_LISTENER_BYTE | SIMPLIFIED_LISTENER_BYTE)) > 0;
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return hasStateFlag;
    }

}
