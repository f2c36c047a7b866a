package com.ali.user.aliuserlogindemo;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.LruCache;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;

import com.alibaba.easytest.Util.WXCrashHandler;
import com.alibaba.tcms.PushListener;
import com.alibaba.tcms.XPushManager;
import com.alibaba.tcms.utils.ProcessUtil;
import com.ali.user.aliuserlogindemo.data.b2b.B2BActionReceiver;
import com.ali.user.aliuserlogindemo.data.b2b.B2BAppProvider;
import com.ali.user.aliuserlogindemo.data.b2b.B2BUIConfig;
import com.ali.user.aliuserlogindemo.data.taobao.TaobaoActionReceiver;
import com.ali.user.aliuserlogindemo.data.taobao.TaobaoAppProvider;
import com.ali.user.aliuserlogindemo.data.taobao.TaobaoUIConfig;
import com.ali.user.aliuserlogindemo.session.SessionLoginCaller;
import com.ali.user.aliuserlogindemo.session.SessionManager;
import com.ali.user.mobile.common.api.AliUserLogin;
import com.ali.user.mobile.core.dataprovider.DataProviderFactory;

import mtopsdk.mtop.builder.MtopBuilderFactory;

/**
 * The app's Application: the state that screens, the monitoring service and its floating panel
 * share. Values that callers reach through a detached {@code new LoginApplication()} are static.
 */
public class LoginApplication extends Application {

	/** The app key the request SDK and its config centre run under (the demo's placeholder, as in MainActivity). */
	public static final String MTOP_APP_KEY = "YOUR_APP_KEY";

	public static Context context;
	/** The signed-in user; also the name of that user's SharedPreferences file. */
	public static String username;
	public static boolean loginsession = false;
	/** 0 while no weak-network profile is active. */
	public static int flagNet = 0;
	public static boolean pidflag = false;
	/** Whether the push service has this client signed in (its status broadcasts). */
	public static boolean pushOnline = false;

	private static String packageNameA;
	private static String globalvariablesCompareStr = "";
	private static boolean crashHandlerStarted = false;

	/** 0: the panel is open, 1: the panel is collapsed. */
	public int flagview = 0;
	public WindowManager windowManager;
	public View floatingView;
	public View floatinghideView;
	public Context pfcontext;
	public LruCache<String, Bitmap> mCache;
	private final WindowManager.LayoutParams mywmParams = new WindowManager.LayoutParams();

	// alarm thresholds: CPU %, memory MB, upstream and downstream traffic KB
	public long proccpuremote = 80;
	public long procmemoremote = 300;
	public long proctxremote = 500;
	public long procrxremote = 500;
	public long summemoremote;
	private boolean alarmBellSwitchStatus = true;
	private int alarmBellDuration = 3;
	private boolean alarmStatus = false;
	/** 0: the bell follows its switch and duration, 1: it rings on every alarmed sample. */
	private int tempBellSwitchStatus = 0;

	// weak-network defaults: loss %, per-profile limits in KB/s, the chosen profile, bar ranges
	public int lostvalue = 10;
	public int badlimitsent = 2;
	public int badlimitrecive = 4;
	public int g2limitsent = 5;
	public int g2limitrecive = 10;
	public int g3limitsent = 48;
	public int g3limitrecive = 96;
	public int g4limitsent = 128;
	public int g4limitrecive = 512;
	public int defaultlimit = 1;
	public int recivevalue_max = 512;
	public int sentlimit_max = 1024;

	// battery test
	private String currentBattery;
	private int perfBattaryTestStatus = 0;
	private String perfBattaryTestMaxCPU, perfBattaryTestAvgCPU, perfBattaryTestMaxMonery,
			perfBattaryTestAvgMonery, perfBattaryTestProSend, perfBattaryTestProReceive,
			perfBattaryTestDuration, perfBattaryTestTotalBatteryUse, perfBattaryTestproBatteryUse,
			perfWakeLockTotalCount, perfWakeLockTotalTime;

