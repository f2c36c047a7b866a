package com.ali.user.aliuserlogindemo.session;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.webkit.CookieManager;

import com.ali.user.aliuserlogindemo.session.cookie.Cookie;
import com.ali.user.aliuserlogindemo.session.cookie.CookieUtils;

/**
 * The logged-in session, kept in the app's preferences "aliuser_session" so that it outlives the
 * process (auto login uses its token and user id). Its cookies go to the web views' CookieManager.
 * Expiry times are in seconds.
 */
public class SessionManager implements ISession {

	/** Local broadcast sent when the session changed, so that holders of the old one drop it. */
	public static final String ACTION_SESSION_CHANGED = "com.ali.user.sdk.session.CHANGED";

	private static SessionManager sInstance;
	private final Context mContext;
	private final SharedPreferences mPrefs;

	private SessionManager(Context context) {
		mContext = context.getApplicationContext();
		mPrefs = mContext.getSharedPreferences("aliuser_session", Context.MODE_PRIVATE);
	}

	public static synchronized SessionManager getInstance(Context context) {
		if (sInstance == null || sInstance.mContext != context.getApplicationContext()) {
			sInstance = new SessionManager(context);
		}
		return sInstance;
	}

	private String get(String key) {
		return mPrefs.getString(key, null);
	}

	private void put(String key, String value) {
		mPrefs.edit().putString(key, value).commit();
	}

	public String getSid() { return get("sid"); }
	public String getEcode() { return get("ecode"); }
	public String getUserId() { return get("userId"); }
	public String getNick() { return get("nick"); }
	public String getUserName() { return get("userName"); }
	public String getSsoToken() { return get("ssoToken"); }
	public String getLoginToken() { return get("loginToken"); }
	public long getSessionExpiredTime() { return mPrefs.getLong("sessionExpiredTime", 0); }
	public String getLoginTime() { return get("loginTime"); }
	public String getHeadPicLink() { return get("headPicLink"); }
	public String getLastEvent() { return get("lastEvent"); }
	public String getOldNick() { return get("oldNick"); }
	public String getOldSid() { return get("oldSid"); }

	/** The sid it replaces becomes the old sid. */
	public void setSid(String sid) {
		if (getSid() != null) {
			put("oldSid", getSid());
		}
		put("sid", sid);
	}

	public void setUserId(String userId) { put("userId", userId); }

	/** The nick it replaces becomes the old nick. */
	public void setNick(String nick) {
		if (getNick() != null) {
			put("oldNick", getNick());
		}
		put("nick", nick);
	}

	public void setUserName(String userName) { put("userName", userName); }
	public void setSsoToken(String ssoToken) { put("ssoToken", ssoToken); }
	public void setLoginToken(String loginToken) { put("loginToken", loginToken); }
	public void setSessionExpiredTime(long time) { mPrefs.edit().putLong("sessionExpiredTime", time).commit(); }
	public void setLoginTime(String loginTime) { put("loginTime", loginTime); }
	public void setHeadPicLink(String headPicLink) { put("headPicLink", headPicLink); }
	public void setLastEvent(String lastEvent) { put("lastEvent", lastEvent); }
	public void setEcode(String ecode) { put("ecode", ecode); }

	/** Logs the session out: sid, ecode, expiry and the cookies go; the account stays known. */
	public void clearSessionInfo() {
		if (getSid() != null) {
			put("oldSid", getSid());
		}
		mPrefs.edit().remove("sid").remove("ecode").remove("sessionExpiredTime").commit();
		CookieManager.getInstance().removeAllCookies(null);
	}

	/** Forgets what an auto login needs: the token and the user id. */
	public void clearAutoLoginInfo() {
		mPrefs.edit().remove("loginToken").remove("userId").commit();
	}

	/** There is a sid and it has not expired. */
	public boolean checkSessionValid() {
		return !TextUtils.isEmpty(getSid()) && getSessionExpiredTime() > System.currentTimeMillis() / 1000;
	}

	/**
	 * Sets the session's cookies (Set-Cookie values) for their own domain and each of the other
	 * single-sign-on domains.
	 */
	public void injectCookie(String[] cookies, String[] ssoDomains) {
		if (cookies == null) {
			return;
		}
		CookieManager cookieManager = CookieManager.getInstance();
		for (String text : cookies) {
			Cookie cookie = text == null ? null : CookieUtils.parseCookie(text);
			if (cookie == null) {
				continue;
			}
			cookieManager.setCookie(CookieUtils.getHttpDomin(cookie), cookie.toString());
			if (ssoDomains != null) {
				for (String domain : ssoDomains) {
					cookie.domain = domain.startsWith(".") ? domain : "." + domain;
					cookieManager.setCookie(CookieUtils.getHttpDomin(cookie), cookie.toString());
				}
			}
		}
		cookieManager.flush();
	}

	/** Tells the app that the session changed (ACTION_SESSION_CHANGED). */
	public boolean sendClearSessionBroadcast() {
		return LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent(ACTION_SESSION_CHANGED));
	}

	/** Drops the cookies that have no expiry, as a new login starts. */
	public void clearSessionOnlyCookie() {
		CookieManager.getInstance().removeSessionCookies(null);
	}

	public boolean isCommentTokenUsed() {
		return mPrefs.getBoolean("commentTokenUsed", false);
	}

	public void setCommentTokenUsed(boolean isUsed) {
		mPrefs.edit().putBoolean("commentTokenUsed", isUsed).commit();
	}
}
