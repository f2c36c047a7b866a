/*
 * Stand-in for the HttpDns SDK (com.spdu.httpdns): one answer, the address of a host and the
 * ports of its services.
 */
package com.spdu.httpdns;

public class HttpDnsOrigin {
    private final String originIP;
    private final int httpPort;
    private final int httpSecPort;
    private final int spdyPort;
    private final int spdySecPort;
    private final int spdyExtPort;
    private final boolean withSpdy;

    HttpDnsOrigin(String originIP, int httpPort, int httpSecPort, int spdyPort, int spdySecPort, int spdyExtPort,
                  boolean withSpdy) {
        this.originIP = originIP;
        this.httpPort = httpPort;
        this.httpSecPort = httpSecPort;
        this.spdyPort = spdyPort;
        this.spdySecPort = spdySecPort;
        this.spdyExtPort = spdyExtPort;
        this.withSpdy = withSpdy;
    }

    public String getOriginIP() {
        return originIP;
    }

    public int getHttpPort() {
        return httpPort;
    }

    public int getHttpSecPort() {
        return httpSecPort;
    }

    public int getSpdyPort() {
        return spdyPort;
    }

    public int getSpdySecPort() {
        return spdySecPort;
    }

    public int getSpdyExtPort() {
        return spdyExtPort;
    }

    public boolean canWithSPDY() {
        return withSpdy;
    }
}