	@Override
	public void onCreate() {
		super.onCreate();
		context = getApplicationContext();
		// crash logs to external storage, once per process (the test host runs onCreate once per test)
		if (!crashHandlerStarted) {
			crashHandlerStarted = true;
			WXCrashHandler.getInstance().init(this);
		}
		// the push client lives in the main process; its TCMSService runs in ":TcmsService"
		String process = ProcessUtil.getCurProcessName(this);
		if (!TextUtils.isEmpty(process) && !process.contains(":")) {
			XPushManager.getInstance().init(this, new PushListener() {
				public void onServiceStatus(boolean online) {
					pushOnline = online;
				}

				public void onMessage(Intent intent) {
					// the app takes no pushed messages; it uses the client id only
				}
			});
		}
		// request SDK: the context and app key its config classes read; it starts the config centre
		MtopBuilderFactory.instance(this).init(MTOP_APP_KEY);
		// login SDK: the demo's saved login type picks the provider and login page (1688: B2B, else
		// Taobao); the results come as local broadcasts
		boolean b2b = "1688登录".equals(getSharedPreferences("_user_aliuserlogindemo", MODE_PRIVATE)
				.getString("envIndex", null));
		DataProviderFactory.setDataProvider(b2b ? new B2BAppProvider() : new TaobaoAppProvider());
		AliUserLogin.setLoginUIConfig(b2b ? new B2BUIConfig() : new TaobaoUIConfig());
		AliUserLogin.setOnLoginCaller(new SessionLoginCaller(SessionManager.getInstance(context)));
		IntentFilter results = new IntentFilter("com.ali.user.sdk.biz.inited.action");
		for (String result : new String[] {"SUCCESS", "FAIL", "CANCEL", "OPEN"}) {
			results.addAction("com.ali.user.sdk.login." + result);
		}
		LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(context);
		broadcasts.registerReceiver(b2b ? new B2BActionReceiver() : new TaobaoActionReceiver(), results);
		broadcasts.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				// signed in: remembered for SplashActivity's next start (24 h), then the main screen,
				// after the e-mail step for a user whose prefs hold no e-mail yet
				username = SessionManager.getInstance(c).getNick();
				loginsession = true;
				getSharedPreferences("users", MODE_PRIVATE).edit().putString("username", username)
						.putLong("logintime", System.currentTimeMillis()).commit();
				SharedPreferences user = getSharedPreferences(username, MODE_PRIVATE);
				boolean hasEmail = !TextUtils.isEmpty(user.getString("email", null));
				// the name that CloudConfigManager sends settings under: the e-mail step sends before
				// the main screen has read the profile
				user.edit().putString("username", username).commit();
				startActivity(new Intent().setClassName(c, "com.alibaba.easytest.perfcontrol."
						+ (hasEmail ? "MainchatActivity" : "NotifySettingActivity")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			}
		}, new IntentFilter("com.ali.user.sdk.login.SUCCESS"));
	}

	public WindowManager.LayoutParams getMywmParams() {
		return mywmParams;
	}

	public LruCache<String, Bitmap> getCache() {
		return mCache;
	}

	public void setFlagNet(int flag) {
		flagNet = flag;
	}

	public String getPackageNameA() {
		return packageNameA;
	}

	public void setPackageNameA(String name) {
		packageNameA = name;
	}

	public String getGlobalvariablesCompareStr() {
		return globalvariablesCompareStr;
	}

	public void setGlobalvariablesCompareStr(String str) {
		globalvariablesCompareStr = str;
	}

	public long getProccpuremote() {
		return proccpuremote;
	}

	public void setProccpuremote(long value) {
		proccpuremote = value;
	}

	public long getProcmemoremote() {
		return procmemoremote;
	}

	public void setProcmemoremote(long value) {
		procmemoremote = value;
	}

	public long getProctxremote() {
		return proctxremote;
	}

	public void setProctxremote(long value) {
		proctxremote = value;
	}

	public long getProcrxremote() {
		return procrxremote;
	}

	public void setProcrxremote(long value) {
		procrxremote = value;
	}

	public boolean getAlarmBellSwitchStatus() {
		return alarmBellSwitchStatus;
	}

	public void setAlarmBellSwitchStatus(boolean status) {
		alarmBellSwitchStatus = status;
	}

	public int getAlarmBellDuration() {
		return alarmBellDuration;
	}

	public void setAlarmBellDuration(int duration) {
		alarmBellDuration = duration;
	}

	public void setAlarmStatus(boolean status) {
		alarmStatus = status;
	}

	public int getTempBellSwitchStatus() {
		return tempBellSwitchStatus;
	}

	public String getcurrentBattery() {
		return currentBattery;
	}

	public void setcurrentBattery(String battery) {
		currentBattery = battery;
	}

	public int getperfBattaryTestStatus() {
		return perfBattaryTestStatus;
	}

	public void setperfBattaryTestStatus(int status) {
		perfBattaryTestStatus = status;
	}

	public String getperfBattaryTestMaxCPU() {
		return perfBattaryTestMaxCPU;
	}

	public void setperfBattaryTestMaxCPU(String value) {
		perfBattaryTestMaxCPU = value;
	}

	public String getperfBattaryTestAvgCPU() {
		return perfBattaryTestAvgCPU;
	}

	public void setperfBattaryTestAvgCPU(String value) {
		perfBattaryTestAvgCPU = value;
	}

	public String getperfBattaryTestMaxMonery() {
		return perfBattaryTestMaxMonery;
	}

	public void setperfBattaryTestMaxMonery(String value) {
		perfBattaryTestMaxMonery = value;
	}

	public String getperfBattaryTestAvgMonery() {
		return perfBattaryTestAvgMonery;
	}

	public void setperfBattaryTestAvgMonery(String value) {
		perfBattaryTestAvgMonery = value;
	}

	public String getperfBattaryTestProSend() {
		return perfBattaryTestProSend;
	}

	public void setperfBattaryTestProSend(String value) {
		perfBattaryTestProSend = value;
	}

	public String getperfBattaryTestProReceive() {
		return perfBattaryTestProReceive;
	}

	public void setperfBattaryTestProReceive(String value) {
		perfBattaryTestProReceive = value;
	}

	public String getperfBattaryTestDuration() {
		return perfBattaryTestDuration;
	}

	public void setperfBattaryTestDuration(String value) {
		perfBattaryTestDuration = value;
	}

	public String getperfBattaryTestTotalBatteryUse() {
		return perfBattaryTestTotalBatteryUse;
	}

	public void setperfBattaryTestTotalBatteryUse(String value) {
		perfBattaryTestTotalBatteryUse = value;
	}

	public String getperfBattaryTestproBatteryUse() {
		return perfBattaryTestproBatteryUse;
	}

	public void setperfBattaryTestproBatteryUse(String value) {
		perfBattaryTestproBatteryUse = value;
	}

	public String getperfWakeLockTotalCount() {
		return perfWakeLockTotalCount;
	}

	public void setperfWakeLockTotalCount(String value) {
		perfWakeLockTotalCount = value;
	}

	public String getperfWakeLockTotalTime() {
		return perfWakeLockTotalTime;
	}

	public void setperfWakeLockTotalTime(String value) {
		perfWakeLockTotalTime = value;
	}
}
