/*
 * Gathers a call's request, ttid, headers and listener in chained steps, then asyncRequest hands
 * them to the gateway-level MtopBuilder, which sends the call on worker threads.
 */
package mtopsdk.mtop.builder;

import java.util.Map;

import mtopsdk.mtop.common.MtopListener;
import mtopsdk.mtop.common.MtopNetworkProp;
import mtopsdk.mtop.common.RequestHandle;
import mtopsdk.mtop.domain.IMTOPDataObject;
import mtopsdk.mtop.domain.MtopRequest;
import mtopsdk.mtop.util.MtopConvert;

/**
 * Collects a call step by step (headers, listener) and sends it through mtopsdk.mtop.MtopBuilder.
 */
public class MtopBuilder {
    protected MtopRequest request;
    protected MtopNetworkProp mtopProp = new MtopNetworkProp();
    protected MtopListener listener;

    public MtopBuilder(IMTOPDataObject requestContext, String ttid) {
        this(MtopConvert.inputDoToMtopRequest(requestContext), ttid);
    }

    public MtopBuilder(MtopRequest request, String ttid) {
        this.request = request;
        this.mtopProp.ttid = ttid;
    }

    /**
     * Adds request headers.
     */
    public MtopBuilder headers(Map<String, String> headers) {
        mtopProp.addHeaders(headers);
        return this;
    }

    /**
     * The listener that hears the answer (a MtopFinishCallback).
     */
    public MtopBuilder addListener(MtopListener listener) {
        // A later call replaces the listener; only one is kept.
        this.listener = listener;
        return this;
    }

    public RequestHandle asyncRequest() {
        // No callback context is passed, so onFinished receives null as its context; the result is
        // null when the call is queued for offline sending instead.
        return new mtopsdk.mtop.MtopBuilder(request, mtopProp, null, listener).asyncApiCall();
    }
}
