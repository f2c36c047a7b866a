package android.net.http;

import org.apache.http.client.utils.DateUtils;

import java.util.Date;

/**
 * Stand-in for the framework's android.net.http.AndroidHttpClient, which the Android SDK of this
 * build no longer has; only its date parser is used, handed on to httpclient's DateUtils.
 */
public final class AndroidHttpClient {
    private AndroidHttpClient() {
    }

    /** Parses an HTTP date (RFC 1123, RFC 1036 or asctime) to epoch milliseconds. */
    public static long parseDate(String dateString) {
        Date date = DateUtils.parseDate(dateString);
        if (date == null) {
            throw new IllegalArgumentException("bad date: " + dateString);
        }
        return date.getTime();
    }
}
