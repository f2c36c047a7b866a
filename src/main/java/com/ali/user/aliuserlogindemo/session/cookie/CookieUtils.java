package com.ali.user.aliuserlogindemo.session.cookie;

import android.net.http.AndroidHttpClient;
import android.text.TextUtils;
import android.util.Log;

/**
 * Builds one Cookie from a cookie header string: a name with an optional value, then the Expires,
 * Max-Age, Path, Domain, Secure and HttpOnly attributes. Parsing stops at a comma that is outside
 * an Expires date.
 */
public class CookieUtils {
	private static final int MAX_COOKIE_LENGTH = 4096;

	private static final char COMMA = ',';
	private static final char EQUAL = '=';
	private static final char QUOTATION = '"';
	private static final char WHITE_SPACE = ' ';
	private static final char SEMICOLON = ';';
	/** Defines the name of the <tt>Path</tt> attribute. */
	private static final String PATH = "path";
	/** Defines the name of the <tt>Secure</tt> attribute. */
	private static final String SECURE = "secure";
	/** Defines the name of the <tt>HttpOnly</tt> attribute. */
	private static final String HTTP_ONLY = "httponly";
	/** Defines the name of the <tt>Domain</tt> attribute. */
	private static final String DOMAIN = "domain";
	/** Defines the name of the max-age attribute. */
	private static final String MAX_AGE = "max-age";
	/** Defines the name of the expires attribute. */
	private static final String EXPIRES = "expires";
	private static final int SECURE_LENGTH = SECURE.length();
	private static final int HTTP_ONLY_LENGTH = HTTP_ONLY.length();

	private static final char PATH_DELIM = '/';

	private static final String HTTPS = "https";

	private static final char QUESTION_MARK = '?';

	private static final char PERIOD = '.';

