package com.ali.user.biz.easylogin.mtop;

import mtopsdk.mtop.domain.BaseOutDo;

/** The auto-login API's reply (com.taobao.mtop.login.mockLogin): data.model is the session. */
public class ComTaobaoMtopLoginMockLoginResponse extends BaseOutDo {

	private ComTaobaoMtopLoginMockLoginResponseData data;

	@Override
	public ComTaobaoMtopLoginMockLoginResponseData getData() {
		return data;
	}

	public void setData(ComTaobaoMtopLoginMockLoginResponseData data) {
		this.data = data;
	}
}
