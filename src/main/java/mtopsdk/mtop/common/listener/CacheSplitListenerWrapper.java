/*
 * Adapts any MtopListener to the cache-split callback, passing the response to the wrapped
 * listener when it implements CacheResponseSplitListener.
 */
package mtopsdk.mtop.common.listener;

import java.util.List;

import mtopsdk.mtop.cache.CacheResponseSplitListener;
import mtopsdk.mtop.cache.CacheSplit;
import mtopsdk.mtop.common.MtopListener;
import mtopsdk.mtop.domain.MtopResponse;

/**
 * A Wrapper for MtopListener
 */
public class CacheSplitListenerWrapper extends BaseListenerWrapper implements CacheResponseSplitListener  {
    public CacheSplitListenerWrapper(MtopListener wrapListener) {
        super(wrapListener);
    }
    
    @Override
    public List<CacheSplit> onSplit(MtopResponse response) {
        if(listener != null && listener instanceof CacheResponseSplitListener){
            return ((CacheResponseSplitListener)listener).onSplit(response);
        }  
        // Null means no split rule was supplied by the wrapped listener.
        return null;
    }

}
