/*
 * A demo screen for choosing one of six login modes from a spinner and calling the matching login
 * SDK entry point. onCreate binds the buttons, hides the mode-specific controls, then initUI reads
 * the stored mode and shows only the controls that mode needs. A spinner selection changes only
 * the in-memory loginType. The reset button writes that value to private SharedPreferences and
 * ends the process, so the choice takes effect on the next onCreate. Clicks go through onClick,
 * and each SDK helper is created on first use and reused afterwards.
 */
package com.ali.user.aliuserlogindemo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.Arrays;

import com.ali.user.biz.api.AutoLoginBiz;
import com.ali.user.mobile.api.model.Result;
import com.ali.user.mobile.common.api.AliUserBind;
import com.ali.user.mobile.common.api.AliUserLogin;
import com.ali.user.mobile.common.api.ApplyTokenLogin;
import com.ali.user.mobile.common.api.AsoBindRes;
import com.ali.user.mobile.common.api.CustomCallback;
import com.ali.user.mobile.core.dataprovider.DataProviderFactory;
import com.ali.user.mobile.register.ui.AliUserRegisterActivity_;
import com.ali.user.mobile.webview.WebViewActivity_;
import com.alibaba.easytest.R;
import com.alipay.aliusergw.biz.shared.processer.asologin.AsoLoginRes;
import com.taobao.statistic.TBS;

public class MainActivity extends Activity implements View.OnClickListener {
    /**
     * Preference key for the chosen mode; the stored value is one of the label strings, not a
     * number.
     */
    private static final String KEY_ENV_INDEX = "envIndex";

    /**
     * Spinner entries in display order. onItemSelected uses the position directly as an index
     * here, and initUI matches stored values with equals and indexOf, so the six constants below
     * must equal these entries exactly.
     */
    private static final String loginTypes[] = {"淘宝登录", "1688登录", "淘商号登录", "支付宝免登", "账号绑定", "千牛旺信登录"};

    private static final String taobaoLogin = "淘宝登录";         //自loginSDK

    private static final String aliLogin = "1688登录";           //自loginSDK

    private static final String taoSHLogin = "淘商号登录";        //自loginSDK

    private static final String asoLogin = "支付宝免登";         //支付宝

    private static final String asoBind = "账号绑定";            //支付宝

    private static final String applyToken = "千牛旺信登录";         //直接调用接口

    private static final String SHARED_PRE = "_user_aliuserlogindemo";
    private static final String TAG = "LoginApplication";

    /**
     * Starts at the first label, is replaced by the stored value in initUI, and then follows
     * spinner selections.
     */
    private String loginType = taobaoLogin;
    /**
     * Created on first click and kept for later ones; this instance is shared by the login button
     * and by the token login inside the asoLogin callback.
     */
    private AliUserLogin aliuserLogin;
    private AliUserBind aliuserBind;
    private ApplyTokenLogin applyTokenLogin;

    private Button restartBtn;
    private Button loginBtn;
    private Button registBtn;
    private Button openWebBtn;
    private Button autoLoginBtn;
    private Button asoLoginBtn;
    private Button asoBindBtn;
    private Button applyTokenBtn;
    private EditText asoLoginText;
    private Spinner spinner;
    private ArrayAdapter<String> adapter;
    private AutoLoginBiz autoLoginBiz;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        restartBtn = (Button) findViewById(R.id.reset_page);
        loginBtn = (Button) findViewById(R.id.login_page);
        registBtn = (Button) findViewById(R.id.regist_page);
        openWebBtn = (Button) findViewById(R.id.openweb_page);
        autoLoginBtn = (Button) findViewById(R.id.autologin_btn);
        asoLoginBtn = (Button) findViewById(R.id.asologin_btn);
        asoBindBtn = (Button) findViewById(R.id.asobind_btn);
        applyTokenBtn = (Button) findViewById(R.id.applytoken_btn);
        asoLoginText = (EditText) findViewById(R.id.asologin_text);
        restartBtn.setOnClickListener(this);
        loginBtn.setOnClickListener(this);
        registBtn.setOnClickListener(this);
        openWebBtn.setOnClickListener(this);
        autoLoginBtn.setOnClickListener(this);
        asoLoginBtn.setOnClickListener(this);
        asoBindBtn.setOnClickListener(this);
        applyTokenBtn.setOnClickListener(this);
        // Every mode-specific control starts hidden, and initUI reveals only the ones the stored
        // mode uses, so this must run before initUI.
        registBtn.setVisibility(View.GONE);
        asoLoginBtn.setVisibility(View.GONE);
        asoBindBtn.setVisibility(View.GONE);
        applyTokenBtn.setVisibility(View.GONE);
        asoLoginText.setVisibility(View.GONE);

