/*
 * Base class for turning an mtop request builder into a network Request; subclasses implement
 * convert and use the helpers here. Parameter maps become Param lists, which are then encoded
 * either as a URL query string or as a POST body in the same form, and header maps become Header
 * lists. Other helpers merge "mtopsdk."-prefixed SDK properties into the parameters, pick a gzip
 * threshold, tag or rewrite requests for a user unit from global config, and attach an SSL
 * callback. Several helpers return null rather than throwing on empty or bad input, so callers
 * must check results.
 */
package mtopsdk.mtop.transform.convert;

import anetwork.channel.Param;
import anetwork.channel.Request;

import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import mtopsdk.common.util.StringUtils;
import mtopsdk.common.util.TBSdkLog;
import mtopsdk.mtop.MtopBuilder;
import mtopsdk.mtop.config.ApiConfigRegistry;
import mtopsdk.mtop.config.MtopConfig;
import mtopsdk.mtop.config.MtopSdkProperties;
import mtopsdk.mtop.body.KeyValueParam;
import mtopsdk.mtop.body.ssl.SslCallbackManager;
import mtopsdk.mtop.cache.CacheResponseSplitListener;
import mtopsdk.mtop.common.MtopCallback;
import mtopsdk.mtop.common.MtopListener;
import mtopsdk.mtop.common.MtopNetworkProp;
import mtopsdk.mtop.domain.ProtocolEnum;
import mtopsdk.mtop.protocol.MtopSdkProperty;
import mtopsdk.mtop.protocol.ParamReader;
import mtopsdk.mtop.unit.ApiUnit;
import mtopsdk.mtop.unit.ApiUnitEntry;
import mtopsdk.mtop.unit.UserUnit;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

/**
 * RequestConverter
 */
public abstract class RequestConverter {

    /**
     * 将参数Map转换为List结构
     * 
     * @param headers
     */
    public List<Header> createRequestHeaders(Map<String, String> headers) {
        // Returns null, not an empty list, for a null or empty map; entries with blank keys are
        // skipped, so the list can still end up empty.
        List<Header> requestHeaders = null;
        if (headers != null && headers.size() >= 1) {
            requestHeaders = new ArrayList<Header>();
            for (Entry<String, String> entry : headers.entrySet()) {
                if (entry != null) {
                    // ignore empty key
                    if (!StringUtils.isNotBlank(entry.getKey())) {
                        continue;
                    }
                    Header header = new BasicHeader(entry.getKey(), entry.getValue());
                    requestHeaders.add(header);
                }
            }
        }
        return requestHeaders;
    }

    /**
     * 将参数Map转换为List结构
     * 
     * @param params
     */
    public static List<Param> createRequestParams(Map<String, ParamReader> params) {
        // Returns null for a null or empty map; only the values are read, so each parameter is
        // named by the key its ParamReader reports, not by the map key.
        List<Param> requestParams = null;
        if (params != null && params.size() >= 1) {
            requestParams = new ArrayList<Param>();
            for (ParamReader entry : params.values()) {
                Param param = new KeyValueParam(entry.getKey(), entry.getValue());
                requestParams.add(param);
            }
        }
        return requestParams;
    }

    /**
     * 根据请求参数List，拼装URL参数串. 如果charset为空，默认采用的charset为utf-8
     * 
     * @param params
     * @param charset
     */
    public static String createParamQueryStr(List<Param> params, String charset) {
        String queryStr = null;
        if (params != null) {
            if (StringUtils.isBlank(charset)) {
                charset = "utf-8";
            }
            StringBuilder queryStrSB = new StringBuilder();
            Iterator<Param> iter = params.iterator();
            while (iter.hasNext()) {
                Param param = iter.next();
                try {
                    String paramKey = URLEncoder.encode(param.getKey(), charset);
                    // Concatenating with the empty string turns a null value into the text "null"
                    // instead of failing.
                    String paramVal = URLEncoder.encode("" + param.getValue(), charset);
                    // URLEncoder form-encodes both sides, e.g. key "q" with value "a b" becomes
                    // "q=a+b".
                    queryStrSB.append(paramKey).append("=").append(paramVal);
                    if (iter.hasNext())
                        queryStrSB.append("&");
                } catch (Throwable e) {
                    // An encoding failure drops only that parameter and is logged; the loop goes
                    // on with the rest.
                    TBSdkLog.e("mtopsdk.NetworkConverter", "getQueryStr error ---" + e.toString());
                }
            }
            // An empty list gives an empty string, while a null list gives null.
            queryStr = queryStrSB.toString();
        }
        return queryStr;
    }

