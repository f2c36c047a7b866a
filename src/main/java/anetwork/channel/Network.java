package anetwork.channel;

/**
 * Sends requests.
 */
public interface Network {

    /**
     * Sends the request and waits for its response.
     */
    Response syncSend(Request request, Object context);
}