        // Runs after all views are bound because it changes loginBtn text and the visibility of
        // the other controls.
        initUI();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.login_page:
                openLoginPage();
                break;
            case R.id.regist_page:
                registPage();
                break;
            case R.id.openweb_page:
                openWebPage();
                break;
            case R.id.reset_page:
                // The spinner choice is saved before the process ends so that the next onCreate
                // reads it; if either step throws, a toast is shown and the process keeps running.
                try {
                    // 设置环境
                    setEnvIndex(loginType);
                    // restart
                    restart();
                } catch (Exception e) {
                    Toast.makeText(MainActivity.this, "please input Integer", Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.autologin_btn:
                if (autoLoginBiz == null) {
                    autoLoginBiz = new AutoLoginBiz();
                }
                autoLoginBiz.autoLogin(true);
                break;
            case R.id.asologin_btn:
                if (aliuserLogin == null) {
                    aliuserLogin = new AliUserLogin();
                }
                // A non-null result's scene and token are passed to loginByToken on the same
                // aliuserLogin instance; a null result is ignored.
                CustomCallback customCallback = new CustomCallback<AsoLoginRes>() {
                    @Override
                    public void result(AsoLoginRes asoLoginRes) {
                        if (null != asoLoginRes) {
                            aliuserLogin.loginByToken(asoLoginRes.scene, asoLoginRes.token);
                        }
                    }
                };
                aliuserLogin.asoLogin("YOUR_APP_TOKEN", customCallback);
                break;
            case R.id.asobind_btn:
                if (aliuserBind == null) {
                    aliuserBind = new AliUserBind();
                }
                CustomCallback asoCallback = new CustomCallback<AsoBindRes>() {
                    @Override
                    public void result(AsoBindRes asoBindRes) {
                    }
                };
                // The code is read from the text field exactly as typed, with no check.
                String fAuthCode = asoLoginText.getText().toString();              //支付宝下发的
                aliuserBind.aso(DataProviderFactory.getApplicationContext(), fAuthCode, asoCallback);
                break;
            case R.id.applytoken_btn:
                if (applyTokenLogin == null) {
                    applyTokenLogin = new ApplyTokenLogin();
                }
                CustomCallback applyTokenCallback = new CustomCallback<Result<String>>() {
                    @Override
                    public void result(Result<String> stringResult) {

                    }
                };
                applyTokenLogin.applyToken("YOUR_APP_KEY",
                        "YOUR_TTID", null, applyTokenCallback);           //千牛提供的appkey和ttid
                break;

            default:
                break;
        }

    }

    /**
     * desc: 打开登录页面，自己Login函数example
     */
    private void openLoginPage() {
        try {
            if (aliuserLogin == null) {
                aliuserLogin = new AliUserLogin();
                Log.i(TAG, "new AliUserLogin");
            }
            // Uses the application-wide context held by LoginApplication, not this activity; any
            // exception is logged and swallowed, so the screen stays open.
            aliuserLogin.setupLogn(LoginApplication.context);
            Log.i(TAG, "aliuserLogin.setupLogn");

        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, "login failed: Exception:" + e.getMessage());
        }
    }

    private void initUI() {
        loginType = getEnvIndex();
        spinner = (Spinner) findViewById(R.id.spinner1);
        // Each mode sets the button text and may show extra controls; for example, a stored
        // asoBind value also shows asoBindBtn and asoLoginText. A stored value that matches no
        // label only gets the first label's text.
        if (loginType.equals(taobaoLogin)) {
            loginBtn.setText(taobaoLogin);
        } else if (loginType.equals(aliLogin)) {
            loginBtn.setText(aliLogin);
        } else if (loginType.equals(taoSHLogin)) {
            loginBtn.setText(taoSHLogin);
            registBtn.setVisibility(View.VISIBLE);
        } else if (loginType.equals(asoLogin)) {
            loginBtn.setText(asoLogin);
            asoLoginBtn.setVisibility(View.VISIBLE);
        } else if (loginType.equals(asoBind)) {
            loginBtn.setText(asoBind);
            asoBindBtn.setVisibility(View.VISIBLE);
            asoLoginText.setVisibility(View.VISIBLE);
        } else if (loginType.equals(applyToken)) {
            loginBtn.setText(applyToken);
            applyTokenBtn.setVisibility(View.VISIBLE);
        }
        else {
            loginBtn.setText(taobaoLogin);
        }
        // Apply the adapter to the spinner
        adapter = new ArrayAdapter<String>(MainActivity.this, android.R.layout.simple_spinner_item, loginTypes);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        // indexOf returns -1 for a stored value missing from loginTypes, and Math.max turns that
        // into 0, so the spinner falls back to the first entry.
        spinner.setSelection(Math.max(0, Arrays.asList(loginTypes).indexOf(loginType)));
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Only memory changes here; nothing is saved until the reset button is clicked.
                loginType = loginTypes[position];
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    private void registPage() {
        // 这里是埋点的代码
        TBS.Page.buttonClicked("Button_Reg");
        Context context = DataProviderFactory.getApplicationContext();
        Intent intent = new Intent(context, AliUserRegisterActivity_.class);
        // The provider's context may be the application rather than an Activity, and starting an
        // activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    private void setEnvIndex(String envIndex) {
        // commit writes synchronously, so the value is stored before restart ends the process.
        SharedPreferences sp = getSharedPreferences(SHARED_PRE, MODE_PRIVATE);
        android.content.SharedPreferences.Editor editor = sp.edit();
        editor.putString(KEY_ENV_INDEX, envIndex);
        editor.commit();
    }

    private String getEnvIndex() {
        SharedPreferences sp = getSharedPreferences(SHARED_PRE, MODE_PRIVATE);
        // Falls back to the first label when nothing has been stored yet, as on first launch.
        return sp.getString(KEY_ENV_INDEX, taobaoLogin);
    }

    private void restart() {
        // Ends the whole process; a fresh onCreate on the next launch is what applies the saved
        // mode.
        System.exit(0);
    }

    private void openWebPage() {
        Context context = DataProviderFactory.getApplicationContext();
        Intent intent = new Intent(context, WebViewActivity_.class);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        // The page address is passed as a string extra under "UrlKey".
        intent.putExtra("UrlKey", "http://www.taobao.com/");
        context.startActivity(intent);
    }
}
