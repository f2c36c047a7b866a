package com.ali.user.mobile.register.ui;

import android.os.Bundle;

import com.ali.user.mobile.base.BaseFragmentActivity;
import com.ali.user.mobile.security.ui.R;

/**
 * The screen that sets a new account's login password after its e-mail was activated (extras
 * "token", "opendialog"). The sign-in service can't be had, so it only shows its title.
 */
public class AliUserRegisterSetLoginPassword_ extends BaseFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.alimember_set_login_password);
    }
}
