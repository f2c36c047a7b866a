/*
 * Activity that only starts TCMSService and then finishes at once, so launching it brings the
 * service up without leaving a screen open.
 */
package com.alibaba.tcms.service;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class MonitorActivity  extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("MonitorActivity", "onCreate");  
		Intent i = new Intent();
		i.setComponent(new ComponentName(MonitorActivity.this,
				TCMSService.class.getName()));
		startService(i);
		finish();
	}
}
