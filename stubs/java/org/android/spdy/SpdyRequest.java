/*
 * Stand-in for the SPDY SDK (org.android.spdy, native code that can't be had): one request: where
 * it goes, its method, timeouts and headers.
 */
package org.android.spdy;

import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

public class SpdyRequest {
    final URL url;
    final String host;
    final int port;
    final String method;
    final int readTimeout;
    final int connectTimeout;
    final Map<String, String> headers = new LinkedHashMap<String, String>();

    /**
     * The flag and the last number are accepted as callers give them; the stand-in does not use
     * them.
     */
    public SpdyRequest(URL url, String host, int port, String method, RequestPriority priority, boolean flag,
                       int readTimeout, int connectTimeout, int mode) {
        this.url = url;
        this.host = host;
        this.port = port > 0 ? port : ("https".equalsIgnoreCase(url.getProtocol()) ? 443 : 80);
        this.method = method;
        this.readTimeout = readTimeout;
        this.connectTimeout = connectTimeout;
    }

    public void addHeaders(Map<String, String> extra) {
        if (extra != null) {
            headers.putAll(extra);
        }
    }

    boolean isSecure() {
        return "https".equalsIgnoreCase(url.getProtocol());
    }

    String sessionKey() {
        return url.getProtocol().toLowerCase() + "://" + host + ":" + port;
    }
}
