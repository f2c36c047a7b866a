package mtopsdk.mtop.cache.domain;

/**
 * One API-cache block as the config group lists it: its version and where its detail is.
 */
public class ApiCacheBlockConfig {
    public String blockName;
    /** Version; a higher one means the detail must be fetched again. */
    public long v;
    /** The detail's URL; "http://" is assumed when it has no scheme. */
    public String url;
    public ApiCacheBlockDo cacheBlock;
}
