/*
 * Immutable settings for one named cache block: its name, a size cap in bytes, and compress,
 * encrypt and removable flags. BlockCache uses the name as the block's folder name and map key.
 * The three flags have no getters and show only in toString.
 */
package anetwork.network.cache;

/**
 * Settings of one named cache block.
 */
public class CacheBlockConfig {
    private final String blockName;
    private final long blockSize;
    private final boolean compress;
    private final boolean encrypt;
    private final boolean removable;

    /**
     * @param blockSize most bytes the block keeps
     */
    public CacheBlockConfig(String blockName, long blockSize, boolean compress, boolean encrypt, boolean removable) {
        this.blockName = blockName;
        this.blockSize = blockSize;
        this.compress = compress;
        this.encrypt = encrypt;
        this.removable = removable;
    }

    public String getBlockName() {
        return blockName;
    }

    public long getBlockSize() {
        return blockSize;
    }

    @Override
    public String toString() {
        return "CacheBlockConfig[" + blockName + ", size=" + blockSize + ", compress=" + compress + ", encrypt="
                + encrypt + ", removable=" + removable + "]";
    }
}
