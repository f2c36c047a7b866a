package com.ali.user.mobile.ui.custom.activity;

import android.content.Intent;
import android.support.v4.app.Fragment;

import com.ali.user.mobile.bind.TaobaoBindFragment;

/**
 * The screen that binds an outside (Alipay) account to a Taobao account, or confirms the one
 * bound: a login screen with the bind page. Extras: "isNeedBind", "accountId", "taobaoNick".
 */
public class BindActivity extends LoginActivity {

    @Override
    protected Fragment createFragment() {
        Intent intent = getIntent();
        TaobaoBindFragment fragment = new TaobaoBindFragment();
        fragment.setNeedBind(intent.getBooleanExtra("isNeedBind", true),
                intent.getStringExtra("accountId"), intent.getStringExtra("taobaoNick"));
        return fragment;
    }
}
