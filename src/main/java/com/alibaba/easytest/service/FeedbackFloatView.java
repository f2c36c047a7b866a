/*
 * Wires the panel's feedback item so that a tap records an analytics event, resets the panel
 * through inifloatingview and opens FeedbackActivity; getParams takes no parameters.
 */
package com.alibaba.easytest.service;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.ali.user.aliuserlogindemo.LoginApplication;
import com.alibaba.easytest.R;
import com.alibaba.easytest.perfcontrol.FeedbackActivity;
import com.taobao.statistic.TBS;

import java.util.HashMap;

public class FeedbackFloatView implements ServiceFloatViewInterface{
	private Context context;
	private LoginApplication loginApp;
	public FeedbackFloatView(Context context){
		this.context = context;
		// The cast needs the application object as context; any other Context throws
		// ClassCastException here.
		loginApp = (LoginApplication)context;
	}
	@Override
	public void floatViewOperate(final FloatingPanel panel,final Context context) {
		View fb = panel.getFloatingView().findViewById(R.id.feedbackitem);
		fb.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TBS.Ext.commitEvent("feedback_panel", null);
				panel.inifloatingview();
				Intent in = new Intent(context,FeedbackActivity.class);	
				// NEW_TASK lets the activity start from a non-activity context, and CLEAR_TOP with
				// SINGLE_TOP reuses a running FeedbackActivity instead of stacking a second one.
				in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				context.startActivity(in);
			}
		});
	}
	@Override
	public void getParams(HashMap params) {
		
	}
}
