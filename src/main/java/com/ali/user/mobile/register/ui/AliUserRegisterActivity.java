package com.ali.user.mobile.register.ui;

import android.view.View;
import android.widget.EditText;

import com.ali.user.mobile.base.BaseFragmentActivity;
import com.ali.user.mobile.register.param.RegistParam;
import com.ali.user.mobile.ui.widget.AUTitleBar;
import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.EActivity;
import com.googlecode.androidannotations.annotations.Extra;
import com.googlecode.androidannotations.annotations.ViewById;

/**
 * The register screen (started as AliUserRegisterActivity_): the account to register, taken from
 * extra "registParam" when the caller gives one; back closes it. The sign-in service offers no
 * registration call here, so the screen goes no further.
 */
@EActivity(resName = "alimember_activity_register")
public class AliUserRegisterActivity extends BaseFragmentActivity {

	@Extra("registParam")
	RegistParam registParam;

	@ViewById(resName = "alimember_register_titlebar")
	AUTitleBar titleBar;

	@ViewById(resName = "registAccount")
	EditText registAccount;

	@AfterViews
	void initViews() {
		titleBar.setBackButtonListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		if (registParam != null) {
			registAccount.setText(registParam.registAccount);
		}
	}
}
