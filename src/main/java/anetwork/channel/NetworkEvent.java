package anetwork.channel;

/**
 * Events handed to request listeners.
 */
public class NetworkEvent {

    /**
     * One piece of a response body.
     */
    public static class ProgressEvent {
        private final int index;
        private final int size;
        private final int total;
        private final byte[] bytedata;

        /**
         * @param index 1-based number of the piece
         * @param size  bytes in this piece
         * @param total expected body length, or -1 when unknown
         */
        public ProgressEvent(int index, int size, int total, byte[] bytedata) {
            this.index = index;
            this.size = size;
            this.total = total;
            this.bytedata = bytedata;
        }

        public byte[] getBytedata() {
            return bytedata;
        }

        public int getSize() {
            return size;
        }

        @Override
        public String toString() {
            return "ProgressEvent[index=" + index + ", size=" + size + ", total=" + total + "]";
        }
    }
}
