package mtopsdk.mtop.common.listener;

import mtopsdk.mtop.common.MtopFinishCallback;
import mtopsdk.mtop.common.MtopFinishEvent;
import mtopsdk.mtop.common.MtopListener;

/**
 * Wraps a caller's listener and hands the finish event on to it; subclasses add the cache events.
 */
public class BaseListenerWrapper extends MtopFinishCallback {
    protected MtopListener listener;
    /** Set once the wrapped listener has been given a cached answer. */
    protected boolean cached = false;

    public BaseListenerWrapper(MtopListener listener) {
        this.listener = listener;
    }

    @Override
    public void onFinished(MtopFinishEvent event, Object context) {
        if (listener instanceof MtopFinishCallback) {
            ((MtopFinishCallback) listener).onFinished(event, context);
        }
    }
}
