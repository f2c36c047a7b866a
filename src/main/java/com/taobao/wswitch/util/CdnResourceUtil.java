/*
 * Downloads a CDN text resource synchronously. syncCdnResource turns a value beginning with "/"
 * into a full URL on the production or daily CDN host, chosen by ConfigContainer.mIsPrd, and
 * passes any other value through unchanged. fetchCdnContent then sends a blocking request through
 * the network library and decodes the body. Null means failure (blank input, no response, a
 * non-200 status or an exception), while an empty string means an empty or over-long body.
 */
package com.taobao.wswitch.util;

import anetwork.channel.Network;
import anetwork.channel.Request;
import anetwork.channel.Response;
import anetwork.channel.entity.RequestImpl;
import anetwork.channel.http.HttpNetwork;

import com.taobao.wswitch.container.ConfigContainer;

import java.net.URI;
import java.util.Random;

import mtopsdk.common.util.StringUtils;

public class CdnResourceUtil {

    /**
     * 同步cdn资源
     */
    public static String syncCdnResource(String uri, String pageName) {
        String configJson = null;
        String url ;
        ConfigLogger.Logd("ConfigContainer", "[CdnResourceUtil] syncCdnResource start ");
        // A blank uri returns null without touching the network.
        if (StringUtils.isBlank(uri)) {
            return configJson;
        }
        ConfigLogger.Loge("ConfigContainer", "[CdnResourceUtil] syncCdnResource url:" + uri);
        if (uri.startsWith("/")) {
            if (ConfigContainer.getInstance().mIsPrd) {
                url = "http://gw.cdn.example/tfscom" + uri;
            } else {
                // Chooses one of four daily hosts at random: abs(nextInt()) % 4 + 1 is in 1..4.
                // For example, nextInt() = -7 gives 7 % 4 + 1 = 4.
                url = String.format("http://img%d.daily.cdn.example/tfscom",
                        Integer.valueOf(Math.abs(new Random().nextInt()) % 4 + 1)) + uri;
            }
        } else {
            url = uri;
        }
        return fetchCdnContent(url, pageName);
    }

    /**
     * 获取cdn内容，内容超过20480字符时返回空串
     */
    private static String fetchCdnContent(String url, String pageName) {
        ConfigLogger.Logd("ConfigContainer", "[CdnResourceUtil] syncCDN start ");
        if (StringUtils.isBlank(url)) {
            return null;
        }
        ConfigLogger.Loge("ConfigContainer", "[CdnResourceUtil] syncCDN url:" + url);
        String respStr = null;
        try {
            Network network = new HttpNetwork(ConfigContainer.getInstance().mGlobalContext);
            Request request = new RequestImpl();
            URI uri = URI.create(url);
            request.setUri(uri);
            // syncSend blocks the calling thread until the response arrives; XcommandSyncTask
            // calls this from doInBackground.
            Response response = network.syncSend(request, null);
            if (response == null) {
                ConfigLogger.Loge("ConfigContainer", "get content by http error,result is null!url:"
                        + url);
                UsageTracker.log("Page_ConfigCenter", 30001, pageName, null, null, "url=" + url);
                return null;
            }
            int statusCode = response.getStatusCode();
            if (statusCode == 200) {
                if (response.getBytedata() != null) {
                    // The body is decoded as GBK; a 200 response with no bytes becomes an empty
                    // string.
                    respStr = new String(response.getBytedata(), "GBK");
                } else {
                    respStr = "";
                }
                // A body longer than 20480 characters becomes an empty string rather than null, so
                // callers treat it as nothing to apply, not as a download failure. The 29005 usage
                // event is logged only for accepted bodies.
                if (respStr.length() > 20480) {
                    respStr = "";
                } else {
                    UsageTracker.log("Page_ConfigCenter", 29005, pageName, null, null, "url=" + url);
                }
            } else {
                // Any status other than 200 gives null, including redirects.
                respStr = null;
                String message = response.getStatusCode() + "::" + response.getDesc();
                ConfigLogger.Loge("ConfigContainer", "get content from cdn failed! url:" + url
                        + ",detail:" + message);
            }
        } catch (Exception ex) {
            respStr = null;
            ConfigLogger.Loge("ConfigContainer", "get content from cdn exception,url:" + url + ",detail:"
                    + ex.getMessage());
        }
        return respStr;
    }
}
