package com.ali.user.biz.easylogin.mtop;

import com.ali.user.biz.api.LoginDataModel;

import mtopsdk.mtop.domain.IMTOPDataObject;

/** The auto-login reply's data: the new session. */
public class ComTaobaoMtopLoginMockLoginResponseData implements IMTOPDataObject {

	public LoginDataModel model;
}
