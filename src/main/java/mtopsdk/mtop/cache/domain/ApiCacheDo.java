package mtopsdk.mtop.cache.domain;

/**
 * Cache settings of one API: its block, and whether calls made while offline are queued and sent
 * later.
 */
public class ApiCacheDo {
    public String blockName;
    public boolean offlineOp;
}
