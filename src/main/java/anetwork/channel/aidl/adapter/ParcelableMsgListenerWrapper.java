/*
 * Adapts a MessageListener to ParcelableMsgListener: each pushed message goes straight to it, on
 * whatever thread calls onMsg.
 */
package anetwork.channel.aidl.adapter;

import anetwork.channel.NetworkCallBack;
import anetwork.channel.aidl.ParcelableMsgListener;

/**
 * Hands pushed messages to a MessageListener.
 */
public class ParcelableMsgListenerWrapper implements ParcelableMsgListener {
    private final NetworkCallBack.MessageListener listener;

    public ParcelableMsgListenerWrapper(NetworkCallBack.MessageListener listener) {
        this.listener = listener;
    }

    @Override
    public void onMsg(String msg) {
        listener.onMessage(msg);
    }
}
