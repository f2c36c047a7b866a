package com.alibaba.easytest.perfcontrol;

import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import com.alibaba.easytest.R;

/**
 * Dialog-style notice opened by the panel's root-only tools (logcat, screenshot, weak network,
 * monkey) when the phone has no root. "Know" closes it.
 */
public class RootnotifyActivity extends TBSActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_rootnotify);
		createPage("root提醒页面");

		getWindow().setLayout(android.view.ViewGroup.LayoutParams.MATCH_PARENT,
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		Display d = getWindowManager().getDefaultDisplay();
		WindowManager.LayoutParams p = getWindow().getAttributes();
		p.width = (int) (d.getWidth() * 0.9);
		getWindow().setAttributes(p);

		findViewById(R.id.notifyrootknow).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
