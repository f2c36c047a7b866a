/*
 * Feeds a fixed byte array as a request body in chunks. It tracks a read offset and a completion
 * flag, which isCompleted reports once and then resets for another pass.
 */
package mtopsdk.mtop.body;

import anetwork.channel.IBodyHandler;

/**
 * 字节数组IBodyHandler
 */
public class ByteArrayBodyHandler implements IBodyHandler {
    private byte[] data;
    private boolean completed = false;
    private int offset = 0;

    /**
     * Constructor of ByteArrayBodyHandler
     *
     * @param aData  Bytes to write
     */
    public ByteArrayBodyHandler(byte[] aData) {
        this.data = aData;
    }

    /**
     * Read bytes to dest
     *
     * @param dest Null to skip
     * @return readCount
     */
    public int read(byte[] dest) {
        int len = 0;
        int readCount = 0;
        if (dest == null || data == null || dest.length == 0) {
            completed = true;
            return readCount;
        }
        len = data.length;
        if (offset >= len) {
            readCount = 0;
            completed = true;
            return readCount;
        }
        int maxCapacity = dest.length;
        readCount = len - offset;
        // Copies the smaller of the remaining bytes and dest length. A 10-byte array read into
        // 4-byte buffers yields 4, 4, then 2, and sets completed.
        readCount = readCount >= maxCapacity ? maxCapacity : readCount;
        System.arraycopy(data, offset, dest, 0, readCount);
        offset += readCount;

        if (offset >= len) {
            completed = true;
        }
        return readCount;
    }

    /**
     * Check is completed
     *
     * @return boolean isCompleted
     */
    public boolean isCompleted() {
        // A true answer rewinds offset to 0 and clears the flag. A second call therefore returns
        // false, and later reads start over from the first byte.
        if (completed) {
            completed = false;
            offset = 0;
            return true;
        } else {
            return completed;
        }
    }
}
