/*
 * Per-endpoint record kept by PersistentEngine: the request config, the listener that receives
 * stream data, and the currently bound SPDY session. The engine writes session directly while
 * holding its task lock, and sets it back to null when the stream fails.
 */
package anetwork.channel.persistent;

import anetwork.channel.aidl.ParcelableNetworkListener;
import anetwork.channel.entity.RequestEntity;

import org.android.spdy.SpdySession;

public class PersistentTask {
    public RequestEntity config;
    public ParcelableNetworkListener listener;
    public SpdySession session;

    public RequestEntity getConfig() {
        return config;
    }

    public void setConfig(RequestEntity config) {
        this.config = config;
    }

    public ParcelableNetworkListener getListener() {
        return listener;
    }

    public void setListener(ParcelableNetworkListener listener) {
        this.listener = listener;
    }

}
