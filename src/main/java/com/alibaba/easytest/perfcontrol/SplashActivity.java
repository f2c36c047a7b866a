/*
 * Shows a splash layout, then after a fixed delay decides whether the stored login is still fresh.
 * It loads the environment flag into UrlConfig and reads the last login time and user name from
 * the "users" preferences. A Handler callback on the main thread then either opens the login flow
 * or sets the session fields on LoginApplication and starts MainchatActivity, and finishes the
 * splash in both cases.
 */
package com.alibaba.easytest.perfcontrol;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.ali.user.aliuserlogindemo.LoginApplication;
import com.ali.user.biz.api.AutoLoginBiz;
import com.ali.user.mobile.common.api.AliUserLogin;
import com.alibaba.easytest.R;
import com.alibaba.easytest.service.UrlConfig;

public class SplashActivity extends TBSActivity {
	/**
	 * Delay in milliseconds before the decision runs: 3000 ms, three seconds.
	 */
	private final int SPLASH_DISPLAY_LENGHT = 3000;
	private Context context;
	private AliUserLogin aliuserLogin;
	public LoginApplication myApp;
	private static final String TAG = "LoginApplication";
	private AutoLoginBiz autoLoginBiz;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);

		this.createPage("启动页面");

		final long timelogin = System.currentTimeMillis();// 取得当前时间

		UrlConfig.flag = getSharedPreferences("enviromentsp", MODE_PRIVATE)
				.getBoolean("enviroment", true);

		context = getApplicationContext();
		SharedPreferences shp = getSharedPreferences("users", MODE_PRIVATE);
		// A missing entry gives 0, so the difference equals the whole current epoch time and
		// exceeds one day, which sends the user to login.
		final long timelast = shp.getLong("logintime", 0);// 取得上次登陆时间
		final String username = shp.getString("username", "easytest");
		final long timeDiff = timelogin - timelast;
		Log.e("hhh", "当前时间为:" + timelogin + "上次登录时间为:" + timelast + "差值为"+ timeDiff);
		// The callback compares the difference with 3600*24*1000 = 86,400,000 ms; for example, a
		// login 25 hours ago gives 90,000,000 and goes to login.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {

				// 判断时间是否过期
				if (timeDiff > 3600 * 24 * 1000) {// 过期，跳转登陆界面
					LoginApplication.loginsession = false;
					openLoginPage();
				} else {
					// 未过期，跳过登录界面............
					
					LoginApplication.username = username;
					LoginApplication.loginsession = true;
					Intent mainIntent = new Intent(SplashActivity.this,
							MainchatActivity.class);
					startActivity(mainIntent);
				}
				// Runs after either branch, including when openLoginPage caught an exception, so
				// the splash is removed from the back stack.
				SplashActivity.this.finish();
				overridePendingTransition(R.anim.zoomin, R.anim.zoomout);

			}
		}, SPLASH_DISPLAY_LENGHT);
	}

	/**
	 * Creates the AliUserLogin at most once per activity instance and calls setupLogn with the
	 * static LoginApplication.context; any exception is only logged.
	 */
	private void openLoginPage() {
		try {
			if (null == aliuserLogin) {
				aliuserLogin = new AliUserLogin();
				Log.i(TAG, "new AliUserLogin");
			}
			aliuserLogin.setupLogn(LoginApplication.context);

		} catch (Exception e) {
			e.printStackTrace();
			Log.d(TAG, "login failed: Exception:" + e.getMessage());
		}
	}

}
