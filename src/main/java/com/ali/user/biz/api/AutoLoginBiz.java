/*
 * Runs an automatic login and falls back to an interactive one. When the shared session holds both
 * a login token and a user id, autoLogin calls the auto-login service. A successful response is
 * unpacked into the session, the SSO token is shared, cookies are injected, session info is
 * registered with mtop, and NOTIFY_LOGIN_SUCCESS is broadcast. Any failure goes to userLogin,
 * which either starts the SDK login on the UI thread or broadcasts NOTIFY_LOGIN_FAILED. Results
 * reach the rest of the app only as local broadcasts, and the SSO wrapper is created lazily
 * wherever it is first needed.
 */
package com.ali.user.biz.api;

import android.accounts.AuthenticatorException;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.ali.user.aliuserlogindemo.session.ISession;
import com.ali.user.aliuserlogindemo.session.SessionManager;
import com.ali.user.biz.autologin.AutoLoginBusiness;
import com.ali.user.biz.easylogin.mtop.ComTaobaoMtopLoginMockLoginResponse;
import com.ali.user.broadcast.LoginAction;
import com.ali.user.constants.LoginStatus;
import com.ali.user.mobile.common.api.AliUserLogin;
import com.ali.user.mobile.core.dataprovider.DataProviderFactory;
import com.ali.user.sso.request.DefaultSsoRemoteRequestParam;
import com.ali.user.thread.LoginTask;
import com.ali.user.thread.LoginThreadHelper;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.taobao.android.sso.SsoManager;
import com.taobao.android.sso.SsoStatesChangedListener;
import com.taobao.android.ssologinwrapper.SsoLoginWrapper;
import com.taobao.dp.DeviceSecuritySDK;
import com.taobao.statistic.TBS;
import com.taobao.wireless.security.sdk.SecurityGuardManager;
import com.taobao.wireless.security.sdk.datacollection.IDataCollectionComponent;

import java.util.Date;
import java.util.Map;

import mtopsdk.mtop.builder.MtopBuilderFactory;
import mtopsdk.mtop.domain.MtopResponse;
import mtopsdk.mtop.util.MtopConvert;

public class AutoLoginBiz
{
	/**
	 * Static and reassigned by every constructor, so all instances and the static getters share
	 * one session; before any construction it is null, and the getters then return an empty
	 * string.
	 */
	public    static ISession  session;
	/**
	 * Built only while empty, so after the first successful build later changes to the session's
	 * last event or browserRefUrl are not reflected until it is cleared.
	 */
	private   static String    apiRefererJson;	//api调用referer信息
	/**
	 * Refreshed from LoginStatus.browserRefUrl inside sendBroadcast whenever that is non-empty;
	 * generateApiReferer sends it as redirectUrl.
	 */
	public    String           browserRefUrl;		//端内外站触发登录的场景页面信息
	private   static final String	  TAG	      = "DemoLoginApplication";
	private   SsoLoginWrapper mSsoLogin;
	private AliUserLogin aliuserLogin;
	
	public AutoLoginBiz()
	{
		//获取session实例
		session = SessionManager.getInstance(DataProviderFactory.getApplicationContext());
	}

	
	@SuppressLint("NewApi")
	public void autoLogin(final boolean useSdkLogin)
	{
		// Passing empty params makes generateApiReferer start from a new JSON object, so eventName
		// is always added on this path.
		if (TextUtils.isEmpty(apiRefererJson)) {
			String params = "";
		    generateApiReferer(params);
		}
		
		SessionManager sessionManager =SessionManager.getInstance(DataProviderFactory.getApplicationContext());
		if(!TextUtils.isEmpty(sessionManager.getLoginToken()) && !TextUtils.isEmpty(sessionManager.getUserId())) {
			// A non-numeric stored user id makes Long.valueOf throw, and that lands in the same
			// catch as a failed service call, so both fall back to userLogin.
			try {
				processMtopResponse(new AutoLoginBusiness().autoLogin(getLoginToken(), Long.valueOf(getUserId()),useSdkLogin,apiRefererJson), ComTaobaoMtopLoginMockLoginResponse.class,useSdkLogin);
			} catch (Exception e) {
				userLogin(useSdkLogin);
			}
		} else {
			userLogin(useSdkLogin);
		}
	}
	
