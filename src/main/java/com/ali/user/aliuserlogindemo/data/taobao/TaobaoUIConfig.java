/*
 * Configures the login UI to use TaobaoLoginFragment; the constructor assigns the inherited
 * customFragment field first, because the overridden setter reads that field rather than its
 * argument.
 */
package com.ali.user.aliuserlogindemo.data.taobao;

import com.ali.user.mobile.ui.custom.config.LoginUIConfig;

public class TaobaoUIConfig extends LoginUIConfig {
	
	public TaobaoUIConfig(){
		customFragment = TaobaoLoginFragment.class;
		setCustomFragment(customFragment);
	}

	@Override
	public Class<?> getCustomFragment() {
		return super.getCustomFragment();
	}

	/**
	 * 始终使用当前字段中的fragment，忽略传入参数
	 */
	@Override
	public void setCustomFragment(Class<?> customFragment) {
		super.setCustomFragment(this.customFragment);
	}
	
	
}
