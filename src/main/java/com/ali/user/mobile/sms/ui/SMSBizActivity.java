package com.ali.user.mobile.sms.ui;

import android.os.Bundle;

import com.ali.user.mobile.base.BaseFragmentActivity;
import com.ali.user.mobile.security.ui.R;
import com.googlecode.androidannotations.annotations.EActivity;

/**
 * The SMS check screen of a login (started as SMSBizActivity_, with no extras). The sign-in
 * service sends no SMS here, so it only shows its title.
 */
@EActivity
public class SMSBizActivity extends BaseFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.alimember_sms_check);
	}
}
