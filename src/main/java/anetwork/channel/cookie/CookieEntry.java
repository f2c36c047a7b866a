/*
 * Splits a Set-Cookie header value into cookies using java.net.HttpCookie, then writes each one
 * back out as a single Set-Cookie string with its attributes.
 */
package anetwork.channel.cookie;

import java.net.HttpCookie;
import java.util.ArrayList;
import java.util.List;

/**
 * One cookie from a Set-Cookie header.
 */
public class CookieEntry {
    private final HttpCookie cookie;

    private CookieEntry(HttpCookie cookie) {
        this.cookie = cookie;
    }

    /**
     * The cookies of one Set-Cookie or Set-Cookie2 header value.
     */
    public static List<CookieEntry> parse(String header) {
        List<CookieEntry> entries = new ArrayList<CookieEntry>();
        // HttpCookie.parse throws IllegalArgumentException for a null or unparsable value, and the
        // exception leaves this method; one value can hold several cookies.
        for (HttpCookie cookie : HttpCookie.parse(header)) {
            entries.add(new CookieEntry(cookie));
        }
        return entries;
    }

    /**
     * The cookie in Set-Cookie form, as a cookie store takes it.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(cookie.getName()).append('=').append(cookie.getValue());
        if (cookie.getDomain() != null) {
            sb.append("; domain=").append(cookie.getDomain());
        }
        if (cookie.getPath() != null) {
            sb.append("; path=").append(cookie.getPath());
        }
        // HttpCookie uses -1 for a cookie with no max-age, and that case is left out, while 0 is
        // written. Example: name a, value b, path / and secure give "a=b; path=/; secure".
        if (cookie.getMaxAge() >= 0) {
            sb.append("; max-age=").append(cookie.getMaxAge());
        }
        if (cookie.getSecure()) {
            sb.append("; secure");
        }
        if (cookie.isHttpOnly()) {
            sb.append("; httponly");
        }
        return sb.toString();
    }
}
