/*
 * Connects the "personalsettings" button on a floating panel to the personal settings screen.
 * floatViewOperate must be called with a panel whose floating view contains that button. A click
 * records a TBS event, calls the panel's inifloatingview and then starts PersonalSettingsActivity.
 * getParams accepts a map and does nothing.
 */
package com.alibaba.easytest.service;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.ali.user.aliuserlogindemo.LoginApplication;
import com.alibaba.easytest.R;
import com.alibaba.easytest.perfcontrol.PersonalSettingsActivity;
import com.taobao.statistic.TBS;

import java.util.HashMap;

/**
 * 个性化设置
 */
public class PersonalSettingsFloatView implements ServiceFloatViewInterface {
	private Context context;
	private LoginApplication application;

	public PersonalSettingsFloatView(Context context) {
		this.context = context;
		application = (LoginApplication) context;
	}

	@Override
	public void floatViewOperate(final FloatingPanel panel,final Context context) {
		
		View personalsettingsButton = panel.getFloatingView()
				.findViewById(R.id.personalsettings);
		
		personalsettingsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				TBS.Ext.commitEvent(
						"personalSetting_panel",
						null);
				panel.inifloatingview();
				// The intent is built from the context passed to floatViewOperate, not the field.
				// NEW_TASK lets it start from a context that is not an Activity, and CLEAR_TOP
				// with SINGLE_TOP reuse an instance already at the top.
				Intent intent = new Intent(context, PersonalSettingsActivity.class);  
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				context.startActivity(intent); 
			}
		});

	}

	@Override
	public void getParams(HashMap m) {

	}
}
