package com.ali.user.mobile.sms.ui;

import android.os.Bundle;

import com.ali.user.mobile.base.BaseFragmentActivity;
import com.ali.user.mobile.security.ui.R;

/** The SMS check screen of a login. The sign-in service can't be had, so it only shows its title. */
public class SMSBizActivity_ extends BaseFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.alimember_sms_check);
    }
}
