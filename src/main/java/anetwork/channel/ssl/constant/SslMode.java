package anetwork.channel.ssl.constant;

/**
 * How a SPDY session does SSL.
 */
public enum SslMode {
    NONE(0), SSL_0_RTT(1);

    private final int value;

    SslMode(int value) {
        this.value = value;
    }

    public int intValue() {
        return value;
    }
}
