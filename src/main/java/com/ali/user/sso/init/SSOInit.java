/*
 * Turns the login SDK's environment index into the environment code of the SSO wrapper, using one
 * static switch.
 */
package com.ali.user.sso.init;

import com.taobao.android.ssologinwrapper.utils.Utils;

/**
 * @Description: sso环境配置切换
 */
public class SSOInit {

    public static void setGWUrl(int enviroment) {
        // Indexes 0, 1 and 4 map to 3, index 2 maps to 2, and index 3 plus any value not listed,
        // including negatives, maps to 1.
        switch (enviroment) {
            case 0:
                Utils.switchEnviroment(3);
                break;
            case 1:
                Utils.switchEnviroment(3);
                break;
            case 2:
                Utils.switchEnviroment(2);
                break;
            case 3:
                Utils.switchEnviroment(1);
                break;
            case 4:
                Utils.switchEnviroment(3);
                break;
            default:
                Utils.switchEnviroment(1);
                break;
        }
    }
}
