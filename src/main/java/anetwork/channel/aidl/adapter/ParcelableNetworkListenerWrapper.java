/*
 * Adapts a caller's NetworkCallBack to ParcelableNetworkListener. Each event is checked against
 * the listener kinds the callback implements, and events of a kind it lacks are dropped. The rest
 * are wrapped in a Runnable and passed to deliver, which posts them to the handler or runs them at
 * once.
 */
package anetwork.channel.aidl.adapter;

import android.os.Handler;

import anetwork.channel.NetworkCallBack;
import anetwork.channel.NetworkEvent;
import anetwork.channel.aidl.DefaultFinishEvent;
import anetwork.channel.aidl.ParcelableNetworkListener;

import java.util.List;
import java.util.Map;

/**
 * Hands a request's events to a NetworkCallBack, for each kind it implements, with the caller's
 * context object. With a handler the events are delivered on its thread.
 */
public class ParcelableNetworkListenerWrapper implements ParcelableNetworkListener {
    private final NetworkCallBack listener;
    private final Handler handler;
    private final Object context;

    public ParcelableNetworkListenerWrapper(NetworkCallBack listener, Handler handler, Object context) {
        this.listener = listener;
        this.handler = handler;
        this.context = context;
    }

    @Override
    public byte getListenerState() {
        // Only a ProgressListener reports 1, so the body is streamed to it piece by piece instead
        // of buffered.
        return (byte) (listener instanceof NetworkCallBack.ProgressListener ? 1 : 0);
    }

    @Override
    public void onResponseCode(final int code, final Map<String, List<String>> headers) {
        if (listener instanceof NetworkCallBack.ResponseCodeListener) {
            // The listener's boolean answer is discarded here.
            deliver(new Runnable() {
                @Override
                public void run() {
                    ((NetworkCallBack.ResponseCodeListener) listener).onResponseCode(code, headers, context);
                }
            });
        }
    }

    @Override
    public void onDataReceived(final NetworkEvent.ProgressEvent event) {
        if (listener instanceof NetworkCallBack.ProgressListener) {
            deliver(new Runnable() {
                @Override
                public void run() {
                    ((NetworkCallBack.ProgressListener) listener).onDataReceived(event, context);
                }
            });
        }
    }

    /**
     * None of the listener kinds takes the finish event.
     */
    @Override
    public void onFinished(DefaultFinishEvent event) {
    }

    private void deliver(Runnable r) {
        // Posting returns at once and runs the listener later, in order, on the handler's thread;
        // without a handler the listener runs on the calling thread before this returns.
        if (handler != null) {
            handler.post(r);
        } else {
            r.run();
        }
    }
}