    /**
     * 获取post请求body数据
     * 
     * @param params
     * @param charset
     */
    public byte[] createParamPostData(List<Param> params, String charset) {
        byte[] postData = null;
        if (params != null) {
            if (StringUtils.isBlank(charset)) {
                charset = "utf-8";
            }
            // The body is the same form-encoded text as a query string, e.g. "a=1&b=2", turned
            // into bytes with the given charset.
            String paramStr = createParamQueryStr(params, charset);
            if (paramStr != null) {
                try {
                    postData = paramStr.getBytes(charset);
                } catch (Exception e) {
                    // An unsupported charset is logged and leaves the result null.
                    TBSdkLog.e("mtopsdk.NetworkConverter", "getPostData error");
                }
            }
        }
        return postData;
    }

    /**
     * 将mtopsdk配置信息merge到请求参数中
     * 
     * @param requestParams
     *            req parameters
     */
    public void appendMtopSdkProperty(Map<String, ParamReader> requestParams) {
        // Runs only when the global property switch is on and a map is given.
        if (ApiConfigRegistry.getInstance().isMtopsdkPropertySwitchOpen() && requestParams != null) {
            for (Entry<String, String> entry : MtopSdkProperties.getMtopSdkProperties().entrySet()) {
                try {
                    String key = entry.getKey();
                    if (StringUtils.isNotBlank(key) && key.startsWith("mtopsdk.")) {
                        // The "mtopsdk." prefix is removed before wrapping, e.g. "mtopsdk.foo" is
                        // built as "foo"; putting it replaces any request parameter stored under
                        // the same key.
                        MtopSdkProperty mtopSdkProperty =
                                new MtopSdkProperty(key.substring("mtopsdk.".length()), entry.getValue());
                        requestParams.put(mtopSdkProperty.getKey(), mtopSdkProperty);
                    }
                } catch (Exception e) {
                    // A failure on one property is logged and does not stop the others.
                    TBSdkLog.e("mtopsdk.NetworkConverter", "get mtopsdk properties error,key=" + entry.getKey()
                            + ",value=" + entry.getValue());
                }
            }
        }
    }

    /**
     * 根据请求URL和参数List，初始化请求URL.
     * 
     * @param baseUrl
     * @param params
     * 注意：参数编码为utf-8
     */
    public static URL initUrl(String baseUrl, List<Param> params) {
        URL url = null;
        if (StringUtils.isBlank(baseUrl)) {
            // A blank base URL is logged and yields null.
            TBSdkLog.e("mtopsdk.NetworkConverter", "[initUrl]  baseUrl is blank,initUrl error");
        } else {
            try {
                StringBuilder sb = new StringBuilder(baseUrl);
                if (params != null) {
                    // Parameters are always encoded as utf-8 here, whatever charset the request
                    // body uses.
                    String queryStr = createParamQueryStr(params, "utf-8");
                    if (StringUtils.isNotBlank(queryStr)) {
                        // url中已含?时不再拼接参数
                        if (baseUrl.indexOf("?") == -1) {
                            sb.append("?").append(queryStr);
                        }
                    }
                }
                url = new URL(sb.toString());
            } catch (Exception e) {
                // A malformed URL is logged and null is returned, so callers must check for null.
                url = null;
                TBSdkLog.e("mtopsdk.NetworkConverter", "initUrl new URL error", e);
            }
        }
        return url;
    }

    /**
     * 根据Mtop请求参数构造请求对象
     * 
     * @param mtopBuilder
     * @param headers
     */
    public abstract Request convert(MtopBuilder mtopBuilder, Map<String, ParamReader> headers);

    /**
     * 判断是否能使用缓存
     * 
     * @param mtopBuilder
     */
    protected boolean isCacheRequest(MtopBuilder mtopBuilder) {
        MtopNetworkProp property = mtopBuilder.getProperty();
        MtopListener listener = mtopBuilder.getCallback();
        // Caching applies when the callback is a cache listener or a cache-split listener, or when
        // the network property sets useCache, whichever listener is used.
        return listener != null && (listener instanceof MtopCallback.MtopCacheListener || listener instanceof CacheResponseSplitListener) || (property != null && property.useCache);
    }

