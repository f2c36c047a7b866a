package mtopsdk.mtop.common;

/**
 * The listener kinds beyond the finish callback.
 */
public interface MtopCallback {

    /**
     * Hears a cached answer before the gateway's.
     */
    interface MtopCacheListener extends MtopListener {
        void onCached(MtopContext mtopContext, Object context);
    }
}
