package mtopsdk.mtop;

import anetwork.channel.Request;
import anetwork.channel.Response;
import anetwork.channel.aidl.NetworkResponse;
import anetwork.channel.http.HttpNetwork;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import mtopsdk.common.util.StringUtils;
import mtopsdk.common.util.TBSdkLog;
import mtopsdk.mtop.common.MtopFinishCallback;
import mtopsdk.mtop.common.MtopFinishEvent;
import mtopsdk.mtop.common.MtopListener;
import mtopsdk.mtop.common.MtopNetworkProp;
import mtopsdk.mtop.common.RequestHandle;
import mtopsdk.mtop.config.MtopConfig;
import mtopsdk.mtop.domain.MtopRequest;
import mtopsdk.mtop.domain.MtopResponse;
import mtopsdk.mtop.offline.OfflineChecker;
import mtopsdk.mtop.offline.OfflineRequestManager;
import mtopsdk.mtop.protocol.MtopSdkProperty;
import mtopsdk.mtop.protocol.ParamReader;
import mtopsdk.mtop.transform.convert.NetworkConverter;
import mtopsdk.mtop.util.MtopThreadPools;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sends one call to the mtop gateway and reads its answer. The gateway takes API name and version
 * in the path (http://gateway.example/gw/&lt;api&gt;/&lt;version&gt;/) and the parameters data (the
 * request's JSON), appKey, t (seconds), ttid and, for calls that need a session, sid. It replies
 * with a JSON object {"api","v","ret":["CODE::message"],"data"}.
 */
public class MtopBuilder {
    private static final String TAG = "mtopsdk.MtopBuilder";
    /** The gateway's host (stubs/hosts points it at the stand-in). */
    public static final String GATEWAY_HOST = "gateway.example";

    public MtopRequest mtopRequest;
    public MtopNetworkProp property;
    private Object context;
    private MtopListener callback;
    private String fullBaseUrl;

    /**
     * @param property null for the defaults (GET over http)
     * @param context handed back to the callback
     * @param callback hears the end of asyncApiCall (a MtopFinishCallback)
     */
    public MtopBuilder(MtopRequest request, MtopNetworkProp property, Object context, MtopListener callback) {
        this.mtopRequest = request;
        this.property = property != null ? property : new MtopNetworkProp();
        this.context = context;
        this.callback = callback;
    }

    public MtopRequest getMtopRequest() {
        return mtopRequest;
    }

    public MtopNetworkProp getProperty() {
        return property;
    }

    public MtopListener getCallback() {
        return callback;
    }

    public void setCallback(MtopListener callback) {
        this.callback = callback;
    }

    public void setContext(Object context) {
        this.context = context;
    }

    /**
     * The URL the call goes to, without parameters; built from the API's name and version unless
     * one was set.
     */
    public String getFullBaseUrl() {
        if (fullBaseUrl == null && mtopRequest != null) {
            fullBaseUrl = property.getProtocol().getProtocol() + GATEWAY_HOST + "/gw/" + mtopRequest.getApiName() + "/"
                    + mtopRequest.getVersion() + "/";
        }
        return fullBaseUrl;
    }

    public void setFullBaseUrl(String fullBaseUrl) {
        this.fullBaseUrl = fullBaseUrl;
    }

    /**
     * Sends the call on this thread and waits for the answer; never null.
     */
    public MtopResponse syncApiCall() {
        MtopResponse response = new MtopResponse();
        if (mtopRequest == null || StringUtils.isBlank(mtopRequest.getApiName()) || StringUtils.isBlank(mtopRequest.getVersion())) {
            response.setRetCode(MtopResponse.ILLEGAL_REQUEST);
            response.setRetMsg("no api name or version");
            return response;
        }
        response.setApi(mtopRequest.getApiName());
        response.setV(mtopRequest.getVersion());
        Request request = new NetworkConverter().convert(this, protocolParams());
        if (request == null) {
            response.setRetCode(MtopResponse.ILLEGAL_REQUEST);
            response.setRetMsg("bad url " + getFullBaseUrl());
            return response;
        }
        Response networkResponse = new HttpNetwork(MtopConfig.getInstance().getGlobalContext()).syncSend(request, context);
        readResponse(networkResponse, response);
        TBSdkLog.d(TAG, "[syncApiCall] " + response);
        return response;
    }

    /**
     * Sends the call on the sdk's worker threads; the callback, if it is a MtopFinishCallback,
     * hears the answer there. A call to an API whose cache config allows offline operation, made
     * while there is no network, is queued instead (OfflineRequestManager sends it once the network
     * is back; its callback is not kept) and null is returned.
     */
    public RequestHandle asyncApiCall() {
        if (MtopConfig.getInstance().getGlobalContext() != null && OfflineChecker.isNeedOffline(this)
                && OfflineRequestManager.getInstance().addOfflineRequest(this)) {
            TBSdkLog.i(TAG, "[asyncApiCall] queued offline: " + mtopRequest);
            return null;
        }
        return new RequestHandle(MtopThreadPools.getDefaulThreadPoolExecutor().submit(new Runnable() {
            @Override
            public void run() {
                MtopResponse response = syncApiCall();
                if (callback instanceof MtopFinishCallback) {
                    try {
                        ((MtopFinishCallback) callback).onFinished(new MtopFinishEvent(response), context);
                    } catch (Throwable t) {
                        TBSdkLog.e(TAG, "[asyncApiCall] callback failed", t);
                    }
                }
            }
        }));
    }

    private Map<String, ParamReader> protocolParams() {
        MtopConfig config = MtopConfig.getInstance();
        Map<String, ParamReader> params = new LinkedHashMap<String, ParamReader>();
        put(params, "data", mtopRequest.getData());
        put(params, "appKey", config.getGlobalAppKey());
        put(params, "t", String.valueOf(System.currentTimeMillis() / 1000));
        put(params, "ttid", property.ttid);
        if (mtopRequest.isNeedSession()) {
            put(params, "sid", config.getGlobalSid());
        }
        return params;
    }

    private static void put(Map<String, ParamReader> params, String key, String value) {
        if (value != null) {
            params.put(key, new MtopSdkProperty(key, value));
        }
    }

    /**
     * No status (anetwork's negative codes), or a failed status without a JSON body, is a network
     * error.
     */
    private static void readResponse(Response networkResponse, MtopResponse response) {
        int status = networkResponse == null ? -1 : networkResponse.getStatusCode();
        response.setResponseCode(status);
        if (networkResponse instanceof NetworkResponse) {
            response.setHeaderFields(lowerCaseKeys(((NetworkResponse) networkResponse).getConnHeadFields()));
        }
        byte[] body = networkResponse == null ? null : networkResponse.getBytedata();
        response.setBytedata(body);
        try {
            JSONObject json = new JSONObject(new String(body, "UTF-8"));
            response.setApi(json.optString("api", response.getApi()));
            response.setV(json.optString("v", response.getV()));
            JSONArray ret = json.optJSONArray("ret");
            String first = ret == null ? "" : ret.optString(0, "");
            int sep = first.indexOf("::");
            response.setRetCode(sep < 0 ? first : first.substring(0, sep));
            response.setRetMsg(sep < 0 ? null : first.substring(sep + 2));
            response.setDataJsonObject(json.optJSONObject("data"));
        } catch (Exception e) {
            boolean answered = status == 200;
            response.setRetCode(answered ? MtopResponse.PARSE_ERROR : MtopResponse.NETWORK_ERROR);
            response.setRetMsg(answered ? "bad reply" : (networkResponse == null ? "no response" : networkResponse.getDesc()));
        }
    }

    private static Map<String, List<String>> lowerCaseKeys(Map<String, List<String>> headers) {
        Map<String, List<String>> result = new HashMap<String, List<String>>();
        if (headers != null) {
            for (Map.Entry<String, List<String>> e : headers.entrySet()) {
                if (e.getKey() != null) {
                    result.put(e.getKey().toLowerCase(Locale.US), e.getValue());
                }
            }
        }
        return result;
    }
}
