package anetwork.channel.persistent;

import anetwork.channel.aidl.ParcelableMsgListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The listeners of the persistent link, by the message type ("mt") they want; "ALL" gets every
 * message.
 */
public class PersistentListeners {
    private static final Map<String, ArrayList<ParcelableMsgListener>> listeners =
            new HashMap<String, ArrayList<ParcelableMsgListener>>();

    public static void addListener(ParcelableMsgListener listener, String token) {
        if (listener == null || token == null) {
            return;
        }
        synchronized (listeners) {
            ArrayList<ParcelableMsgListener> list = listeners.get(token);
            if (list == null) {
                list = new ArrayList<ParcelableMsgListener>();
                listeners.put(token, list);
            }
            if (!list.contains(listener)) {
                list.add(listener);
            }
        }
    }

    /**
     * Removes the listener from every type.
     */
    public static void removeListener(ParcelableMsgListener listener) {
        synchronized (listeners) {
            for (ArrayList<ParcelableMsgListener> list : listeners.values()) {
                list.remove(listener);
            }
        }
    }

    /**
     * A copy of the type's listeners, or null when it has none.
     */
    public static ArrayList<ParcelableMsgListener> getUserListenerList(String token) {
        synchronized (listeners) {
            ArrayList<ParcelableMsgListener> list = listeners.get(token);
            return list == null || list.isEmpty() ? null : new ArrayList<ParcelableMsgListener>(list);
        }
    }
}
