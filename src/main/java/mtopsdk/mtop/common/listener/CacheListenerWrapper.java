/*
 * Adapts any MtopListener to the cache callback: onCached forwards only when the wrapped listener
 * also implements MtopCacheListener.
 */
package mtopsdk.mtop.common.listener;

import mtopsdk.mtop.common.MtopCallback;
import mtopsdk.mtop.common.MtopContext;
import mtopsdk.mtop.common.MtopListener;

/**
 * A Wrapper for MtopListener
 */
public class CacheListenerWrapper extends BaseListenerWrapper implements MtopCallback.MtopCacheListener  {
    
    public CacheListenerWrapper(MtopListener wrapListener) {
        super(wrapListener);
    }

    @Override
    public void onCached(MtopContext mtopContext, Object cacheData) {             
        if(listener != null && listener instanceof MtopCallback.MtopCacheListener){
            ((MtopCallback.MtopCacheListener)listener).onCached(mtopContext, cacheData);
            // Set only after forwarding, so the inherited flag stays false when no cache listener
            // received the data.
            this.cached = true;                    
        }            
    }

}
