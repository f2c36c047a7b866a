/*
 * Caches one parcelable wrapper per user message listener, so that repeated registration of the
 * same listener reuses the same wrapper object. Entries stay in the map until removeListener drops
 * them. Access to the shared map is synchronized on the map itself.
 */
package anetwork.channel.persistent;

import anetwork.channel.NetworkCallBack;
import anetwork.channel.aidl.ParcelableMsgListener;
import anetwork.channel.aidl.adapter.ParcelableMsgListenerWrapper;

import java.util.HashMap;

import mtopsdk.common.util.TBSdkLog;

public class MessageListenerCenter {

    static HashMap<NetworkCallBack.MessageListener, ParcelableMsgListener> listenerMap = new HashMap<>();

    /**
     * A null listener yields null. Otherwise the cached wrapper is returned, or a new one is
     * created and cached. The put runs on every call but only replaces an entry with the same
     * value.
     */
    public static ParcelableMsgListener getParceableListener(NetworkCallBack.MessageListener listener) {
        ParcelableMsgListener parceableListener = null;
        if (listener == null) {
            return parceableListener;
        }

        synchronized (listenerMap) {
            parceableListener = listenerMap.get(listener);
            if (null == parceableListener) {
                parceableListener = new ParcelableMsgListenerWrapper(listener);
            }
            TBSdkLog.i("ANet.MessageListenerCenter", "[getParceableListener]" + listenerMap);
            listenerMap.put(listener, parceableListener);
        }
        return parceableListener;

    }

    /**
     * After removal, the next lookup creates a fresh wrapper, which is a different object from any
     * handed out earlier.
     */
    public static void removeListener(NetworkCallBack.MessageListener listener) {
        if (listener != null) {
            synchronized (listenerMap) {
                listenerMap.remove(listener);
            }
        }
    }
}
