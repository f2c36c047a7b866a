package mtopsdk.mtop.cache;

/**
 * One part of an answer that a CacheResponseSplitListener cut out to be cached on its own.
 */
public class CacheSplit {
}
