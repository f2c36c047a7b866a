/*
 * Drives single sign-on login from an account another app on the device already holds, falling
 * back to the normal login page when that fails. callSSOLogin runs on a new thread and asks an
 * SsoLoginWrapper to log in with the Taobao account type. When the user confirms, ssoLogin sends
 * the SSO token to the gateway on a background executor, records timing and failure events, then
 * moves to the main thread to notify the caller or open the login page. Outcomes are also sent as
 * local broadcasts (OPEN, SUCCESS, FAIL), and ssoLogin's statistics read the static accountType
 * that callSSOLogin sets.
 */
package com.ali.user.sso;

import android.accounts.AuthenticatorException;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.ali.user.mobile.app.service.BizServiceManager;
import com.ali.user.mobile.common.api.AliUserLogin;
import com.ali.user.mobile.core.dataprovider.DataProviderFactory;
import com.ali.user.mobile.core.thread.BackgroundExecutor;
import com.ali.user.mobile.core.thread.MainThreadExecutor;
import com.ali.user.mobile.db.LoginHistoryOperater;
import com.ali.user.mobile.login.AbsNotifyFinishCaller;
import com.ali.user.mobile.login.OnLoginCaller;
import com.ali.user.mobile.login.history.LoginHistory;
import com.ali.user.mobile.login.history.LoginHistoryManager;
import com.ali.user.mobile.login.param.LoginParam;
import com.ali.user.mobile.login.param.LoginValidType;
import com.ali.user.mobile.rpc.exception.RpcException;
import com.ali.user.sso.request.DefaultSsoRemoteRequestParam;
import com.alibaba.analytics.monitor.AppMonitor;
import com.alibaba.easytest.R;
import com.alipay.aliusergw.biz.shared.processer.login.UnifyLoginRes;
import com.taobao.android.sso.SsoManager;
import com.taobao.android.sso.UserInfo;
import com.taobao.android.ssologinwrapper.SsoLoginConfirmView;
import com.taobao.android.ssologinwrapper.SsoLoginResultListener;
import com.taobao.android.ssologinwrapper.SsoLoginWrapper;
import com.taobao.statistic.TBS;

import java.io.IOException;
import java.security.cert.CertificateException;
import java.util.Properties;

public class TaobaoSSO {
    /**
     * Static, so it is shared by all instances; callSSOLogin writes it and ssoLogin reads it for
     * the accountType property of its events.
     */
    private static String accountType;
    /**
     * Copied into the apiReferer of every SSO login request, so it must be set before the user
     * confirms the login.
     */
    public String apiRefererJson;
    /**
     * One AliUserLogin shared by all instances; every fallback path uses it to open the normal
     * login page.
     */
    private static AliUserLogin aliuserLogin = new AliUserLogin();

