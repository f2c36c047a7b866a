package anetwork.channel;

/**
 * Supplies a request body piece by piece.
 */
public interface IBodyHandler {

    /**
     * Copies the next piece into dest and returns its length.
     */
    int read(byte[] dest);

    /**
     * True once the whole body has been read.
     */
    boolean isCompleted();
}
