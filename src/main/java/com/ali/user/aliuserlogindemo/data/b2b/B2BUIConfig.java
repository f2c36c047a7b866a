/*
 * Login UI settings that install a default ButtonStyle and name B2BLoginFragment as the fragment
 * class to use.
 */
package com.ali.user.aliuserlogindemo.data.b2b;

import com.ali.user.mobile.common.api.ButtonStyle;
import com.ali.user.mobile.ui.custom.config.LoginUIConfig;

public class B2BUIConfig extends LoginUIConfig {

    public B2BUIConfig() {
        buttonStyle = new ButtonStyle();
        customFragment = B2BLoginFragment.class;
    }
}
