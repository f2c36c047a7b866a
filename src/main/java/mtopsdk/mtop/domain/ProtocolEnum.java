package mtopsdk.mtop.domain;

/**
 * The scheme a request goes out with; getProtocol() is the URL prefix.
 */
public enum ProtocolEnum {
    HTTP("http://"),
    HTTPSECURE("https://");

    private final String protocol;

    ProtocolEnum(String protocol) {
        this.protocol = protocol;
    }

    public String getProtocol() {
        return protocol;
    }
}
