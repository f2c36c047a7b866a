package com.ali.user.mobile.common.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import com.ali.user.mobile.app.service.BizServiceManager;
import com.ali.user.mobile.core.dataprovider.DataProviderFactory;
import com.ali.user.mobile.core.dataprovider.IDataProvider;
import com.ali.user.mobile.core.thread.BackgroundExecutor;
import com.ali.user.mobile.core.thread.MainThreadExecutor;
import com.ali.user.mobile.core.util.SDKDialogHelper;
import com.ali.user.mobile.db.LoginHistoryOperater;
import com.ali.user.mobile.login.AbsNotifyFinishCaller;
import com.ali.user.mobile.login.LoginType;
import com.ali.user.mobile.login.OnLoginCaller;
import com.ali.user.mobile.login.history.LoginHistory;
import com.ali.user.mobile.login.param.LoginParam;
import com.ali.user.mobile.login.param.LoginValidType;
import com.ali.user.mobile.rpc.exception.RpcException;
import com.ali.user.mobile.ui.custom.activity.LoginActivity;
import com.ali.user.mobile.ui.custom.config.LoginUIConfig;
import com.ali.user.sso.TaobaoSSO;
import com.ali.user.sso.init.SSOInit;
import com.alipay.aliusergw.biz.shared.processer.asologin.AsoLoginRes;
import com.alipay.aliusergw.biz.shared.processer.login.UnifyLoginRes;

/**
 * The login SDK's entry. The app sets its data provider (DataProviderFactory), its login page
 * (setLoginUIConfig) and its OnLoginCaller at start; the results come as local broadcasts
 * "com.ali.user.sdk.login.SUCCESS" / FAIL / CANCEL / OPEN.
 */
public class AliUserLogin {

    private static LoginUIConfig sLoginUIConfig;
    private static OnLoginCaller sOnLoginCaller;

    /** Where the login was asked for (JSON); goes with the login request. */
    public String apiRefererJson;

    public static void setLoginUIConfig(LoginUIConfig loginUIConfig) {
        sLoginUIConfig = loginUIConfig;
    }

    public static LoginUIConfig getLoginUIConfig() {
        return sLoginUIConfig;
    }

    public static void setOnLoginCaller(OnLoginCaller onLoginCaller) {
        sOnLoginCaller = onLoginCaller;
    }

    public static OnLoginCaller getOnLoginCaller() {
        return sOnLoginCaller;
    }

    /**
     * Starts a login: with an account that another app shares when the provider asks for single
     * sign-on (that falls back to the login page when none is shared), else on the login page.
     */
    public void setupLogn(Context context) {
        IDataProvider provider = DataProviderFactory.getDataProvider();
        if (provider.needSsoLogin() || provider.needSsoLoginPage()) {
            SSOInit.setGWUrl(provider.getEnvType());
            TaobaoSSO sso = new TaobaoSSO();
            sso.apiRefererJson = apiRefererJson;
            sso.callSSOLogin(context, sOnLoginCaller);
        } else {
            openLoginPage(context);
        }
    }

    /** Opens the login page (LoginActivity). */
    public void openLoginPage(Context context) {
        Intent intent = new Intent(context, LoginActivity.class);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        LoginParam loginParam = new LoginParam();
        loginParam.apiReferer = apiRefererJson;
        intent.putExtra("key_loginParam", loginParam);
        intent.putExtra("startTime", System.currentTimeMillis());
        context.startActivity(intent);
    }

    /**
     * Asks the gateway for the login of the account bound to an Alipay app token; the callback
     * gets the scene and token for loginByToken (null: no bound account) on a background thread,
     * and is not called when the gateway can't be reached.
     */
    public void asoLogin(final String appToken, final CustomCallback<AsoLoginRes> callback) {
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    callback.result(BizServiceManager.getAsoLoginService().exchangeAppToken(appToken));
                } catch (RpcException e) {
                    SDKDialogHelper.getInstance().rpcExceptionHandler(e);
                }
            }
        });
    }

    /**
     * Logs in with a scene and its token, without the login page: the app's OnLoginCaller gets
     * the answer, then SUCCESS goes out (and the account joins the history); a refusal sends FAIL
     * and opens the login page.
     */
    public void loginByToken(String scene, String token) {
        final LoginParam param = new LoginParam();
        param.scene = scene;
        param.token = token;
        param.validateTpye = LoginValidType.WITH_CHECK;
        param.loginType = LoginType.TAOBAO_ACCOUNT.getType();
        param.apiReferer = apiRefererJson;
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final UnifyLoginRes res = BizServiceManager.getUserLoginService().unifyLoginWithTaobaoGW(param);
                    MainThreadExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            afterTokenLogin(res);
                        }
                    });
                } catch (RpcException e) {
                    SDKDialogHelper.getInstance().rpcExceptionHandler(e);
                }
            }
        });
    }

    private void afterTokenLogin(final UnifyLoginRes res) {
        final Context context = DataProviderFactory.getApplicationContext();
        final LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(context);
        if (res == null || !"200".equals(res.code)) {
            broadcasts.sendBroadcast(new Intent("com.ali.user.sdk.login.FAIL"));
            openLoginPage(context);
            return;
        }
        sOnLoginCaller.filterLogin(res, new AbsNotifyFinishCaller() {
            @Override
            public void notifyPacelable(Parcelable parcelable) {
                if (sOnLoginCaller.isSaveHistory()) {
                    BackgroundExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            LoginHistoryOperater history = new LoginHistoryOperater();
                            history.saveHistory(new LoginHistory(res.tbLoginId, System.currentTimeMillis(),
                                    LoginType.TAOBAO_ACCOUNT.getType(), res.headImg));
                            history.close();
                        }
                    });
                }
                broadcasts.sendBroadcast(new Intent("com.ali.user.sdk.login.SUCCESS"));
            }
        });
    }
}
