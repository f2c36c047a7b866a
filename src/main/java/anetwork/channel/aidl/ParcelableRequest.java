package anetwork.channel.aidl;

import anetwork.channel.IBodyHandler;
import anetwork.channel.Request;
import anetwork.channel.ssl.ISslCallback;

import java.net.URL;
import java.util.List;

import org.apache.http.Header;

/**
 * A request as it crosses the RemoteNetwork interface.
 */
public class ParcelableRequest {
    public URL url;
    public String method = "GET";
    public List<Header> headers;
    public IBodyHandler bodyHandler;
    public ISslCallback sslCallback;
    public boolean followRedirects = true;
    /** How many times a failed attempt may be repeated. */
    public int retryTime = 2;
    public int connectTimeout = 15000;
    public int readTimeout = 15000;
    /** Heartbeat period of a persistent link in ms; 0 keeps the default. */
    public int heartInterval = 0;
    public ParcelablePersistentRetryHandler retryHandler;

    public ParcelableRequest(Request request) {
        url = request.getURL();
        if (request.getMethod() != null) {
            method = request.getMethod();
        }
        headers = request.getHeaders();
        bodyHandler = request.getBodyHandler();
        sslCallback = request.getSslCallback();
    }
}
