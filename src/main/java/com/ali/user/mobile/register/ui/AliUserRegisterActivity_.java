package com.ali.user.mobile.register.ui;

import android.os.Bundle;

import com.ali.user.mobile.base.BaseFragmentActivity;
import com.ali.user.mobile.security.ui.R;

/**
 * The register screen. The sign-in service can't be had and offers no registration, so it only
 * shows its title (back closes it). Extra "registParam" (RegistParam).
 */
public class AliUserRegisterActivity_ extends BaseFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.alimember_register);
    }
}
