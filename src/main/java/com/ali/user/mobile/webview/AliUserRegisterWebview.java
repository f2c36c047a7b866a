/*
 * A registration web page activity that catches navigation URLs carrying actions and turns them
 * into native steps: opening login, email activation, dialogs or title changes. Email activation
 * runs doEmailRegister on a background thread, which sends the stored token and the URL to the
 * register service and passes the result to afterEmailRegister on the UI thread. That method opens
 * the set-password screen on success, or a dialog leading to register or login on failure. The
 * mNick flag from the launching intent decides whether leaving the page asks for confirmation.
 */
package com.ali.user.mobile.webview;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import com.ali.user.mobile.app.service.BizServiceManager;
import com.ali.user.mobile.core.config.AppIdConfig;
import com.ali.user.mobile.core.dataprovider.DataProviderFactory;
import com.ali.user.mobile.core.util.SDKDialogHelper;
import com.ali.user.mobile.login.param.LoginParam;
import com.ali.user.mobile.register.service.UserRegisterService;
import com.ali.user.mobile.register.ui.AliUserRegisterActivity_;
import com.ali.user.mobile.register.ui.AliUserRegisterSetLoginPassword_;
import com.ali.user.mobile.rpc.exception.RpcException;
import com.ali.user.mobile.security.ui.R;
import com.ali.user.mobile.ui.custom.activity.LoginActivity;
import com.ali.user.mobile.utils.BundleUtil;
import com.alibaba.analytics.monitor.AppMonitor;
import com.alipay.aliusergw.biz.shared.processer.register.vo.EmailActivateRes;
import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.Background;
import com.googlecode.androidannotations.annotations.EActivity;
import com.googlecode.androidannotations.annotations.UiThread;
import com.taobao.statistic.TBS;

import java.util.Properties;

@EActivity(resName = "alimember_activity_webview")
public class AliUserRegisterWebview extends WebViewActivity {
	
