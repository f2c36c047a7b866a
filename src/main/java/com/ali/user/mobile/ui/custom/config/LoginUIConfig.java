package com.ali.user.mobile.ui.custom.config;

import com.ali.user.mobile.common.api.ButtonStyle;

/** How the login page looks: its fragment (a LoginFragment subclass) and button style. */
public class LoginUIConfig {

    public ButtonStyle buttonStyle;
    public Class<?> customFragment;

    public Class<?> getCustomFragment() {
        return customFragment;
    }

    public void setCustomFragment(Class<?> customFragment) {
        this.customFragment = customFragment;
    }
}
