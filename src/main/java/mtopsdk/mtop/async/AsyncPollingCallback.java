/*
 * Runs the client side of an Async4j poll loop. Each finished response arrives in onFinished, and
 * the m-async response header decides whether the result goes straight to the caller's callback or
 * another poll is posted on the Handler after a delay. Each poll is a fresh request with the
 * original API name and version, carrying rtId and the current retry count, and it reports back to
 * this same object. So retryCount, rtId and the finished and cancelled flags span the whole loop.
 * The setters must be called before the first response arrives.
 */
package mtopsdk.mtop.async;

import android.os.Handler;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mtopsdk.mtop.builder.MtopBuilder;
import mtopsdk.mtop.builder.MtopBuilderFactory;
import mtopsdk.mtop.common.MtopFinishCallback;
import mtopsdk.mtop.common.MtopFinishEvent;
import mtopsdk.mtop.domain.MtopRequest;
import mtopsdk.mtop.domain.MtopResponse;

import org.json.JSONObject;

/**
 * 支持异步轮询的回调。
 */
public class AsyncPollingCallback extends MtopFinishCallback {
	/** Async4j请求响应头标识。 */
	public static final String ASYNC4J_HEADER_KEY = "m-async";
	/** Async4j交易标识。 */
	public static final String ASYNC4J_REQUEST_TRADE = "10";
	/** Async4j MTOP调用标识。 */
	public static final String ASYNC4J_REQUEST_MTOP = "11";
	/** Async4j轮询调用标识。 */
	public static final String ASYNC4J_REQUEST_POLL = "12";
	/** Async4j请求成功响应标识。 */
	public static final int ASYNC4J_RESPONSE_SUCCESS = 20;
	/** Async4j请求推送响应标识。 */
	public static final int ASYNC4J_RESPONSE_PUSH = 21;
	/** Async4j请求轮询响应标识。 */
	public static final int ASYNC4J_RESPONSE_POLL = 22;

	//--------------------------------------------------------------------------------------------
    private boolean cancelled = false;
    private boolean finished = false;
    private int retryCount = 0;
    private String rtId;
    private String ttid;
    private MtopRequest originalRequest;
    private MtopFinishCallback callback;
    /**
     * new Handler() binds to the Looper of the constructing thread. The object must therefore be
     * built on a thread with a Looper, and every poll request is sent from that thread.
     */
    private Handler handler = new Handler();
    private Runnable pollRunnable = new Runnable() {
        public void run() {
            sendPollRequest();
        }
    };

    public AsyncPollingCallback() {
	}
    
    @Override
    public void onFinished(MtopFinishEvent response, Object reqContext) {
        // After cancelPolling, late responses are dropped, including one from a poll already in
        // flight, and the caller is never notified.
        if (cancelled) {
            return;
        }
        if (response.getMtopResponse().isApiSuccess()) {
        	dispatchResponse(response, reqContext);
        } else {
        	handleFailure(response, reqContext);
        }
	}

    /**
     * 处理请求成功的场景。<br/>
     * 解析轮询结果，如果返回最终结果，则直接通知调用方，否则计划轮询。
     *
     *@param response MTOP请求响应。
     *@param reqContext 请求上下文。
     */
    private void dispatchResponse(MtopFinishEvent response, Object reqContext) {
    	MtopResponse mtopResp = response.getMtopResponse();
    	Map<String, List<String>> headers = mtopResp.getHeaderFields();
    	List<String> hv;
    	int ar = 0;
    	
    	if (headers != null && (hv = headers.get(ASYNC4J_HEADER_KEY)) != null && !hv.isEmpty()) {
    		// A missing header leaves ar at 0, which falls to the default branch.
    		ar = Integer.valueOf(hv.get(0));
    	}
    	
    	// Exceptions thrown while reading the poll data or scheduling fall to the catch below.
    	// They end the loop with the internal error response instead of leaving the caller
    	// waiting.
    	try {
			switch (ar) {
			case ASYNC4J_RESPONSE_POLL:
				// retryCount counts poll answers before the limit is checked. With the default
				// limit 5, answers one to five each schedule a poll, and the sixth ends in the
				// internal error.
				++retryCount;
				if (!scheduleNextPoll(mtopResp)) {
					// 不能发起新的请求。
					setInternalError(response);
					notifyCallback(response, reqContext);
				}
				break;
			case ASYNC4J_RESPONSE_SUCCESS:
				notifyCallback(response, reqContext);
				break;
			default: 
				// 标识缺失或无法识别时，按照返回结果处理，不再重试。
				notifyCallback(response, reqContext);
				break;
			}
		} catch (Throwable e) {
			// 异常情况下直接按照内部错误处理。
			setInternalError(response);
			notifyCallback(response, reqContext);
		}
    }
    
