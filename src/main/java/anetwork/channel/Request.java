package anetwork.channel;

import anetwork.channel.ssl.ISslCallback;

import java.net.URI;
import java.net.URL;
import java.util.List;

import org.apache.http.Header;

/**
 * A request to send through a Network: where it goes, its method, headers and body.
 */
public interface Request {

    void setUri(URI uri);

    URL getURL();

    void setMethod(String method);

    String getMethod();

    void setHeaders(List<Header> headers);

    List<Header> getHeaders();

    void setBodyHandler(IBodyHandler bodyHandler);

    IBodyHandler getBodyHandler();

    void setSslCallback(ISslCallback sslCallback);

    ISslCallback getSslCallback();
}
