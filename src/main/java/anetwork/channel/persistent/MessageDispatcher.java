/*
 * Turns pushed stream data into per-type message callbacks. Each non-empty data chunk is parsed as
 * a JSON array, and each object in it is sent as a string to the listeners registered under its
 * "mt" type and then to those registered under "ALL". A response code of 403, 405 or 500 pauses
 * this delivery across the process until a response with another code arrives. Listener failures
 * are swallowed so that one bad receiver does not block the others.
 */
package anetwork.channel.persistent;

import android.os.RemoteException;
import android.text.TextUtils;

import anetwork.channel.NetworkCallBack;
import anetwork.channel.NetworkEvent;
import anetwork.channel.aidl.ParcelableMsgListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mtopsdk.common.util.TBSdkLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageDispatcher implements NetworkCallBack.ProgressListener, NetworkCallBack.ResponseCodeListener {
    /**
     * Used as a set: only the keys are checked.
     */
    private static Map<Integer, Integer> handledCodes = new HashMap<>();

    static {
        handledCodes.put(405, 405);
        handledCodes.put(403, 403);
        handledCodes.put(500, 500);
    }

    private String tag = "ANet.MessageDispatcher";
    /**
     * Static, so once any instance sees 403, 405 or 500, every dispatcher in the process stops
     * dispatching data. A later response with any other code clears it.
     */
    private static boolean responseCodeHit = false;

    @Override
    public void onDataReceived(NetworkEvent.ProgressEvent event, Object obj) {
        TBSdkLog.d(tag, "msg event=" + event.toString());
        // Decoded with the platform default charset. Empty payloads are dropped before parsing.
        String msg = new String(event.getBytedata());
        if (TextUtils.isEmpty(msg)) {
            return;
        }
        int size = event.getSize();
        // Chunks whose reported size is 2 are skipped, as is everything while a handled error code
        // is in effect.
        if (size != 2 && !responseCodeHit) {
            onHandlerMessageSuccess(msg);
        }
    }

    /**
     * 消息处理
     *
     * @param msg 服务端推送到客户端的消息
     */
    public void onHandlerMessageSuccess(String msg) {
        try {
            // A payload that is not a JSON array throws JSONException; it is logged and the whole
            // message is dropped.
            JSONArray jsonArray = new JSONArray(msg);
            int length = jsonArray.length();
            if (length >= 0) {
                TBSdkLog.d(tag, "onHandlerMessageSuccess data=" + msg);
            }
            if (jsonArray.length() > 0) {
                // the message type carries over to following entries without "mt"
                String msgType = null;
                for (int i = 0; i < length; i++) {
                    // A non-object entry throws JSONException, which ends the loop, so later
                    // entries in the same array are not delivered.
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    if (jsonObject == null) {
                        continue;
                    }
                    try {
                        // Entries without "mt" keep the previous value; before any entry has one,
                        // msgType is null.
                        msgType = jsonObject.getString("mt");
                    } catch (Throwable t) {
                    }
                    dispatchToListeners(msgType, jsonObject.toString());
                }
            }
        } catch (JSONException e) {
            TBSdkLog.e(tag, "handlerMessage", e);
        }

    }

    private void dispatchToListeners(String msgType, String msg) {
        try {
            // Type-specific listeners are served before the catch-all "ALL" list, so a listener
            // registered under both receives the message twice.
            ArrayList<ParcelableMsgListener> listenerList = PersistentListeners.getUserListenerList(msgType);
            deliverToListeners(listenerList, msg);
            deliverToListeners(PersistentListeners.getUserListenerList("ALL"), msg);
        } catch (Throwable e) {
        }
    }

    private void deliverToListeners(ArrayList<ParcelableMsgListener> listenerList, String msg) {
        if (listenerList != null && !listenerList.isEmpty()) {
            // A RemoteException from one listener is swallowed so the remaining listeners still
            // get the message.
            for (int i = 0; i < listenerList.size(); i++) {
                try {
                    ParcelableMsgListener listener = listenerList.get(i);
                    listener.onMsg(msg);
                } catch (RemoteException re) {
                }
            }
        }
    }

    @Override
    public boolean onResponseCode(int responseCode, Map<String, List<String>> headRawMap, Object obj) {
        boolean isHandle = false;
        // Only the codes in handledCodes return true, and they also set responseCodeHit; any
        // other code clears it.
        if (handledCodes.containsKey(responseCode)) {
            isHandle = true;
            responseCodeHit = true;
        } else {
            responseCodeHit = false;
        }
        return isHandle;
    }
}