	/**
	 * eventName falls back to "SESSION_INVALID" and is only written when the input has no msgCode;
	 * any exception is swallowed and leaves apiRefererJson unchanged, possibly null.
	 */
	private void generateApiReferer(String params) {
	    try {
	        JSONObject json = null;
	        if(!TextUtils.isEmpty(params)) {
	            json = JSONObject.parseObject(params);
	        } else {
	            json = new JSONObject();
	        }

	        String eventName = session.getLastEvent();
	        if (TextUtils.isEmpty(eventName)) eventName = "SESSION_INVALID";
	        if(TextUtils.isEmpty(json.getString("msgCode"))) json.put("eventName", eventName);
	        json.put("redirectUrl", browserRefUrl);
	        apiRefererJson = json.toString();
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
	}


	public static String getUserId() {
		return session != null ? session.getUserId() : "";
	}
	public static String getLoginToken() {
		return session != null ? session.getLoginToken() : "";
	}
	
	/**
	 * 解析mtop返回的模型
	 * @param response
	 * @param modelClass
	 */
	private void processMtopResponse(MtopResponse response, Class<?> modelClass,boolean useSdkLogin) {
		//success
		if (response != null && response.isApiSuccess()) {
			// This conversion sits outside the try below, so only the field lookup and the later
			// steps fall back to userLogin.
			Object object = MtopConvert.mtopResponseToOutputDO(response, modelClass).getData();
			
			LoginDataModel model;
			try {
				// Reflection requires the converted data object to expose a public field named
				// "model" holding a LoginDataModel; anything else throws and falls back to
				// userLogin.
				model = (LoginDataModel) (object.getClass().getField("model").get(object));
				//登录成功
				onLoginSuccess(model.sid, model.ecode, model.nick, 
						model.userId, model.headPicLink, model.autoLoginToken,
						model.ssoToken,model.cookies,model.extendAttribute,
						model.expires,model.logintime);
				
				// Sent only if onLoginSuccess returns normally; an exception thrown inside it,
				// including an unchecked one from the SSO share, sends control to userLogin
				// instead.
				sendBroadcast(LoginAction.NOTIFY_LOGIN_SUCCESS);
			} catch (Exception e) {
				e.printStackTrace();
				userLogin(useSdkLogin);
			}
		} else {
			//登录失败
			userLogin(useSdkLogin);
		}
	}
	
	public void userLogin(final boolean useSdkLogin) {
		// Without SDK login there is no retry: the caller only receives NOTIFY_LOGIN_FAILED.
		if (useSdkLogin)
		{
			Log.d(TAG, "try sdkLogin");
			LoginThreadHelper.runOnUIThread(new LoginTask()
			{
				
				@Override
				public void excuteTask()
				{
					sdkLogin(DataProviderFactory.getApplicationContext());
				}
			});
		}else{
			sendBroadcast(LoginAction.NOTIFY_LOGIN_FAILED);
		}
	}
	
	@SuppressLint("CommitPrefEdits")
    void onLoginSuccess(String sid, String ecode, String nick,
            String userId, String headPicLink, String autoLoginToken,
            String ssoToken,String[] cookies,Map<String,Object> extendAttribute,
            long expires,long logintime) {
       
        //更新统计的用户信息
        TBS.updateUserAccount(nick, userId);
        //安全组件登录安全调用
        DeviceSecuritySDK.getInstance(
                DataProviderFactory.getApplicationContext()).sendLoginResult(nick);
        SecurityGuardManager sgMgr = SecurityGuardManager.getInstance(DataProviderFactory.getApplicationContext());
        if(sgMgr != null){
            IDataCollectionComponent comp = sgMgr.getDataCollectionComp();
            if (comp != null) {
                comp.setNick(nick);
            }
        }
        Log.i(TAG, "response ecode:" + ecode);

        // Keeps the stored picture when the same nick returns an empty link; for a different nick
        // the link is always overwritten, even with an empty one.
        if(!TextUtils.isEmpty(headPicLink) || !TextUtils.equals(session.getOldNick(), nick)){
            session.setHeadPicLink(headPicLink);
        }
        session.setSid(sid);
        // expires and logintime are corrected for clock skew before storing; see
        // adjustSessionExpireTime.
        session.setSessionExpiredTime(this.adjustSessionExpireTime(expires, logintime));
        session.setEcode(ecode);
        session.setUserId(userId);
        session.setNick(nick);
        session.setUserName(nick);
        
        // An empty token from the server leaves the previous auto-login token in place.
        if (!TextUtils.isEmpty(autoLoginToken)) {
            session.setLoginToken(autoLoginToken);
        }
        
        
        session.setSsoToken(ssoToken);
        this.syncShareSsoToken(ssoToken, nick, headPicLink);
        
        String[] ssoDomainList = null;
        try {
            // The list is expected as a fastjson JSONArray; any other type throws, the exception
            // is printed, and cookies are injected with a null domain list.
            if(extendAttribute != null && extendAttribute.get("ssoDomainList") != null) {
                ssoDomainList = ((JSONArray)extendAttribute.get("ssoDomainList")).toArray(new String[0]);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        //存储cookie，进行相关逻辑处理
        session.injectCookie(cookies,ssoDomainList);
        
        MtopBuilderFactory.instance(DataProviderFactory.getApplicationContext()).registerSessionInfo(sid, ecode, userId);
        Log.d(TAG,"registeSessionInfo to mtopsdk:(userId:"+userId +").");
		LoginStatus.setLastRefreshCookieTime(System.currentTimeMillis());
		
		// The listener is registered only when the wrapper is first created, so each instance
		// registers it once.
		if (mSsoLogin == null)
		{
		    mSsoLogin = new SsoLoginWrapper(DataProviderFactory.getApplicationContext(),new DefaultSsoRemoteRequestParam());
		    mSsoLogin.regSsoStateListener(new SsoStateListener());
		}
		session.sendClearSessionBroadcast();
	}
	
	public static String getNick()
	{
         return session != null ? session.getNick() : "";
	}
	/**
	 * Reacts when some account logs in through SSO.
	 */
	public class SsoStateListener implements SsoStatesChangedListener
    {

        @Override
        public void onSsoLogin(String username, String extra)
        {// 登录的用户与当前nick不同时清除会话
            String nick = AutoLoginBiz.getNick();
            Log.d("ssologin", "SsoStateListener onSsoLogin  " + username + " getNick:" + nick);
            // When no nick is stored nothing happens; a null username would throw here.
            if ((!TextUtils.isEmpty(nick)) && (!username.equals(nick)))
            {
                // Clears both the auto-login token and the session, so the next autoLogin call
                // goes straight to userLogin.
                AutoLoginBiz.session.clearAutoLoginInfo();
                AutoLoginBiz.session.clearSessionInfo();
                sendBroadcast(LoginAction.SSO_LOGIN_ACTION);
            }
        }

        @Override
        public void onSsoLogout(String username, String extra)
        {

            Log.d("ssologin", "SsoStateListener onSsoLogout ");
        }
    }
	
    public void sendBroadcast(LoginAction action)
	{
		sendBroadcast(action, false);
	}
	
	/**
	 * The intent action is the enum constant's name, and the intent also carries the showToast
	 * flag and browserRefUrl. A null action sends nothing.
	 */
	public void sendBroadcast(LoginAction action, boolean showToast)
	{
		if (action != null)
		{
			Intent intent = new Intent();
			intent.setAction(action.name());
			intent.putExtra("showToast", showToast);
			
			if(!TextUtils.isEmpty(LoginStatus.browserRefUrl)){
			    this.browserRefUrl = LoginStatus.browserRefUrl;
			}
            intent.putExtra("browserRefUrl", browserRefUrl);
			// LocalBroadcastManager delivers only to receivers registered in this app's process.
			LocalBroadcastManager.getInstance(DataProviderFactory.getApplicationContext()).sendBroadcast(intent);
			Log.d(TAG, "sendBroadcast:"+ action);
		}
	}
	
	/**
	 * 登录
	 * @param context
	 */
    public void sdkLogin(Context context) {
		// A missing application context is reported as a login failure, not as an exception.
		if(DataProviderFactory.getApplicationContext() != null){
		    if (mSsoLogin == null)
	        {
	            mSsoLogin = new SsoLoginWrapper(DataProviderFactory.getApplicationContext(),
	                    new DefaultSsoRemoteRequestParam());
	            mSsoLogin.regSsoStateListener(new SsoStateListener());
	        }
	        try
        	{
        	    // Session-only cookies are cleared before the login UI starts.
        	    session.clearSessionOnlyCookie();
        		Log.d(TAG, "start sdk login");
	            if(aliuserLogin == null){
				    aliuserLogin = new AliUserLogin();
				    Log.i(TAG, "new AliUserLogin");
				}
				// The referer JSON is passed through, which may still be null if autoLogin was
				// never called or generateApiReferer failed.
				aliuserLogin.apiRefererJson = apiRefererJson;
				aliuserLogin.setupLogn(context);
				Log.i(TAG, "aliuserLogin.setupLogn");
        	} catch(Exception e)
        	{
        		e.printStackTrace();
        		sendBroadcast(LoginAction.NOTIFY_LOGIN_FAILED);
        		Log.d(TAG, "login failed: Exception:" + e.getMessage());
        	}
		}
		else
		{
			sendBroadcast(LoginAction.NOTIFY_LOGIN_FAILED);
			Log.d(TAG, "DataProviderFactory.getApplicationContext() is null");
		}
        
    }
	
	/**
	 * 分享sso token
	 * @param ssoToken
	 * @param username
	 * @param headPicLink
	 */
	public void syncShareSsoToken(String ssoToken, String username,String headPicLink)
    {
        session.setSsoToken(ssoToken);
        try
        {
            if (mSsoLogin == null)
            {
                mSsoLogin = new SsoLoginWrapper(DataProviderFactory.getApplicationContext(), new DefaultSsoRemoteRequestParam());
                mSsoLogin.regSsoStateListener(new SsoStateListener());
            }
            Log.d(TAG, "start shareSsoToken. username=" + username);
            // Only the two checked SSO exceptions are caught and recorded as event 21007; any
            // other exception propagates to the caller.
            mSsoLogin.shareSsoToken(ssoToken, username,headPicLink, mSsoLogin.taobaoAccountType());
        } catch (SsoManager.UnauthorizedAccessException e)
        {
            // 增加埋点
            TBS.Ext.commitEvent("SSO UnauthorizedAccessException", 21007, e.getMessage(), new Date(
                    System.currentTimeMillis()).toString());
            e.printStackTrace();
        } catch (AuthenticatorException e)
        {
            // 增加埋点
            TBS.Ext.commitEvent("SSO AuthenticatorException", 21007, e.getMessage(), new Date(
                    System.currentTimeMillis()).toString());
            e.printStackTrace();
        }

    }
	
	/**
	 * 更新session过期的时间
	 * @param expire
	 * @param serverTime
	 * @return
	 */
	public long adjustSessionExpireTime(long expire, long serverTime) {
        // serverTime and expire are treated as seconds, like now. With skew, for example now=1000,
        // serverTime=900, expire=5000, the result is 100+5000=5100. With skew and expire<=0, the
        // result is now plus 86400, one day. When now<=serverTime, expire is returned unchanged.
        long now = System.currentTimeMillis() / 1000;//seconds
        if (now > serverTime) {// 本地时间与服务器时间有差异
            if(expire > 0){
                expire = (now - serverTime) + expire;
            } else {
                expire = now + 24*60*60;// 缺省一天
            }
        }
        return expire;
    }
}
