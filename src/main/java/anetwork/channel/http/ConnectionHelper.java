/*
 * Performs one HTTP exchange for a request and packs the outcome into a ConnectResult. connect
 * picks the request's IP URL or its original URL and opens the connection through getConnection,
 * which adds a Wi-Fi system proxy, HTTPS settings, timeouts and headers. It then sends any POST
 * body and either rewrites the request for a redirect or reads the body. Response headers pass
 * through readResponseHeads, which stores their cookies in the WebView cookie manager. Exceptions
 * caught in connect become negative status codes and retry flags for the caller, and an opened
 * connection is always disconnected.
 */
package anetwork.channel.http;

import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;

import mtopsdk.common.util.TBSdkLog;

import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.conn.ConnectTimeoutException;

import anetwork.channel.cookie.CookieEntry;
import anetwork.channel.dns.DnsManager;
import anetwork.channel.entity.ConnectResult;
import anetwork.channel.entity.RequestEntity;
import anetwork.channel.ssl.ProxySSLSocketFactory;
import anetwork.channel.statist.ConnectionCallback;
import anetwork.channel.statist.ResponseStatistics;

public class ConnectionHelper {
   

    /**
     * Negative codes mark failures with no server answer: -6 when no URL exists and -1 for no
     * network or for an exception thrown before a status was read. A status that was already read
     * is kept if a later step throws, so a timeout while reading the body still reports e.g. 200
     * with needRetry set.
     */
    public static ConnectResult connect(RequestEntity request, ResponseStatistics stat, ConnectionCallback callback) {

        ConnectResult result = new ConnectResult();
        int responseCode = 0;
        Map<String, List<String>> headers = null;
        byte[] bytes = null;
        boolean needRetry = false;
        boolean needForceRetry = false;
        URL url = null;
        HttpURLConnection conn = null;
        // The IP URL is tried only when there is no system proxy and the request is an IP request
        // or its host is flagged by DnsManager; getIpUrl may still give null, which the next check
        // catches.
        if (!NetworkStatusHelper.IsProxy() && (request.isIpRequest() || DnsManager.isDomainHack(request.getHost()))) {
            url = request.getIpUrl();
        }
        if (url == null) {
            url = request.getOrigUrl();
            request.setIpRequest(false);// no ip url, fall back to the original url
        }
        TBSdkLog.i("ANet.ConnectionHelper", "REQUEST_URL:" + url);
        // No callback event fires here, since nothing was started.
        if (url == null) {
            responseCode = -6;
        } else if (NetworkStatusHelper.getStatus() == NetworkStatusHelper.NetworkStatus.NO) {
            callback.onException("NO_NET");
            responseCode = -1;
        } else {
            try {
                callback.onStarted();
                // getConnection has already applied timeouts, method, headers and HTTPS settings
                // by the time connect is called below.
                conn = (HttpURLConnection) getConnection(request, url); // open connection
                if (conn != null) {
                    callback.onDnsed();
                    conn.connect();
                    callback.onConnected(); // connect onConnected->onPosted->response
                    sendPostData(conn, request);
                    callback.onPosted();
                    responseCode = conn.getResponseCode();
                    // A 500 from an IP URL is not read further: the request is moved to its domain
                    // URL and needForceRetry makes the caller run connect again, so headers and
                    // body stay null in this result.
                    if ((responseCode == 500) && request.isIpRequest()) {// 500 error
                        request.setIpRequest(false);
                        needForceRetry = true;
                    } else {
                        headers = readResponseHeads(conn);
                        callback.onResponseCode(responseCode, headers);
                        // statistic
                        stat.onResponseCode(responseCode, headers);
                        TBSdkLog.i("ANet.ConnectionHelper", "url:" + url + " response code:" + responseCode + " response header:" + headers);
                        // need redirect
                        if (isRedirect(responseCode) && request.getFollowRedirects()) {
                            String location = conn.getHeaderField("Location");
                            TBSdkLog.i("ANet.ConnectionHelper", "location: " + location);

                            if (location != null) {
                                URL redirectUrl;
                                if (location.startsWith("http")) {
                                    redirectUrl = new URL(location);
                                } else {
                                    redirectUrl = new URL(url, location);
                                }
                                request.updateRequest(redirectUrl);
                                result.setNeedRedirect(true);
                            }
                        } else {
                            bytes = readResponseContent(conn, stat, callback);
                        }
                    }
                }

            } catch (SocketTimeoutException socketTE) {
                if (responseCode == 0) responseCode = -1;
                callback.onSocketTimeout(url);
                TBSdkLog.w("ANet.ConnectionHelper", "SocketTimeout url=" + url, socketTE);
                needRetry = true;
            } catch (ConnectTimeoutException connTE) {
                if (responseCode == 0) responseCode = -1;
                callback.onConnectTimeout(url);
                TBSdkLog.w("ANet.ConnectionHelper", "ConnectTimeout url=" + url, connTE);
                needRetry = true;

            } catch (Exception e) {
                if (responseCode == 0) responseCode = -1;
                callback.onException(e.getMessage());
                TBSdkLog.w("ANet.ConnectionHelper", "Exception occur url=" + url, e);
            } finally {
                // Disconnect failures are only logged, so they cannot replace the result built
                // below.
                if (conn != null) {
                    try {
                        conn.disconnect();
                    } catch (Throwable tr2) {
                        TBSdkLog.w("ANet.ConnectionHelper", "http disconnect Exception.", tr2);
                    }
                }
            }
        }

        // connect end ,and return result
        result.setHttpCode(responseCode);
        result.setOut(bytes);
        result.setNeedRetry(needRetry);
        result.setHeader(headers);
        result.setForceRetry(needForceRetry);

        return result;

    }