    /**
     * uiContext is kept for the UI callbacks and the fallback login page, while the wrapper itself
     * is built on the application context.
     */
    public void callSSOLogin(final Context uiContext, final OnLoginCaller onLoginCaller) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Context context = uiContext.getApplicationContext();
                final SsoLoginWrapper ssoLoginWrapper = new SsoLoginWrapper(context, new DefaultSsoRemoteRequestParam());
                accountType = ssoLoginWrapper.taobaoAccountType();
                try {
                    // The second argument is the data provider's needSsoLoginPage flag, passed
                    // through unchanged to the wrapper.
                    ssoLoginWrapper.loginWithType(ssoLoginWrapper.taobaoAccountType(),
                            DataProviderFactory.getDataProvider().needSsoLoginPage(),
                            uiContext,
                            new SsoLoginResultListener() {
                                @Override
                                public void onSsoLoginClicked(UserInfo ui) {
                                    // The user picked the shared account, so the token in this
                                    // UserInfo goes on to the gateway exchange.
                                    ssoLogin(ssoLoginWrapper, uiContext, ui, onLoginCaller);
                                }

                                @Override
                                public void onFailedResult(String code) {
                                    // Any failure code the wrapper reports leads to the normal
                                    // login page, and the code itself is not looked at.
                                    aliuserLogin.openLoginPage(uiContext);
                                }

                                @Override
                                public SsoLoginConfirmView onConfirmUIShowed(SsoLoginConfirmView view) {
                                    // Tells local listeners that a login screen opened; the
                                    // confirm view is returned unchanged.
                                    LocalBroadcastManager.getInstance(DataProviderFactory.getApplicationContext()).sendBroadcast(new Intent("com.ali.user.sdk.login.OPEN"));
                                    return view;
                                }
                            });
                } catch (SsoManager.UnauthorizedAccessException e) {
                    e.printStackTrace();
                    aliuserLogin.openLoginPage(uiContext);
                } catch (AuthenticatorException e) {
                    e.printStackTrace();
                    aliuserLogin.openLoginPage(uiContext);
                } catch (CertificateException e) {
                    e.printStackTrace();
                    aliuserLogin.openLoginPage(uiContext);
                } catch (IOException e) {
                    e.printStackTrace();
                    aliuserLogin.openLoginPage(uiContext);
                }
            }
        }).start();
    }


    protected void ssoLogin(final SsoLoginWrapper ssoLoginWrapper, final Context context, final UserInfo userinfo, final OnLoginCaller onLoginCaller) {
        // The cost event starts here on the calling thread and ends once the gateway returns, so
        // the measured time includes the executor queue wait.
        TBS.Ext.commitEventBegin("Event_SsoLoginCost", null);
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                final LoginParam loginParam = new LoginParam();
                loginParam.ssoToken = userinfo.mSsoToken;
                loginParam.loginType = userinfo.mAccountType;
                // Tells the gateway to validate the login by SSO token instead of by password.
                loginParam.validateTpye = LoginValidType.WITH_SSOTOKEN;
                loginParam.apiReferer = apiRefererJson;
                try {
                    // Blocking gateway call; an RpcException skips all the event reporting below
                    // and goes to the network-error branch.
                    final UnifyLoginRes unifyLoginRet = BizServiceManager.getUserLoginService().unifyLoginAppGW(loginParam);
                    Properties properties = new Properties();
                    properties.setProperty("accountType", accountType);
                    properties.setProperty("appName", DataProviderFactory.getDataProvider().getAppId());
                    TBS.Ext.commitEventEnd("Event_SsoLoginCost", properties);

                    // A null result and success == false both count as failures; with a null
                    // result the error code and message are sent as empty strings.
                    if (unifyLoginRet == null || !unifyLoginRet.success) {
                        Properties p = new Properties();
                        p.setProperty("accountType", accountType);
                        p.setProperty("errorCode", unifyLoginRet == null ? "" : unifyLoginRet.code);
                        p.setProperty("appName", DataProviderFactory.getDataProvider().getAppId());
                        TBS.Ext.commitEvent("Event_SsoLoginFail", p);
                        AppMonitor.Alarm.commitFail("Page_SsoLogin", "ssoLogin", unifyLoginRet == null ? "" : unifyLoginRet.code, unifyLoginRet == null ? "" : unifyLoginRet.msg);
                    }
                    // Toasts, callbacks and the login page must run on the main thread, so the
                    // result is handed over here.
                    MainThreadExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            if (unifyLoginRet != null && unifyLoginRet.success) {//ssologin success
                                AppMonitor.Alarm.commitSuccess("Page_SsoLogin", "ssoLogin");
                                notifyCaller(unifyLoginRet, onLoginCaller);
                            } else {//fail然后跳登录页面
                                // Only for error code "1002" is the shared account logged out
                                // through the wrapper, on a background thread; the login page
                                // still opens right away without waiting for it.
                                if (unifyLoginRet != null && "1002".equals(unifyLoginRet.code)) {
                                    BackgroundExecutor.execute(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                ssoLoginWrapper.logout(userinfo.mNick, userinfo.mAccountType);
                                            } catch (SsoManager.UnauthorizedAccessException e) {
                                                e.printStackTrace();
                                            } catch (AuthenticatorException e) {
                                                e.printStackTrace();
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                                }
                                toLogin(context);
                            }
                        }
                    });
                } catch (RpcException e) {
                    // A network failure shows a toast and opens the login page directly, without
                    // the FAIL broadcast that toLogin sends.
                    MainThreadExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, R.string.alimember_network_error_check_network, Toast.LENGTH_LONG).show();
                            aliuserLogin.openLoginPage(context);
                        }
                    });
                }
            }
        });
    }

    /**
     * Opens the normal login page and tells local listeners that the SSO attempt failed.
     */
    private void toLogin(Context context) {
        aliuserLogin.openLoginPage(context);
        LocalBroadcastManager.getInstance(DataProviderFactory.getApplicationContext()).sendBroadcast(new Intent("com.ali.user.sdk.login.FAIL"));
    }


    /**
     * 登录成功后，触发回调接口
     */
    private void notifyCaller(final UnifyLoginRes getToken, final OnLoginCaller onLoginCaller) {
        // Does nothing if either argument is null, so no callback, broadcast or history entry
        // happens.
        if (onLoginCaller != null && getToken != null) {
            // The SUCCESS broadcast goes out only when the caller's filter calls notifyPacelable,
            // so the caller decides whether and when success is announced.
            onLoginCaller.filterLogin(getToken, new AbsNotifyFinishCaller() {
                @Override
                public void notifyPacelable(Parcelable result) {
                    LocalBroadcastManager.getInstance(DataProviderFactory.getApplicationContext()).sendBroadcast(new Intent("com.ali.user.sdk.login.SUCCESS"));
                }
            });

            // History is written on a background thread as the Taobao nick, the current time, type
            // "taobao" and the head image; any exception is only printed.
            if (onLoginCaller.isSaveHistory()) {
                BackgroundExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            LoginHistoryManager operater = new LoginHistoryOperater();
                            operater.updateHistory(new LoginHistory(
                                    getToken.taobaoNick,
                                    System.currentTimeMillis(),
                                    "taobao", getToken.headImg));
                            operater.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }
    }
}
