/*
 * A plain mutable Request: each setter stores its value as given, with no checks or copies, and
 * each getter returns it. Only the url is converted, from a URI in setUri.
 */
package anetwork.channel.entity;

import anetwork.channel.IBodyHandler;
import anetwork.channel.Request;
import anetwork.channel.ssl.ISslCallback;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.List;

import org.apache.http.Header;

/**
 * A plain Request; GET unless told otherwise.
 */
public class RequestImpl implements Request {
    private URL url;
    /**
     * setMethod may overwrite this with null; ParcelableRequest then keeps its own GET default.
     */
    private String method = "GET";
    private List<Header> headers;
    private IBodyHandler bodyHandler;
    private ISslCallback sslCallback;

    /**
     * Leaves the url null until setUri is called.
     */
    public RequestImpl() {
    }

    public RequestImpl(URL url) {
        this.url = url;
    }

    /**
     * A uri that is no valid url leaves the request without one.
     */
    @Override
    public void setUri(URI uri) {
        try {
            // URI.toURL throws IllegalArgumentException for a uri that is not absolute, such as
            // "/path", and MalformedURLException when no protocol handler exists for its scheme;
            // both end in a null url.
            this.url = uri == null ? null : uri.toURL();
        } catch (MalformedURLException | IllegalArgumentException e) {
            this.url = null;
        }
    }

    @Override
    public URL getURL() {
        return url;
    }

    @Override
    public void setMethod(String method) {
        this.method = method;
    }

    @Override
    public String getMethod() {
        return method;
    }

    @Override
    public void setHeaders(List<Header> headers) {
        this.headers = headers;
    }

    @Override
    public List<Header> getHeaders() {
        return headers;
    }

    @Override
    public void setBodyHandler(IBodyHandler bodyHandler) {
        this.bodyHandler = bodyHandler;
    }

    @Override
    public IBodyHandler getBodyHandler() {
        return bodyHandler;
    }

    @Override
    public void setSslCallback(ISslCallback sslCallback) {
        this.sslCallback = sslCallback;
    }

    @Override
    public ISslCallback getSslCallback() {
        return sslCallback;
    }
}