    /**
     * For example 302 gives true, while 304 and 200 give false.
     */
    private static boolean isRedirect(int responseCode) {
        return responseCode >= 300 && responseCode <400 && responseCode != 304;
    }

    /**
     * Only POST writes a body, matching setDoOutput in setupRequest. Write errors are printed and
     * swallowed, so connect goes on to read the status code; the stream is flushed and closed
     * before that read.
     */
    private static void sendPostData(HttpURLConnection conn, RequestEntity request) {
        TBSdkLog.i("ANet.ConnectionHelper", "[postData]");
        if ("POST".equalsIgnoreCase(request.getMethod())) {
            OutputStream os = null;
            try {
                os = conn.getOutputStream();
                request.postData(os);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (os != null) {
                        os.flush();
                        os.close();
                    }
                } catch (IOException ie) {
                    ie.printStackTrace();
                }
            }

        }

    }

    /**
     * Reads the whole body into memory 2048 bytes at a time. Returns null when no stream is
     * available, and onDataFinished then reports 0. A failed read is thrown to the caller.
     */
    private static byte[] readResponseContent(HttpURLConnection conn, ResponseStatistics stat, ConnectionCallback callback) throws IOException {

        InputStream in = null;
        GZIPInputStream gzip = null;
        DataInputStream dis = null;
        ByteArrayOutputStream bos = null;
        ByteArrayOutputStream chunkBos = null;
        // When getInputStream throws FileNotFoundException, as HttpURLConnection does for error
        // statuses such as 404, the error body is read instead; if that also fails, in stays null.
        try {
            in = conn.getInputStream();
        } catch (FileNotFoundException e) {
            try {
                in = conn.getErrorStream();
            } catch (Exception e2) {
                TBSdkLog.w("ANet.ConnectionHelper", "getErrorStream error", e);
            }
            TBSdkLog.w("ANet.ConnectionHelper", "getInputStream error", e);
        }
 
        byte[] b = null;
        if (in == null) {
            return b;
        }
        int lengthOfInputStream = 0;
        String cl = conn.getContentEncoding();
        // compareTo is case-sensitive, so only the exact value gzip enables decompression and any
        // other spelling is read raw.
        if (cl != null && "gzip".compareTo(cl) == 0) {
            gzip = new GZIPInputStream(in);
            dis = new DataInputStream(gzip);
        } else {
            dis = new DataInputStream(in);
        }

        bos = new ByteArrayOutputStream();

        // The value is -1 when the length is unknown; it is only passed on to the statistics and
        // does not bound the loop.
        lengthOfInputStream = conn.getContentLength();
        int ch = 0;
        int count = 0;
        boolean isFirst = true;
        byte[] bs = new byte[2048];
        try {
            // Each read copies its bytes into bos and into a fresh chunkBos, so stat sees every
            // chunk on its own; e.g. reads of 2048, 2048 and 904 bytes arrive as chunks 1, 2 and 3
            // of a 5000-byte body.
            while ((ch = dis.read(bs, 0, bs.length)) != -1) {

                chunkBos = new ByteArrayOutputStream();
                bos.write(bs, 0, ch);
                chunkBos.write(bs, 0, ch);

                if (isFirst) {
                    isFirst = false;
                    callback.onDataFirstReceived();
                }
                ++count;
                TBSdkLog.i("ANet.ConnectionHelper", "index:" + count + " ch:" + ch);
                stat.onDataReceiveSize(count, ch, lengthOfInputStream, chunkBos.toByteArray());

                chunkBos.close();
            }

            b = bos.toByteArray();
        } catch (IOException e) {
            TBSdkLog.w("TAG", "readResponseContent error", e);
            throw e;
        } catch (Exception e) {
            TBSdkLog.w("TAG", "readResponseContent error", e);
        } finally {
            if (chunkBos != null) chunkBos.close();
            if (dis != null) dis.close();
            if (gzip != null) gzip.close();
            if (in != null) in.close();
        }

        callback.onDataFinished(b == null ? 0 : b.length);

        return b;
    }

    /**
     * Reads the response headers and stores the cookies they set.
     */
    public static Map<String, List<String>> readResponseHeads(HttpURLConnection conn) throws URISyntaxException {
        Map<String, List<String>> header_uc = conn.getHeaderFields();
        TBSdkLog.i("ANet.ConnectionHelper", "[readResponseHeads]" + conn.getURL().toString() + " header" + header_uc);
        // The cookie URL is the one the connection opened, which is the IP URL for IP requests.
        storeCookies(conn.getURL().toString(), header_uc);
        return header_uc;
    }

    @SuppressWarnings("deprecation")
    public static void storeCookies(String url, Map<String, List<String>> header) {
        if (url == null || header == null) {
            return;
        }
        try {
            for (Map.Entry<String, List<String>> entry : header.entrySet()) {
                String key = entry.getKey();
                // HttpURLConnection lists the status line under a null key, and skipping it avoids
                // calling equalsIgnoreCase on null.
                if (key == null) continue;
                // store cookies
                if (key.equalsIgnoreCase("Set-cookie") || key.equalsIgnoreCase("Set-cookie2")) {
                    for (String value : entry.getValue()) {
                        try {
                            // A value that fails to parse is logged and skipped, so the remaining
                            // values of the header are still stored.
                            List<CookieEntry> cookies = CookieEntry.parse(value);
                            for (CookieEntry cookie : cookies) {
                                TBSdkLog.d("ANet.ConnectionHelper", "store cookie for:" + url);
                                CookieManager.getInstance().setCookie(url, cookie.toString());
                            }

                        } catch (Exception e) {
                            TBSdkLog.w("ANet.ConnectionHelper", "store cookies error", e);
                        }
                    }
                    // CookieSyncManager.getInstance throws unless createInstance was called
                    // earlier; such a failure lands in the outer catch.
                    CookieSyncManager.getInstance().sync();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * The url must be http or https, since the opened connection is cast to HttpURLConnection. A
     * proxy is added only when a default proxy host exists and the network is Wi-Fi; otherwise the
     * connection opens directly.
     */
    public static URLConnection getConnection(RequestEntity request, URL url) throws IOException {

        java.net.Proxy proxyServer = null;
        HttpURLConnection conn = null;
        if (android.net.Proxy.getDefaultHost() != null && NetworkStatusHelper.NetworkStatus.WIFI == NetworkStatusHelper.getStatus()) {
            proxyServer = new java.net.Proxy(java.net.Proxy.Type.HTTP, new InetSocketAddress(android.net.Proxy.getDefaultHost(), android.net.Proxy.getDefaultPort()));
        }
        if (proxyServer != null) {
            conn = (HttpURLConnection) url.openConnection(proxyServer);
        } else {
            conn = (HttpURLConnection) url.openConnection();
        }

        if ("https".equalsIgnoreCase(url.getProtocol())) {
            setupHttps(conn, request);
        }

        setupRequest(conn, request);

        return conn;
    }

    private static void setupHttps(HttpURLConnection conn2, RequestEntity request) {
        // Below API level 8 the HTTPS settings are skipped and the connection keeps the platform
        // defaults.
        if (Integer.parseInt(android.os.Build.VERSION.SDK) < 8) {
            TBSdkLog.i("ANet.ConnectionHelper", "Froyo \u4ee5\u4e0b\u7248\u672c\u4e0d\u652f\u6301https");
        } else {

            final HttpsURLConnection conn = (HttpsURLConnection) conn2;
            SSLSocketFactory PSF = null;

            // Without an HTTPS proxy the connection keeps its default socket factory.
            HttpHost httpsProxy = NetworkStatusHelper.getHttpsProxyInfo();
            if (httpsProxy != null) {
                PSF = new ProxySSLSocketFactory(httpsProxy.getHostName(), httpsProxy.getPort(), null, request.getUserAgent());
            }

            if (PSF != null) {
                conn.setSSLSocketFactory(PSF);
            }

            final String requestHost = request.getHost();
            // A certificate passes if it matches either the connection's hostname or the request's
            // own host. For an IP request the hostname is the IP, so the second check lets a
            // certificate for the domain pass.
            conn.setHostnameVerifier(new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession session) {
                    HostnameVerifier defaultVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
                    if (hostname != null && defaultVerifier.verify(hostname, session)) {
                        return true;
                    }
                    // requests sent to a resolved ip are checked against the requested domain
                    if (requestHost != null && defaultVerifier.verify(requestHost, session)) {
                        return true;
                    }
                    return false;
                }
            });
        }
    }

    /**
     * Properties must be set before connect, which is why getConnection calls this before
     * returning. A later setRequestProperty replaces an earlier one of the same name, so the
     * request's own headers override Host, User-Agent and the others set above.
     */
    private static void setupRequest(HttpURLConnection conn, RequestEntity request) {

        if (conn == null) {
            return;
        }
        // set connect timeout
        int connTimeout = request.getConnectTimeout();
        conn.setConnectTimeout(connTimeout);

        TBSdkLog.i("ANet.ConnectionHelper", "REQUEST_CONNECTTIMEOUT:" + connTimeout);

        int readTimeout = request.getReadTimeout();
        conn.setReadTimeout(readTimeout);
        TBSdkLog.i("ANet.ConnectionHelper", "REQUEST_READTIMEOUT:" + readTimeout);

        URL url = conn.getURL();
        if (url != null) {
            String originURLStr = request.getHost() != null ? request.getHost() : url.getHost();
            int port = url.getPort();
            String host = originURLStr;
            if (port != -1) {
                host = host + ":" + port;
            }

            // set Host
            conn.setRequestProperty("Host", host);
        }

        conn.setRequestProperty("User-Agent", request.getUserAgent());
        conn.setRequestProperty("TB-UA", request.getTbUa());
        conn.setRequestProperty("Accept-Encoding", request.getAcceptencoding());
        conn.setRequestProperty("Connection", "keep-alive");

        // set headers
        List<Header> headers = request.getHeaders();
        if (headers != null && headers.size() > 0) {
            // Locking the list keeps other threads that synchronize on it from changing it while
            // it is copied.
            synchronized (headers) {
                for (int i = 0; i < headers.size(); i++) {
                    Header header = headers.get(i);
                    if (header != null) {
                        String name = header.getName();
                        String value = header.getValue();
                        conn.setRequestProperty(name, value);
                    }
                }
            }
        }
        TBSdkLog.i("ANet.ConnectionHelper", "REQUEST_HEADER:" + headers + "  url:" + (url == null ? "null" : url));

        // With following turned off, connect sees 3xx codes and rewrites the request itself.
        conn.setInstanceFollowRedirects(false);

        // set method
        try {
            conn.setRequestMethod(request.getMethod());
            TBSdkLog.i("ANet.ConnectionHelper", "REQUEST_METHOD:" + request.getMethod());

        } catch (ProtocolException e) {
            TBSdkLog.w("ANet.ConnectionHelper", "conn.setRequestMethod error.", e);
        }

        // POST sends a body
        if ("POST".equalsIgnoreCase(request.getMethod())) {
            conn.setDoOutput(true);
            conn.setDoInput(true);
        }

        // set system property
        if (Integer.parseInt(android.os.Build.VERSION.SDK) < 8) {
            System.setProperty("http.keepAlive", "false");
        }

    }
}
