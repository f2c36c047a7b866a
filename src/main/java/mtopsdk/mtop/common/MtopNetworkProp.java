package mtopsdk.mtop.common;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import mtopsdk.mtop.domain.MethodEnum;
import mtopsdk.mtop.domain.ProtocolEnum;

/**
 * How a call goes out: method, scheme, extra headers and the app's ttid. Serializable, so that an
 * offline request keeps them on disk.
 */
public class MtopNetworkProp implements Serializable {
    private static final long serialVersionUID = 1L;

    private MethodEnum method = MethodEnum.GET;
    private ProtocolEnum protocol = ProtocolEnum.HTTP;
    /** Extra request headers. */
    public HashMap<String, String> requestHeaders = new HashMap<String, String>();
    /** Whether a cached answer may be used. */
    public boolean useCache = false;
    /** The app's channel id, sent along with the call. */
    public String ttid;

    public MethodEnum getMethod() {
        return method;
    }

    public void setMethod(MethodEnum method) {
        this.method = method;
    }

    public ProtocolEnum getProtocol() {
        return protocol;
    }

    public void setProtocol(ProtocolEnum protocol) {
        this.protocol = protocol;
    }

    public void addHeaders(Map<String, String> headers) {
        if (headers != null) {
            requestHeaders.putAll(headers);
        }
    }
}
