package anetwork.channel;

/**
 * The outcome of a request: the HTTP status (or a negative library code) and the body.
 */
public interface Response {

    int getStatusCode();

    byte[] getBytedata();

    /**
     * What the status code means.
     */
    String getDesc();
}