	/**
	 * Parse cookie from cookie string. Only the simplest cookie parsing is
	 * supported: "name[=value]" "Expires"/"Max-Age" "Path" "Domain" "Secure"
	 * "HttpOnly"
	 */
	public static Cookie parseCookie(String cookieString) {

		int offset = 0;
		final int maxOffset = cookieString.length();

		Cookie cookie = null;
		boolean returnNow = false;
		// The inner loop only ends with returnNow set or offset out of range, so this body runs at
		// most once past leading spaces. Null comes back for empty or all-space input.
		while (!returnNow && offset >= 0 && offset < maxOffset) {
			if (cookieString.charAt(offset) == WHITE_SPACE) {
				offset++;
				continue;
			}

			final int semicolonIndex = cookieString.indexOf(SEMICOLON, offset);
			final int equalSignIndex = cookieString.indexOf(EQUAL, offset);
			cookie = new Cookie();
			int attributeEnd;
			// The cookie has a name only when a semicolon comes before the first '=' or there is
			// no '='. For example, "flag; a=b" gives name "flag" and a null value.
			if ((semicolonIndex != -1 && semicolonIndex < equalSignIndex)
					|| equalSignIndex == -1) {
				// # 1.1 only cookie name
				attributeEnd = semicolonIndex == -1 ? maxOffset
						: semicolonIndex;
				cookie.name = cookieString.substring(offset, attributeEnd);
				cookie.value = null;
				offset = attributeEnd;
			} else {
				// # 1.2 has cookie name and cookie attribute. e.g. k=v, k="v",
				// k=
				cookie.name = cookieString.substring(offset, equalSignIndex);
				// check if there is a quoted value
				if (equalSignIndex < maxOffset - 1
						&& cookieString.charAt(equalSignIndex + 1) == QUOTATION) {
					// The search starts two past '=' so the opening quote is not matched. Moving
					// offset to the closing quote keeps semicolons inside the quotes in the value,
					// and the quotes stay in it: k="a;b" gives "\"a;b\"".
					final int closingQuoteIndex = cookieString.indexOf(
							QUOTATION, equalSignIndex + 2);
					if (closingQuoteIndex == -1) {
						// unterminated quoted value
						return null;
					}
					offset = closingQuoteIndex;
				}

				// Now, try to find the end
				int valueEnd = cookieString.indexOf(SEMICOLON, offset);
				// 没有分号时，等号后面都是cookie的值
				if (valueEnd == -1) {
					valueEnd = maxOffset;
				}

				// This caps the value at MAX_COOKIE_LENGTH characters after '='. If ';' sits 5000
				// past '=', only the first 4096 characters are kept.
				if (valueEnd - equalSignIndex > MAX_COOKIE_LENGTH) {
					cookie.value = cookieString.substring(equalSignIndex + 1,
							equalSignIndex + 1 + MAX_COOKIE_LENGTH);
				} else if (equalSignIndex + 1 == valueEnd
						|| valueEnd < equalSignIndex) {
					// NAME= ...; or NAME ...;
					cookie.value = "";
				} else {
					// NAME=VALUE;
					cookie.value = cookieString.substring(equalSignIndex + 1,
							valueEnd);
				}

				offset = valueEnd;
			}

			while (!returnNow && offset >= 0 && offset < maxOffset) {
				// 跳过空格和;号
				if (cookieString.charAt(offset) == WHITE_SPACE
						|| cookieString.charAt(offset) == SEMICOLON) {
					offset++;
					continue;
				}
				// a comma starts the next cookie, which is not parsed
				if (cookieString.charAt(offset) == COMMA) {
					returnNow = true;
					break;
				} else if (maxOffset - offset >= SECURE_LENGTH
						&& cookieString.substring(offset,
								offset + SECURE_LENGTH).equalsIgnoreCase(
								SECURE)) {
					// 判断是否是安全链接
					offset += SECURE_LENGTH;
					cookie.secure = true;
					if (offset == maxOffset) {
						returnNow = true;
						break;
					} else if (cookieString.charAt(offset) == EQUAL) {
						offset++;
					}
					continue;
				} else if (maxOffset - offset >= HTTP_ONLY_LENGTH
						&& cookieString.substring(offset,
								offset + HTTP_ONLY_LENGTH)
								.equalsIgnoreCase(HTTP_ONLY)) {
					// 判断是否是http only
					offset += HTTP_ONLY_LENGTH;
					cookie.httpOnly = true;
					if (offset == maxOffset) {
						returnNow = true;
						break;
					} else if (cookieString.charAt(offset) == EQUAL) {
						offset++;
					}
					continue;
				}
				final int equalSignOffset = cookieString.indexOf(EQUAL,
						offset);
				// If no '=' is left, parsing stops and the attributes read so far are returned.
				if (equalSignOffset > 0) {
					final String paramName = cookieString.substring(
							offset, equalSignOffset).toLowerCase();

					if (paramName.equals(EXPIRES)) {
						// For expired param, let's try the RFC1123 format
						// first
						final int commaOffset = cookieString.indexOf(COMMA,
								equalSignOffset);
						// A comma within 10 characters of '=' is taken as the weekday separator in
						// "Wdy, DD Mon ...", so the end search starts after it. The value itself
						// still starts right after '=' and includes the weekday.
						if (commaOffset != -1
								&& commaOffset - equalSignOffset <= 10) {
							offset = commaOffset + 1; // skip "Wdy, "
						}
					}

					// Now, try to find the end (on comma or semicolon)
					int semicolonOffset = cookieString.indexOf(SEMICOLON,
							offset);
					int commaOffset = cookieString.indexOf(COMMA, offset);

					final int endOffset;

					if (semicolonOffset == -1 && commaOffset == -1) {
						endOffset = maxOffset;
					} else if (semicolonOffset == -1) {
						endOffset = commaOffset;
					} else if (commaOffset == -1) {
						endOffset = semicolonOffset;
					} else {
						endOffset = Math.min(semicolonOffset, commaOffset);
					}

					final String paramValue = cookieString.substring(
							equalSignOffset + 1, endOffset);
					// strip quotes if needed
					String strippedValue = paramValue;
					// Quotes are removed only when the value is longer than 2 characters, and
					// anything after the closing quote is dropped: "\"/a\"x" gives "/a".
					if (paramValue.length() > 2
							&& paramValue.charAt(0) == QUOTATION) {
						final int nextQuoteOffset = paramValue.indexOf(
								QUOTATION, 1);
						if (nextQuoteOffset > 0) {
							strippedValue = paramValue.substring(1,
									nextQuoteOffset);
						}
					}

					if (paramName.equals(EXPIRES)) {
						try {
							// An unparsable date is only logged, and expires keeps its earlier
							// value.
							cookie.expires = AndroidHttpClient
									.parseDate(strippedValue);
						} catch (IllegalArgumentException exce) {
							Log.e("cookie",
									"illegal format for expires: "
											+ strippedValue);
						}
					} else if (paramName.equals(MAX_AGE)) {
						try {
							// Max-age is in seconds and is turned into an absolute time in
							// milliseconds. For example, max-age=3600 gives now + 3,600,000.
							cookie.expires = System.currentTimeMillis()
									+ Long.parseLong(strippedValue) * 1000;
						} catch (NumberFormatException nfe) {
							Log.e("cookie",
									"illegal format for max-age: "
											+ strippedValue);
						}
					} else if (paramName.equals(PATH)) {
						if (strippedValue.length() > 0)
							cookie.path = strippedValue;
					} else if (paramName.equals(DOMAIN)) {
						int lastDotIndex = strippedValue.lastIndexOf(PERIOD);
						// 以.开头且没有其他点号时，domain设置为null
						if (lastDotIndex == 0) {
							cookie.domain = null;
						} else if (strippedValue.length() > 0) {
							// a domain whose last part is a number is ignored
							try {
								Integer.parseInt(strippedValue
										.substring(lastDotIndex + 1));
							} catch (NumberFormatException e) {
								String value = strippedValue.toLowerCase();
								cookie.domain = value.charAt(0) != '.' ? new StringBuilder()
										.append(PERIOD).append(value)
										.toString() : value;
							}
						}
					}
					offset = endOffset;
				} else {
					offset = -1;
					returnNow = true;
				}
			}
		}
		return cookie;
	}

	/**
	 * 设置cookie 的过期时间为距离1970年1000 ms
	 * 
	 * @param cookie
	 */
	public static void expiresCookies(Cookie cookie) {
		// Setting this to 1000 ms after the epoch puts the expiry in the past.
		cookie.expires = 1000;
	}

	public static String getHttpDomin(Cookie cookie) {
		String domain = cookie.domain;
		if (!TextUtils.isEmpty(domain) && domain.startsWith(PERIOD + "")) {
			// 去掉开头的点号
			domain = domain.substring(1);
		}
		// 给domain增加http scheme
		return new StringBuilder().append("http://").append(domain)
				.toString();
	}
}
