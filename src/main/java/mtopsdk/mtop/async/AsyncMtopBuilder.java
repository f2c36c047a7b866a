/*
 * Adds optional Async4j polling to the request builder. When polling is enabled before
 * asyncRequest, the caller's listener is wrapped in an AsyncPollingCallback and the request
 * carries the m-async trade marker. Poll rounds then go through that callback until a final result
 * reaches the caller's listener.
 */
package mtopsdk.mtop.async;

import java.util.HashMap;
import java.util.Map;

import mtopsdk.mtop.builder.MtopBuilder;
import mtopsdk.mtop.common.MtopFinishCallback;
import mtopsdk.mtop.common.RequestHandle;
import mtopsdk.mtop.domain.IMTOPDataObject;
import mtopsdk.mtop.domain.MtopRequest;

/**
 * 用于MTOP异步化的MTOP请求Builder。
 */
public class AsyncMtopBuilder extends MtopBuilder {
	private boolean pollingEnabled;	// 是否启用轮询。
	
	private AsyncPollingCallback pollingCallback;

	public AsyncMtopBuilder(IMTOPDataObject requestContext, String ttid) {
		super(requestContext, ttid);
	}

	public AsyncMtopBuilder(MtopRequest request, String ttid) {
		super(request, ttid);
	}
	
	/* (non-Javadoc)
	 * @see mtopsdk.mtop.builder.MtopBuilder#asyncRequest()
	 */
	@Override
	public RequestHandle asyncRequest() {
		// 启用轮询时，通过请求头m-async:10告诉Async4j
		if (this.pollingEnabled) {
			// Must run before the request is sent so that the wrapper replaces listener in time.
			// The caller's listener has to be a MtopFinishCallback, or the cast inside fails.
			this.installPollingCallback();
			Map<String, String> headers = new HashMap<String, String>();
			headers.put(AsyncPollingCallback.ASYNC4J_HEADER_KEY, AsyncPollingCallback.ASYNC4J_REQUEST_TRADE);
			super.headers(headers);
		}
		return super.asyncRequest();
	}
	
	/**
	 * 取消请求。
	 */
	public void cancelRequest() {
		// Only stops polling. It does nothing when polling was not enabled or asyncRequest has not
		// yet installed a callback.
		if (this.pollingCallback != null) {
			this.pollingCallback.cancelPolling();
		}
	}
	
	public void enablePolling(boolean enabled) {
		this.pollingEnabled = enabled;
	}
	
	/**
	 * 安装轮询回调
	 */
	private void installPollingCallback() {
		this.pollingCallback = new AsyncPollingCallback();
		this.pollingCallback.setOriginalRequest(this.request);
		this.pollingCallback.setTtid(mtopProp.ttid);
		this.pollingCallback.setCallback((MtopFinishCallback) this.listener);
		this.listener = this.pollingCallback;
	}
}
