/*
 * Dialog-style notice sized to 90% of the screen width, with two buttons. The record button stores
 * a tag-flag JSON with only huawei set to 1, both in the per-user SharedPreferences and, on a
 * background thread, in the cloud configuration, then closes. The other button just closes. sp and
 * configcloud exist only when LoginApplication.username is set, and each use checks them for null.
 */
package com.alibaba.easytest.perfcontrol;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;

import com.ali.user.aliuserlogindemo.LoginApplication;
import com.alibaba.easytest.R;
import com.alibaba.easytest.http.CloudConfigManager;

/**
 *	华为手机提醒页面：记录标记并同步到云端配置
 */
public class HuaweinotifyActivity extends TBSActivity {
	private SharedPreferences sp;
	private CloudConfigManager configcloud;
	private Button notifyhuaweirecord;
	private Button notifyhuaweiknow;
	private String tagflag;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_huaweinotify);
		createPage("华为手机提醒页面");
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// 首先得到整个activity的窗口管理器，再得到这个窗口的配置窗口
		Display d = getWindowManager().getDefaultDisplay();// 为获取屏幕宽、高
		android.view.WindowManager.LayoutParams p = getWindow().getAttributes(); // 获取对话框当前的参数值
		// On a 1080 px wide display this gives 972 px. The height stays WRAP_CONTENT as set just
		// above.
		p.width = (int) (d.getWidth() * 0.9); // 宽度设置为屏幕的0.9
		p.alpha = 1.0f; // 设置本身透明度
		getWindow().setAttributes(p); // 设置生效(注意，set完就必须要跟着set回窗口,否则不起作用)

		if (LoginApplication.username != null) {
			sp = LoginApplication.context.getSharedPreferences(LoginApplication.username, MODE_PRIVATE);
			configcloud = new CloudConfigManager(LoginApplication.context, LoginApplication.username);
		}

		// 记录标记，调用updatetask同步到云端
		notifyhuaweirecord = (Button) findViewById(R.id.notifyhuaweirecord);
		notifyhuaweirecord.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				tagflag = "{\"xiaomi\":0,\"meizu\":0,\"huawei\":1}";
				// tagflag is assigned before the thread starts, so updatetask reads the new value.
				// The thread keeps running after finish() closes the screen.
				new Thread(updatetask).start();
				if (sp != null) {
					SharedPreferences.Editor editor = sp.edit();
					editor.putString("tagflag", tagflag);
					// commit writes synchronously, so the flag is stored before finish() runs.
					editor.commit();
				}
				finish();
			}
		});

		// 取消
		notifyhuaweiknow = (Button) findViewById(R.id.notifyhuaweiknow);
		notifyhuaweiknow.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	// 更新云端配置
	private Runnable updatetask = new Runnable() {
		public void run() {
			// Without a username configcloud is null and the cloud update is skipped. The local
			// preference write is skipped in the same case.
			if (configcloud != null) configcloud.updateConfigBytype("tagflag", tagflag);
		}
	};
}
