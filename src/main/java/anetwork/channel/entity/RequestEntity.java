package anetwork.channel.entity;

import android.os.Build;

import anetwork.channel.IBodyHandler;
import anetwork.channel.aidl.ParcelablePersistentRetryHandler;
import anetwork.channel.aidl.ParcelableRequest;
import anetwork.channel.anet.AsyncResult;
import anetwork.channel.dns.DnsManager;
import anetwork.channel.ssl.constant.SslMode;
import anetwork.channel.statist.StatisticData;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import mtopsdk.common.util.TBSdkLog;

import org.apache.http.Header;
import org.apache.http.HttpVersion;
import org.apache.http.ProtocolVersion;

/**
 * One request while it is being sent: its url, the address HttpDns gives for the host, and the
 * retry and redirect counts. The protocol decides which of the host's ports the address url uses:
 * the HTTP port for HTTP, the SPDY port for anything else.
 */
public class RequestEntity {
    public static final ProtocolVersion PROTOCOL_HTTP_1_1 = HttpVersion.HTTP_1_1;
    private static final int MAX_REDIRECT_TIMES = 10;

    private ParcelableRequest request;
    private final ProtocolVersion protocolVersion;
    private URL origUrl;
    private URL ipUrl;
    private String hostIp;
    private boolean ipRequest;
    private int retryTimes = 0;
    private int redirectTimes = 0;
    private byte[] body;
    private StatisticData statisticData;

    public RequestEntity(ParcelableRequest request, ProtocolVersion protocolVersion) {
        this.request = request;
        this.protocolVersion = protocolVersion;
        updateRequest(request.url);
    }

    public ParcelableRequest getRequest() {
        return request;
    }

    /**
     * Takes the settings of a newer request for the same link; the url stays.
     */
    public void setRequest(ParcelableRequest request) {
        this.request = request;
        this.body = null;
    }

    public ProtocolVersion getProtocolVersion() {
        return protocolVersion;
    }

    /**
     * Moves the request to url (after a redirect, or to retry elsewhere) and looks the new host
     * up.
     */
    public void updateRequest(URL url) {
        setOrigUrl(url);
    }

    public void setOrigUrl(URL url) {
        this.origUrl = url;
        this.ipUrl = null;
        this.hostIp = null;
        this.ipRequest = false;
        String host = getHost();
        if (url == null || host.length() == 0) {
            return;
        }
        if (DnsManager.isDomainHack(host)) {
            ipUrl = DnsManager.getHackUrl(url, host);
            hostIp = ipUrl == null ? null : ipUrl.getHost();
            return;
        }
        DnsManager.DnsInfo info = DnsManager.getDnsInfo(host);
        if (info != null) {
            boolean https = "https".equalsIgnoreCase(url.getProtocol());
            int port;
            if ("HTTP".equalsIgnoreCase(protocolVersion.getProtocol())) {
                port = url.getPort() > 0 ? url.getPort() : (https ? info.httpSslPort : info.httpPort);
            } else {
                port = https ? info.spdySslPort : info.spdyPort;
            }
            if (port > 0) {
                try {
                    ipUrl = new URL(url.getProtocol(), info.ip, port, url.getFile());
                    hostIp = info.ip;
                    ipRequest = true;
                } catch (MalformedURLException e) {
                    TBSdkLog.w("ANet.RequestEntity", "ip url error", e);
                }
            }
        }
    }

    public URL getOrigUrl() {
        return origUrl;
    }

    /**
     * The url with the host's address in place of its name, or null when there is none.
     */
    public URL getIpUrl() {
        return ipUrl;
    }

    /**
     * The host's name, "" without a url.
     */
    public String getHost() {
        return origUrl == null || origUrl.getHost() == null ? "" : origUrl.getHost();
    }

    /**
     * The host's address from HttpDns, or null.
     */
    public String getHostIp() {
        return hostIp;
    }

    /**
     * The port the request goes to.
     */
    public int getIntPort() {
        URL url = ipUrl != null ? ipUrl : origUrl;
        if (url == null) {
            return -1;
        }
        return url.getPort() > 0 ? url.getPort() : url.getDefaultPort();
    }

    public String getPort() {
        return String.valueOf(getIntPort());
    }

    public boolean isIpRequest() {
        return ipRequest;
    }

    public void setIpRequest(boolean ipRequest) {
        this.ipRequest = ipRequest;
    }

    public boolean isAllowRetry() {
        return retryTimes < request.retryTime;
    }

    public int getCurrentRetryTimes() {
        return retryTimes;
    }

    public void increaseRetryTime() {
        retryTimes++;
    }

    public void resetRetryTime() {
        retryTimes = 0;
    }

    public boolean isNeedRedirect() {
        return redirectTimes < MAX_REDIRECT_TIMES;
    }

    public int getCurrentRedirectTimes() {
        return redirectTimes;
    }

    public void increaseRedirectTime() {
        redirectTimes++;
    }

    public boolean getFollowRedirects() {
        return request.followRedirects;
    }

    /**
     * Keeps the statistics of the attempts so far for the next one.
     */
    public void writeBackStaticsState(StatisticData data) {
        this.statisticData = data;
    }

    public StatisticData getStatisticData() {
        return statisticData;
    }

    /**
     * SSL_0_RTT for an https request that has an ssl callback, otherwise NONE.
     */
    public int getSslMode() {
        boolean https = origUrl != null && "https".equalsIgnoreCase(origUrl.getProtocol());
        return (https && request.sslCallback != null ? SslMode.SSL_0_RTT : SslMode.NONE).intValue();
    }

    /**
     * What the SPDY session needs for its SSL handshake: the ssl callback in 0-RTT mode, else
     * null.
     */
    public Object getSslContext(AsyncResult callback) {
        return getSslMode() == SslMode.SSL_0_RTT.intValue() ? request.sslCallback : null;
    }

    public String getMethod() {
        return request.method;
    }

    public int getReadTimeout() {
        return request.readTimeout;
    }

    public int getConnectTimeout() {
        return request.connectTimeout;
    }

    public List<Header> getHeaders() {
        return request.headers;
    }

    public String getUserAgent() {
        String agent = System.getProperty("http.agent");
        return agent != null && agent.length() > 0 ? agent : "Android/" + Build.VERSION.RELEASE + " (" + Build.MODEL + ")";
    }

    public String getTbUa() {
        return getUserAgent();
    }

    public String getAcceptencoding() {
        return "gzip";
    }

    /**
     * The whole body, read once from the body handler; null without one.
     */
    public synchronized byte[] getRequestBody() {
        IBodyHandler handler = request.bodyHandler;
        if (body == null && handler != null) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[2048];
            while (!handler.isCompleted()) {
                int n = handler.read(buf);
                if (n > 0) {
                    out.write(buf, 0, n);
                }
            }
            body = out.toByteArray();
        }
        return body;
    }

    public void postData(OutputStream out) throws IOException {
        byte[] data = getRequestBody();
        if (data != null) {
            out.write(data);
        }
    }

    public int getHeartInterval() {
        return request.heartInterval;
    }

    public ParcelablePersistentRetryHandler getRetryCallBack() {
        return request.retryHandler;
    }
}
