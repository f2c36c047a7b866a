/*
 * Saves a successful login answer into the given ISession and then lets the SDK go on. filterLogin
 * parses the answer's data JSON into a LoginDataModel, copies its sid, tokens, user fields, expiry
 * and cookies into the session, and then calls the finish caller. The other callbacks only call
 * the finish caller.
 */
package com.ali.user.aliuserlogindemo.session;

import android.text.TextUtils;

import com.ali.user.biz.api.LoginDataModel;
import com.ali.user.mobile.login.AbsNotifyFinishCaller;
import com.ali.user.mobile.login.OnLoginCaller;
import com.alibaba.fastjson.JSON;
import com.alipay.aliusergw.biz.shared.processer.login.UnifyLoginRes;

/**
 * The app's part in a login: a successful answer's session (its data JSON) is kept in the
 * SessionManager before the SDK goes on; every step then goes on at once.
 */
public class SessionLoginCaller implements OnLoginCaller {

	private final ISession mSession;

	public SessionLoginCaller(ISession session) {
		mSession = session;
	}

	@Override
	public void filterLogin(UnifyLoginRes loginRes, AbsNotifyFinishCaller finishCaller) {
		// A null, failed or data-less answer leaves the session as it was, but the finish caller
		// below still runs, so the login flow goes on either way.
		if (loginRes != null && loginRes.success && !TextUtils.isEmpty(loginRes.data)) {
			LoginDataModel model = JSON.parseObject(loginRes.data, LoginDataModel.class);
			mSession.setSid(model.sid);
			mSession.setEcode(model.ecode);
			mSession.setUserId(model.userId);
			mSession.setNick(model.nick);
			// The model's nick fills both the nick and the user name.
			mSession.setUserName(model.nick);
			mSession.setLoginToken(model.autoLoginToken);
			// The sso token and head picture come from the answer itself, not from its data JSON.
			mSession.setSsoToken(loginRes.ssoToken);
			mSession.setHeadPicLink(loginRes.headImg);
			mSession.setSessionExpiredTime(model.expires);
			mSession.setLoginTime(String.valueOf(model.logintime));
			// Runs after all the fields are set, and passes no single-sign-on domains.
			mSession.injectCookie(model.cookies, null);
		}
		finishCaller.notifyPacelable(null);
	}

	@Override
	public void postFinishLogin(UnifyLoginRes loginRes, AbsNotifyFinishCaller finishCaller) {
		finishCaller.notifyPacelable(null);
	}

	@Override
	public void failLogin(AbsNotifyFinishCaller finishCaller) {
		finishCaller.notifyPacelable(null);
	}

	@Override
	public void cancelLogin(AbsNotifyFinishCaller finishCaller) {
		finishCaller.notifyPacelable(null);
	}

	@Override
	public boolean isSaveHistory() {
		return true;
	}
}