    /**
     * 获取Gzip阈值
     */
    protected int getGzipThreshold() {
        int gzipThreshold = ApiConfigRegistry.getInstance().getGlobalGzipThresholdSwitch();
        // A non-positive configured value falls back to 1024, so the result is always positive;
        // e.g. 0 gives 1024 and 2048 stays 2048.
        return gzipThreshold <= 0 ? 1024 : gzipThreshold;
    }

    /**
     * 将Unit标注到header中
     * 
     * @param headers
     */
    protected void appendUnitHeader(Map<String, String> headers) {
        if (headers != null) {
            UserUnit userUnit = MtopConfig.getInstance().getGlobalUserUnit();
            // The header is added only for users whose unit type matches UNIT ignoring case, and
            // only when the global API unit has a non-blank version.
            if (userUnit != null && UserUnit.UnitType.UNIT.getUnitType().equalsIgnoreCase(userUnit.unitType.getUnitType())) {
                ApiUnit apiUnit = MtopConfig.getInstance().getGlobalApiUnit();
                if (apiUnit != null && StringUtils.isNotBlank(apiUnit.version)) {
                    headers.put("x-m-unitapi-v", apiUnit.version);
                }
            }
        }
    }

    /**
     * 将url地址替换为Unit化后的地址
     * 
     * @param url
     * @param api
     * @param v
     */
    protected static URL replaceUrlWithUnit(URL url, String api, String v) {
        // 判断开关
        if (ApiConfigRegistry.getInstance().isGlobalUnitSwitchOpen()) {
            // With the switch off, or with a missing URL, api or version, the URL comes back
            // unchanged.
            if (url == null || StringUtils.isBlank(api) || StringUtils.isBlank(v)) {
                return url;
            }
            UserUnit userUnit = MtopConfig.getInstance().getGlobalUserUnit();
            // 业务单元不存在
            if (userUnit == null || !UserUnit.UnitType.UNIT.getUnitType().equalsIgnoreCase(userUnit.unitType.getUnitType()) || StringUtils.isBlank(userUnit.unitPrefix)) {
                return url;
            }
            ApiUnit apiUnit = MtopConfig.getInstance().getGlobalApiUnit();
            // 业务单元内的API列表为空
            if (apiUnit == null || apiUnit.apilist == null) {
                return url;
            }
            Set<ApiUnitEntry> apiUnitEntryList = apiUnit.apilist;
            // Membership is checked with a fresh entry built from api and version, so it relies on
            // how ApiUnitEntry defines equality.
            ApiUnitEntry apiUnitEntry = new ApiUnitEntry(api, v);
            // 该API不在业务单元内
            if (!apiUnitEntryList.contains(apiUnitEntry)) {
                return url;
            }
            try {
                // The unit prefix is added as a subdomain, e.g. prefix "u1" with host "a.b" gives
                // "u1.a.b"; protocol, port and the path with its query are kept.
                StringBuilder hostSB = new StringBuilder(userUnit.unitPrefix);
                hostSB.append(".").append(url.getHost());
                url = new URL(url.getProtocol(), hostSB.toString(), url.getPort(), url.getFile());
            } catch (Exception e) {
                // The original URL is returned on failure, since url is only reassigned when the
                // new URL is built.
                TBSdkLog.e("mtopsdk.NetworkConverter", "[replaceApiUnitUri]replace original uri to unit uri errir ---" + e.toString());
            }
        }
        return url;
    }

    /**
     * config request to ssl handshake
     * 
     * @param request
     * @param mtopBuilder
     */
    protected static void configureSsl(Request request, MtopBuilder mtopBuilder) {
        String key = mtopBuilder.getMtopRequest().getKey();
        // Needs a builder with a non-null request and property; the callback is attached when the
        // protocol is HTTPSECURE or config asks for SSL over SPDY for this API key, and otherwise
        // the request is left as is.
        if ((ProtocolEnum.HTTPSECURE == mtopBuilder.getProperty().getProtocol()) || ApiConfigRegistry.getInstance().isSpdyUseSsl(key)) {
            request.setSslCallback(SslCallbackManager.instance().getSslCallback(
                    MtopConfig.getInstance().getGlobalContext()));
            TBSdkLog.d("mtopsdk.NetworkConverter", "[NetworkConverter] setSslCallback - " + key);
        }
    }
}
