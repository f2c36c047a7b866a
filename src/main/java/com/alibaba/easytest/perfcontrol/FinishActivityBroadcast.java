/*
 * Broadcast receiver bound to a single activity, which it finishes on every broadcast it receives.
 * The registering activity chooses the action through its IntentFilter, as FeedbackActivity does
 * with createFloatingWindow.
 */
package com.alibaba.easytest.perfcontrol;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 收到广播时finish()当前Activity。
 *
 */

public class FinishActivityBroadcast extends BroadcastReceiver {
	private Activity activity=null;
	FinishActivityBroadcast(Activity activity){
		this.activity=activity;
	}
	@Override
	public void onReceive(Context context, Intent intent) {
		activity.finish();
	}

}
