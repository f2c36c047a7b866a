package com.ali.user.aliuserlogindemo.session.cookie;

/** One cookie as CookieUtils parses it; expires in epoch milliseconds (0: a session cookie). */
public class Cookie {
	public String name;
	public String value;
	public String domain;
	public String path = "/";
	public long expires;
	public boolean secure;
	public boolean httpOnly;

	/** The cookie as a Set-Cookie value. */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(name).append('=').append(value == null ? "" : value);
		if (domain != null) {
			sb.append("; Domain=").append(domain);
		}
		sb.append("; Path=").append(path);
		if (expires > 0) {
			sb.append("; Max-Age=").append(Math.max(0, (expires - System.currentTimeMillis()) / 1000));
		}
		if (secure) {
			sb.append("; Secure");
		}
		if (httpOnly) {
			sb.append("; HttpOnly");
		}
		return sb.toString();
	}
}
