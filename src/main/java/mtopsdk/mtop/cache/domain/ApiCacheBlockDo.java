package mtopsdk.mtop.cache.domain;

/**
 * Settings of a cache block: name, size in bytes, and whether it is compressed, encrypted and may
 * be cleared.
 */
public class ApiCacheBlockDo {
    public String blockName;
    public long blockSize;
    public boolean isCompress;
    public boolean isEncrypt;
    public boolean isRemovable;
}