	protected UserRegisterService mService;
	/**
	 * URLs containing this text are handled here even when checkWebviewBridge rejects them.
	 */
	private String active_url = "_ap_action=registerActive";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate so it already holds while the inherited setup runs.
		isLoginObserver = true;
		super.onCreate(savedInstanceState);
		mNick = getIntent().getBooleanExtra("nick", false);
	}
	
	@Override
	@AfterViews
	protected void initBackButton(){
		// Applies only to the TAOBAO app id: without nick the back button asks before leaving, and
		// with nick it is hidden.
		if(AppIdConfig.currentAppId().equals("TAOBAO")){
			if(!mNick){		
				mAPTitleBar.setBackButtonListener(new View.OnClickListener() {
	
					@Override
					public void onClick(View v) {
						exitDialog();
					}
				});
			}else{
				mAPTitleBar.setBackButtonVisiable(false);
			}
		}
	}
	
	@SuppressLint("NewApi")
	@Override
	protected boolean overrideUrlLoading(WebView view, String url) {
		if (checkWebviewBridge(url) || url.contains(active_url)) {
			allowReadTitle = true;
			Uri uri = Uri.parse(url);
	    	// The query string becomes a Bundle; a missing _ap_action falls back to the action
	    	// parameter.
	    	Bundle extra = BundleUtil.serialBundle(uri.getQuery());
	    	String action = extra.getString("action");
	    	String loginId = extra.getString("loginId");
	    	String title = extra.getString("title");
	    	String _ap_action = extra.getString("_ap_action");
	    	String msg = extra.getString("msg");
	    	if (TextUtils.isEmpty(_ap_action)) {
				_ap_action = action;
			}
	    	String isSetNick = extra.getString("setNick");
	    	String token = extra.getString("token");
	    	
	    	// Checked in order. Any action consumes the URL, even an unrecognised one, which then
	    	// does nothing. Next, setNick "true" goes to login with the stack cleared. Next, a
	    	// title updates the bar and the URL loads in this view. For example,
	    	// "?action=login&loginId=a" calls goLogin("a", null, false). Anything else goes to the
	    	// parent.
	    	if (!TextUtils.isEmpty(_ap_action)) {
	    		if ("login".equals(_ap_action)) {
					goLogin(loginId, null, false);
				} else if("registerActive".equals(_ap_action)){
					doEmailRegister(url);
				} else if ("openDialog".equals(_ap_action)) {
					openDialog(msg);
				}
	    		return true;
	    	}else if(!TextUtils.isEmpty(isSetNick) && "true".equals(isSetNick)){
	    		goLogin(loginId, token, true);
	    		return true;
	    	}else if (!TextUtils.isEmpty(title)) {
				allowReadTitle = false;
				mAPTitleBar.setTitleText(title);
				view.loadUrl(url);
				return true;
			}
		}
		return super.overrideUrlLoading(view, url);
	}
	
	/**
	 * Null arguments leave the matching LoginParam field unset. With clearTop this activity
	 * finishes and the flags bring an existing login activity to the top. The from_register extra
	 * is always added.
	 */
	private void goLogin(String loginId, String token, boolean clearTop){
		Intent loginIntent = new Intent(this, LoginActivity.class);
		LoginParam loginParam = new LoginParam();
		if(loginId != null){
			loginParam.loginAccount = loginId;
		}
		if(token != null){
			loginParam.token =  token;
		}
		loginIntent.putExtra("key_loginParam", loginParam);
		if(clearTop){
			loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			loginIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			finish();
		}
        loginIntent.putExtra("from_register", true);
        startActivity(loginIntent);
	}
	
	private void goRegister(){
		Intent registerIntent = new Intent(this, AliUserRegisterActivity_.class);
		// CLEAR_TOP with SINGLE_TOP reuses a register activity already in the task and closes the
		// activities above it.
		registerIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		registerIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(registerIntent);
	}
	
	/**
	 * Runs off the UI thread. An RpcException hides the progress and goes to the shared dialog
	 * helper; otherwise afterEmailRegister hides it on the UI thread.
	 */
	@Background
	protected void doEmailRegister(String url) {
		try {
			showProgress("");
			mService = BizServiceManager.getUserRegisterService();
			EmailActivateRes res = mService.verifyEmailAndVerification(mToken, url);
			afterEmailRegister(res);
		} catch (RpcException e) {
			dismissProgress();
            SDKDialogHelper.getInstance().rpcExceptionHandler(e);
		}
	}
	
	@UiThread
	protected void afterEmailRegister(EmailActivateRes res) {

		dismissProgress();
		// A null result only hides the progress. Status 200 logs success, opens the set-password
		// screen with the returned token and finishes this page. Any other status is logged with
		// its code and memo, then shown in a dialog whose button depends on the code.
		if (res != null) {
			int resultCode = res.resultStatus;
			if (resultCode == 200) {
				AppMonitor.Alarm.commitSuccess("Page_EmailReg", "EmailReg");
				Properties p = new Properties();
				// Properties rejects null values, so a missing email is logged as an empty string.
				p.setProperty("email", res.email == null ?"":res.email);
				TBS.Ext.commitEvent("Event_RegEmailAuthSuccess", p);
				Intent emailRegisterintent = new Intent(this, AliUserRegisterSetLoginPassword_.class);
				emailRegisterintent.putExtra("token", res.token);
				emailRegisterintent.putExtra("opendialog", true);
				startActivity(emailRegisterintent);

				finish();
			} else {
				Properties p = new Properties();
				p.setProperty("email", res.email == null ?"":res.email);
				p.setProperty("errorCode", String.valueOf(res.resultStatus));
				p.setProperty("appName", DataProviderFactory.getDataProvider().getAppId());
				TBS.Ext.commitEvent("Event_EmailRegFail", p);
				AppMonitor.Alarm.commitFail("Page_EmailReg", "EmailReg", String.valueOf(res.resultStatus),
						res.memo);
				// 3010 offers rejoining through goRegister, and 3011 offers login prefilled with
				// the returned email. Other codes show only a confirm button.
				if (resultCode == 3010) {
					String title = "";
					String tips = res.memo;
					String okbuttonstr = getResources().getString(R.string.alimember_rejoin);
					DialogInterface.OnClickListener pOnClickListener = new DialogInterface.OnClickListener() {
						
						public void onClick(DialogInterface dialog, int which) {
							goRegister();
							
						}
					};
					String cancelButtonStr = null;
					DialogInterface.OnClickListener nOnClickListener = null;
					alert(title, tips, okbuttonstr, pOnClickListener, cancelButtonStr, nOnClickListener);
				} else if (resultCode == 3011) {
					String title = "";
					String tips = res.memo;
					String okbuttonstr = getResources().getString(R.string.alimember_dologin);
					DialogInterface.OnClickListener pOnClickListener = new DialogInterface.OnClickListener() {
						
						public void onClick(DialogInterface dialog, int which) {
							goLogin(res.email,  null, false);
							
						}
					};
					String cancelButtonStr = null;
					DialogInterface.OnClickListener nOnClickListener = null;
					alert(title, tips, okbuttonstr, pOnClickListener, cancelButtonStr, nOnClickListener);
				} else {
					String title = "";
					String tips = res.memo;
					String okbuttonstr = getResources().getString(R.string.alimember_comfirm);
					DialogInterface.OnClickListener pOnClickListener = null;
					String cancelButtonStr = null;
					DialogInterface.OnClickListener nOnClickListener = null;
					alert(title, tips, okbuttonstr, pOnClickListener, cancelButtonStr, nOnClickListener);
				}
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The parent always sees the key first, but its result is dropped. Back without nick shows
		// the exit dialog and returns true; every other case returns false.
		super.onKeyDown(keyCode, event);
		if(keyCode == KeyEvent.KEYCODE_BACK && !mNick){
			exitDialog();
			return true;
		}
		return false;
	}
	
	/**
	 * A single acknowledge button with no listener; the cancel text is an empty string, not null.
	 */
	protected void openDialog(final String tips) {
		String title = "";
		String okbuttonstr = getResources().getString(R.string.alimember_iknow);
		DialogInterface.OnClickListener pOnClickListener = null;
		String cancelButtonStr = "";
		DialogInterface.OnClickListener nOnClickListener = null;
		alert(title, tips, okbuttonstr, pOnClickListener, cancelButtonStr, nOnClickListener);
	}
	
	private void exitDialog() {
		String title = "";
		String tips = getResources().getString(R.string.alimember_webview_back_msg);
		String okbuttonstr = getResources().getString(R.string.alimember_yes);
		// Yes returns to the register screen and closes this page; No has no listener.
		DialogInterface.OnClickListener pOnClickListener = new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				goRegister();
				finish();
			}
		};
		String cancelButtonStr = getResources().getString(R.string.alimember_no);
		DialogInterface.OnClickListener nOnClickListener = null;
		alert(title, tips, okbuttonstr, pOnClickListener, cancelButtonStr, nOnClickListener);
	}
}
