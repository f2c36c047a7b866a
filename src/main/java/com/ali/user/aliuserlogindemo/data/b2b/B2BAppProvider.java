/*
 * Feeds fixed configuration values to the login SDK by overriding DefaultAppProvider, bound to the
 * context held in LoginApplication.
 */
package com.ali.user.aliuserlogindemo.data.b2b;

import com.ali.user.aliuserlogindemo.LoginApplication;
import com.ali.user.mobile.core.dataprovider.DefaultAppProvider;

public class B2BAppProvider extends DefaultAppProvider {
    public B2BAppProvider() {
        // Reads LoginApplication.context when the provider is constructed, so the superclass gets
        // whatever value that field holds at that moment.
        super(LoginApplication.context);
    }

    @Override
    public int getSite(){
        return 3;
    }
    /** 当前运行环境 */
    @Override
    public int getEnvType() {
        return 1;
    }
    /** 是否进行单元化登录 */
    @Override
    public boolean isUnitDeploy() {
        return true;
    }
    /** 是否进行SSO静默登录 */
    @Override
    public boolean needSsoLogin(){
        return false;
    }
    /** 是否需要进行SSO登录页面 */
    @Override
    public boolean needSsoLoginPage(){
        return true;
    }
}
