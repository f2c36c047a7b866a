/*
 * Supplies the login SDK's app-level settings on top of the application's static context:
 * environment type 3, unit deployment and the SSO login page on, SSO login override and debug off.
 */
package com.ali.user.aliuserlogindemo.data.taobao;

import com.ali.user.aliuserlogindemo.LoginApplication;
import com.ali.user.mobile.core.dataprovider.DefaultAppProvider;

public class TaobaoAppProvider extends DefaultAppProvider {

	/**
	 * The static context is read at construction time, so the provider keeps whatever value it
	 * holds then.
	 */
	public TaobaoAppProvider() {
		super(LoginApplication.context);
	}

	@Override
	public int getEnvType() {
		return 3;
	}

	@Override
	public boolean isUnitDeploy() {
		// 单元化打开
		return true;
	}

	@Override
	public boolean needSsoLogin() {
		// 是否需要支持手机淘宝覆写登录态
		return false;
	}

	@Override
	public boolean needSsoLoginPage() {
		// 是否需要支持手机淘宝登录态协同
		return true;
	}

	@Override
	public boolean isAppDebug() {
		return false;
	}

}
