/*
 * A mutable record that one HTTP attempt fills in: the status, body bytes, response headers, and
 * three flags telling the caller whether to retry, force a retry or follow a redirect.
 */
package anetwork.channel.entity;

import java.util.List;
import java.util.Map;

/**
 * Outcome of one HTTP attempt, with what the caller should do next.
 */
public class ConnectResult {
    /**
     * Every field keeps Java's default until set: code 0, body and headers null, and all three
     * flags false, so an unfilled result asks for no retry or redirect.
     */
    private int httpCode;
    private byte[] out;
    private Map<String, List<String>> header;
    private boolean needRetry;
    private boolean forceRetry;
    private boolean needRedirect;

    public int getHttpCode() {
        return httpCode;
    }

    public void setHttpCode(int httpCode) {
        this.httpCode = httpCode;
    }

    public byte[] getOut() {
        return out;
    }

    public void setOut(byte[] out) {
        this.out = out;
    }

    public Map<String, List<String>> getHeader() {
        return header;
    }

    public void setHeader(Map<String, List<String>> header) {
        this.header = header;
    }

    public boolean getNeedRetry() {
        return needRetry;
    }

    public void setNeedRetry(boolean needRetry) {
        this.needRetry = needRetry;
    }

    public boolean isForceRetry() {
        return forceRetry;
    }

    public void setForceRetry(boolean forceRetry) {
        this.forceRetry = forceRetry;
    }

    public boolean isNeedRedirect() {
        return needRedirect;
    }

    public void setNeedRedirect(boolean needRedirect) {
        this.needRedirect = needRedirect;
    }
}
