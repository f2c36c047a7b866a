package anetwork.channel;

import java.util.List;
import java.util.Map;

/**
 * The listener kinds a caller can give for a request; a listener implements the ones it wants.
 */
public interface NetworkCallBack {

    interface ProgressListener extends NetworkCallBack {
        /**
         * A piece of the response body has arrived.
         */
        void onDataReceived(NetworkEvent.ProgressEvent event, Object context);
    }

    interface ResponseCodeListener extends NetworkCallBack {
        /**
         * The status and headers have arrived; returns whether the listener handled them.
         */
        boolean onResponseCode(int code, Map<String, List<String>> headers, Object context);
    }

    interface MessageListener extends NetworkCallBack {
        /**
         * A message pushed over the persistent link.
         */
        void onMessage(String message);
    }
}
