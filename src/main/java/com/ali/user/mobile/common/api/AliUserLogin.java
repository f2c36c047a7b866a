package com.ali.user.mobile.common.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.ali.user.mobile.core.dataprovider.DataProviderFactory;
import com.ali.user.mobile.core.dataprovider.IDataProvider;
import com.ali.user.mobile.login.OnLoginCaller;
import com.ali.user.mobile.login.param.LoginParam;
import com.ali.user.mobile.ui.custom.activity.LoginActivity;
import com.ali.user.mobile.ui.custom.config.LoginUIConfig;
import com.ali.user.sso.TaobaoSSO;
import com.ali.user.sso.init.SSOInit;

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
}