    /**
     * 处理失败场景。
     *
     *@param response MTOP请求响应。
     *@param reqContext 请求上下文。
     */
    private void handleFailure(MtopFinishEvent response, Object reqContext) {
    	notifyCallback(response, reqContext);
    }

    /**
     * 安排后续的轮询操作。
     *
     *@param mtopResp 请求的响应结果。
     *@return 成功安排则返回true，否则返回false。
     */
    private boolean scheduleNextPoll(MtopResponse mtopResp) throws UnsupportedEncodingException {
    	JSONObject data = mtopResp.getDataJsonObject();
    	// optString and optInt return an empty string and 0 for missing fields. The defaults below
    	// and the rtId check catch those values.
    	rtId = data.optString("rtId");
    	int maxRetry = data.optInt("tryTime");
    	// postDelayed takes this value as a delay in milliseconds.
    	long interval = data.optInt("tkStartTime");
    	
    	if (maxRetry <= 0) {
    		maxRetry = 5;	// 设定一个默认值
    	}
    	if (interval <= 0) {
    		interval = 2000;	// 设定一个默认值
    	}
    	
    	if (retryCount <= maxRetry && !rtId.isEmpty()) {
    		// 重试次数没有到达上限，并且参数完整。
    		handler.postDelayed(pollRunnable, interval);
    		return true;
    	}
    	
    	return false;
    }

    /**
     * 发起轮询请求。
     */
    private void sendPollRequest() {
    	// 构造新的请求对象。
    	MtopRequest newReq = new MtopRequest();
    	newReq.setApiName(originalRequest.getApiName());
    	newReq.setVersion(originalRequest.getVersion());
    	newReq.setNeedEcode(originalRequest.isNeedEcode());
    	newReq.setNeedSession(originalRequest.isNeedSession());
    	// count is sent as a string, e.g. {"rtId":"abc","count":"2"} for the second poll.
    	String data = String.format("{\"rtId\":\"%s\",\"count\":\"%s\"}", rtId, retryCount);
    	newReq.setData(data);
    	
    	// 构造MTOP请求Builder对象。
    	Map<String, String> headers = new HashMap<String, String>();
    	headers.put(ASYNC4J_HEADER_KEY, ASYNC4J_REQUEST_POLL);
    	MtopBuilder builder = MtopBuilderFactory.instance(null).build(newReq, ttid);
    	builder.headers(headers);
    	// Registering this object keeps the loop going, because the poll's response comes back to
    	// onFinished.
    	builder.addListener(this);
    	
    	// 发起请求。
    	builder.asyncRequest();
	}
    
    /**
     * 在轮询过程出现异步4J内部错误的时候，封装错误码和错误提示，并设置到响应报文中。
     *
     *@param resp
     */
    private void setInternalError(MtopFinishEvent resp) {
    	MtopResponse mtopResp = resp.getMtopResponse();
    	// The replacement response carries only API, version, error code and message. Headers and
    	// data of the original are dropped.
    	MtopResponse internalMtopResp = new MtopResponse();
    	internalMtopResp.setApi(mtopResp.getApi());
    	internalMtopResp.setV(mtopResp.getV());
    	internalMtopResp.setRetCode("ANDROID_SYS_ASYNC4J_INTERNAL_ERROR");
    	internalMtopResp.setRetMsg("交易异步化内部错误");
    	resp.setMtopResponse(internalMtopResp);
    }

    /**
     * 通知调用方结果。
     *
     *@param response 请求响应。
     *@param reqContext 请求上下文。
     */
    private void notifyCallback(MtopFinishEvent response, Object reqContext) {
    	// Set before the callback runs, so a cancelPolling during or after notification changes
    	// nothing.
    	finished = true;
		callback.onFinished(response, reqContext);
	}

    /**
     * 取消轮询操作。
     */
	public void cancelPolling() {
	    // Once the caller has been notified, cancelling is a no-op.
	    if (finished) {
	        return;
	    }
	    
	    cancelled = true;
	    // Removes only a poll still waiting on the Handler. A request already sent keeps running,
	    // but its answer is ignored through cancelled.
	    handler.removeCallbacks(pollRunnable);
    }
	
	/**
     * 设置原始请求对象（即调用方最初构建的请求对象）。
     *
     *@param request
     */
    public void setOriginalRequest(MtopRequest request) {
        this.originalRequest = request;
    }
	
	/**
	 * 设置ttid。
	 *
	 *@param ttid
	 */
	public void setTtid(String ttid) {
        this.ttid = ttid;
    }

	/**
	 * 设置调用方的回调对象。
	 *
	 *@param callback
	 */
	public void setCallback(MtopFinishCallback callback) {
		this.callback = callback;
	}
}
