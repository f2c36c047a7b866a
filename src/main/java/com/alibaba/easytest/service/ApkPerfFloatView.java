/*
 * Wires the panel's apkperfermance button so that a tap resets the floating panel and then opens
 * SecuritySelectActivity in a new task. The package name and job id given to the constructor are
 * passed along as the packagename and jobid extras.
 */
package com.alibaba.easytest.service;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;

import com.alibaba.easytest.R;
import com.alibaba.easytest.perfcontrol.SecuritySelectActivity;

import java.util.HashMap;

public class ApkPerfFloatView implements ServiceFloatViewInterface {
	private String packageName;
	private String jobId;
	public ApkPerfFloatView(String packageName, String jobId) {
		this.packageName = packageName;
		this.jobId = jobId;
	}

	@Override
	public void floatViewOperate(final FloatingPanel floatView,
			final Context context) {
		Button captureView = (Button) floatView.getFloatingView().findViewById(
				R.id.apkperfermance);
		captureView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				floatView.inifloatingview();
				Intent intent = new Intent(context,
						SecuritySelectActivity.class);
				// Starting an activity from a context that is not an activity needs
				// FLAG_ACTIVITY_NEW_TASK, or the start can fail.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("packagename", packageName);
				intent.putExtra("jobid", jobId);
				context.startActivity(intent);
			}
		});
	}

	/**
	 * Left empty: nothing is read from the map, and both values come only from the constructor.
	 */
	@Override
	public void getParams(HashMap param) {
	}
}
