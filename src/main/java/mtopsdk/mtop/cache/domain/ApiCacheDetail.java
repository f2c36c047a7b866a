package mtopsdk.mtop.cache.domain;

import java.util.Map;

/**
 * A cache block's detail: the block's settings and the APIs it holds, keyed by API name and
 * version.
 */
public class ApiCacheDetail {
    public ApiCacheBlockDo cacheBlock;
    public Map<String, ApiCacheDo> apiInfo;
}
