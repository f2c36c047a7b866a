package com.ali.user.mobile.register.ui;

import android.os.Bundle;

import com.ali.user.mobile.base.BaseFragmentActivity;
import com.ali.user.mobile.security.ui.R;
import com.googlecode.androidannotations.annotations.EActivity;
import com.googlecode.androidannotations.annotations.Extra;

/**
 * The screen that follows an e-mail activation (started as AliUserRegisterSetLoginPassword_):
 * extra "token" is the new account's, "opendialog" tells it to say that the e-mail is activated.
 */
@EActivity
public class AliUserRegisterSetLoginPassword extends BaseFragmentActivity {

	@Extra("token")
	String token;

	@Extra("opendialog")
	boolean openDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.alimember_set_login_password);
		if (openDialog) {
			alert(null, getString(R.string.alimember_email_activated), getString(R.string.alimember_iknow), null, null, null);
		}
	}
}
