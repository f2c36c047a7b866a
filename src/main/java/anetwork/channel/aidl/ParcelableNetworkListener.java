package anetwork.channel.aidl;

import android.os.RemoteException;

import anetwork.channel.NetworkEvent;

import java.util.List;
import java.util.Map;

/**
 * Receives the progress of one request.
 */
public interface ParcelableNetworkListener {

    /**
     * Bit flags telling what the listener handles itself; 1 means it takes the body piece by
     * piece, so nothing is buffered for it.
     */
    byte getListenerState() throws RemoteException;

    void onResponseCode(int code, Map<String, List<String>> headers) throws RemoteException;

    void onDataReceived(NetworkEvent.ProgressEvent event) throws RemoteException;

    void onFinished(DefaultFinishEvent event) throws RemoteException;
}
