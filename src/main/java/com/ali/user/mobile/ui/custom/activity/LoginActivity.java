package com.ali.user.mobile.ui.custom.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;

import com.ali.user.mobile.base.BaseFragmentActivity;
import com.ali.user.mobile.common.api.AliUserLogin;
import com.ali.user.mobile.common.api.LoginBizNotifier;
import com.ali.user.mobile.login.param.LoginParam;
import com.ali.user.mobile.security.ui.R;
import com.alipay.aliusergw.biz.shared.processer.login.UnifyLoginRes;

/**
 * The login screen: hosts the UI config's login fragment in R.id.loginContainer, with this
 * screen's extras as its arguments ("key_loginParam", "from_register", "startTime"), and passes
 * the login steps the page announces (local "com.ali.user.login.biz.NOTIFYBIZ": loginPre,
 * loginPost, loginFail) on to the app's OnLoginCaller. Leaving it (back) is a cancel.
 */
public class LoginActivity extends BaseFragmentActivity {

    private final BroadcastReceiver mBizReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String step = intent.getStringExtra("currentStep");
            UnifyLoginRes loginRes = (UnifyLoginRes) intent.getSerializableExtra("loginRes");
            if ("loginPre".equals(step)) {
                notifier().preNotify(loginRes);
            } else if ("loginPost".equals(step)) {
                notifier().postNotify(loginRes);
            } else if ("loginFail".equals(step)) {
                notifier().failNotify();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alimember_activity_login);
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mBizReceiver,
                new IntentFilter("com.ali.user.login.biz.NOTIFYBIZ"));
        if (savedInstanceState == null) {
            Bundle arguments = getIntent().getExtras();
            // the pages read their LoginParam from the arguments whenever there are any
            if (arguments != null && !arguments.containsKey("key_loginParam")) {
                arguments.putSerializable("key_loginParam", new LoginParam());
            }
            Fragment fragment = createFragment();
            fragment.setArguments(arguments);
            getSupportFragmentManager().beginTransaction().add(R.id.loginContainer, fragment).commit();
        }
    }

    /** The page: the login UI config's fragment. */
    protected Fragment createFragment() {
        return Fragment.instantiate(this, AliUserLogin.getLoginUIConfig().getCustomFragment().getName());
    }

    /** Leaves the login: the app is told of the cancel. */
    public void finishCurrentAndNotify() {
        notifier().cancelNotify();
        finish();
    }

    @Override
    public void onBackPressed() {
        finishCurrentAndNotify();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mBizReceiver);
        super.onDestroy();
    }

    private LoginBizNotifier notifier() {
        return new LoginBizNotifier(getApplicationContext(), AliUserLogin.getOnLoginCaller());
    }
}
