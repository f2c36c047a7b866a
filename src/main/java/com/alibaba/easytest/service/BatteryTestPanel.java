/*
 * Runs a timed battery test for one target package from a floating-panel icon. Each tap calls
 * sceneTest, and the application's test status chooses the branch: 0 opens a dialog to pick a
 * duration in 5-minute steps and start the test, and any other value stops the running test.
 * Starting saves the start time and battery level, and getproBatteryUse mode 0 reads the package's
 * power use and wake-lock figures on a background thread. A one-shot Timer calls sceneTest again
 * when the duration ends. Stopping stores elapsed time and battery drop, then mode 1 stores the
 * usage differences and sends message 10001.
 */
package com.alibaba.easytest.service;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.BatteryManager;
import android.os.Handler;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ali.user.aliuserlogindemo.LoginApplication;
import com.alibaba.easytest.R;
import com.alibaba.easytest.battery.BatteryInfo;
import com.alibaba.easytest.http.CloudConfigManager;
import com.taobao.statistic.TBS;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class BatteryTestPanel implements ServiceFloatViewInterface{
	ImageView rateTestView;
	Drawable icon;
	Timer timer;
	TimerTask timerTask;
	private FloatingPanel floatWindow;
	/**
	 * Test length in minutes, loaded from the "remotetime" preference on each tap and clamped
	 * before the dialog uses it.
	 */
	private int durationMinutes = 0;
	final Handler updateHandler = new Handler();
	/**
	 * Posted to updateHandler so that a sceneTest call from the Timer thread still changes the
	 * icon through that Handler's looper.
	 */
	final Runnable uiUpdater = new Runnable() {
		public void run() {
			updateUI();
		}
	};
	/**
	 * Seek-bar position, where each step is 5 minutes; it is kept at 1 or more, so the shortest
	 * test is 5 minutes.
	 */
	int durationStep = 1;
	/**
	 * Default of 12 hours (43,200,000 ms); it is replaced with the chosen duration when the test
	 * starts.
	 */
	long refreshIntervalMillis = 1000*60*60*12; 
	/**
	 * Registered when the start dialog opens. BATTERY_CHANGED is a sticky broadcast, so this fires
	 * at once with the current status and warns the user to unplug USB charging. It then
	 * unregisters itself, so it runs only once per dialog.
	 */
	public BroadcastReceiver mbatteryReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("android.intent.action.BATTERY_CHANGED".equals(action)) {

				int status = intent.getIntExtra("status",
						BatteryManager.BATTERY_STATUS_UNKNOWN);
				if (BatteryManager.BATTERY_STATUS_CHARGING == status) {
					floatWindow.showToast("请断开USB充电线,否则测试结果会不准");
				}
				context.unregisterReceiver(mbatteryReceiver);
			}
		}
	};
	/******************流量耗电功能*************************************/
	private BatteryInfo batteryInfo ;
	private String packageName;
	/**
	 * Start and end snapshots; the background threads in getproBatteryUse write them, and mode 1
	 * subtracts start from end.
	 */
	private long startTimeMillis = 0; 
	private int startBattery = 0;
	private double startPowerUse = 0;
    private double endPowerUse = 0;
    private int startWakeLockCount = 0;
	private int endWakeLockCount = 0;
	private long startWakeLockTime = 0;
	private long endWakeLockTime = 0;    
	private Context context;
	private Handler messageHandler;
	private LoginApplication app ;
	private SharedPreferences prefs;
	/**
	 * The context must be the LoginApplication instance, because the cast below throws for any
	 * other context.
	 */
	public BatteryTestPanel(Context context,Handler messageHandler,SharedPreferences prefs){
		this.context = context;
	    this.messageHandler = messageHandler;
	    app = (LoginApplication) context;
		packageName = app.getPackageNameA();
		this.prefs = prefs;
		
	}
	/**
	 * get apk power use(wakelock and aveage power use)
	 * @param mode :0   before test(get initial use)
	 * 			  :1    test finish,show result  
	 *            :2   get the newest data   
	 */
	public void getproBatteryUse(final int mode,final String targetPackage){
		// A fresh BatteryInfo is built on every call. Modes 1 and 2 do the same work, except that
		// only mode 1 sends message 10001.
		batteryInfo  = new BatteryInfo(context);
		
		if(mode == 0){
		   new Thread(){
			    @Override
				public void run() {
					JSONObject appBatteryUse = new JSONObject();
					appBatteryUse = batteryInfo.getAppUsagePower(targetPackage);
					try {
						// If a key is missing, getDouble or getInt throws, the remaining fields in
						// this block are skipped, and they keep their earlier values.
						startPowerUse = appBatteryUse.getDouble("ApkPowerUse");
						startWakeLockCount = appBatteryUse.getInt("wakeLockTotalCount");
						startWakeLockTime = appBatteryUse.getLong("wakeLockTotalTime");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				    return;
				};
		    }.start();
		}else if(mode ==1){
			new Thread(){
			    @Override
				public void run() {
					JSONObject appBatteryUse = new JSONObject();
					appBatteryUse = batteryInfo.getAppUsagePower(targetPackage);
					try {
						endPowerUse = appBatteryUse.getDouble("ApkPowerUse");
						endWakeLockCount = appBatteryUse.getInt("wakeLockTotalCount");
						endWakeLockTime = appBatteryUse.getLong("wakeLockTotalTime");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					DecimalFormat df2  = new DecimalFormat("0.00");  
					// Only a rise above 0.01 is stored. For example, 1.234 − 1.2 = 0.034 is stored
					// as "0.03". Smaller rises leave the value that was cleared to "" at start.
					if(endPowerUse -startPowerUse > 0.01){
					   app.setperfBattaryTestproBatteryUse(String.valueOf(df2.format(endPowerUse -startPowerUse)));
					}
					// Wake-lock differences are stored only when the end count and end time are
					// both nonzero.
					if(!(endWakeLockTime==0||endWakeLockCount==0)){
				           int wakeLockCount = endWakeLockCount - startWakeLockCount;
				           long wakeLockTime = endWakeLockTime - startWakeLockTime;
					       app.setperfWakeLockTotalCount(String.valueOf(wakeLockCount));
					       app.setperfWakeLockTotalTime(String.valueOf(wakeLockTime));
					}
					// Sent after the results are stored on the application, so the handler that
					// receives 10001 can read them.
					messageHandler.sendEmptyMessage(10001);
					return;
				};
		    }.start();
			
	    }else if(mode ==2 ){
	    	new Thread(){
			    @Override
				public void run() {
					JSONObject appBatteryUse = new JSONObject();
					appBatteryUse = batteryInfo.getAppUsagePower(targetPackage);
					try {
						endPowerUse = appBatteryUse.getDouble("ApkPowerUse");
						endWakeLockCount = appBatteryUse.getInt("wakeLockTotalCount");
						endWakeLockTime = appBatteryUse.getLong("wakeLockTotalTime");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					DecimalFormat df2  = new DecimalFormat("0.00");  
					if(endPowerUse -startPowerUse > 0.01){
					   app.setperfBattaryTestproBatteryUse(String.valueOf(df2.format(endPowerUse -startPowerUse)));
					}
					if(!(endWakeLockTime==0||endWakeLockCount==0)){
				           int wakeLockCount = endWakeLockCount - startWakeLockCount;
				           long wakeLockTime = endWakeLockTime - startWakeLockTime;
					       app.setperfWakeLockTotalCount(String.valueOf(wakeLockCount));
					       app.setperfWakeLockTotalTime(String.valueOf(wakeLockTime));
					}
					return;
				};
		    }.start();
	    }
	}
	@SuppressLint("SimpleDateFormat")
	@Override
	public void floatViewOperate(final FloatingPanel panel, final Context context) {
		
		floatWindow = panel;
		rateTestView = (ImageView) panel.getFloatingView().findViewById(
				R.id.rate_test);
		rateTestView.setOnClickListener(new View.OnClickListener() {
			@SuppressLint("SimpleDateFormat")
			@Override
			public void onClick(final View view) {
			   // Disabled to ignore repeated taps; the postDelayed at the end of sceneTest enables
			   // it again after one second.
			   rateTestView.setClickable(false);
			   // parseInt throws if the preference is not numeric. 0 becomes 720 minutes and
			   // values under 5 become 5, so a stored 3 gives 5 minutes.
			   durationMinutes = Integer.parseInt(prefs.getString("remotetime", "720"));
		       if(durationMinutes == 0){
		    	    durationMinutes = 720;
		       }
		       if(durationMinutes < 5){
		    	   durationMinutes = 5;
		       }
		       sceneTest();
			}
		});
	}
	@SuppressLint("SimpleDateFormat")
	public void sceneTest(){
		TBS.Ext.commitEvent("FlowElectricity_panel",null);
		// A nonzero status means a test is running, so this branch stops it whether the trigger is
		// a tap or the Timer.
		if(app.getperfBattaryTestStatus()!=0){
		   icon = context.getResources().getDrawable(R.drawable.rate_test);
		   updateHandler.post(uiUpdater);
		   app.setperfBattaryTestStatus(0);
		   // Formats elapsed time. The hours come from integer division, and "mm" in UTC gives the
		   // minutes within the hour. For example, 3,725,000 ms gives 1时2分5秒.
		   long useTime = System.currentTimeMillis() - startTimeMillis;
		   String hour = String.valueOf(useTime / 60 / 60 / 1000) + "时";
		   SimpleDateFormat df1 = new SimpleDateFormat("mm");
		   df1.setTimeZone(TimeZone.getTimeZone("UTC"));
		   String minute = df1.format(useTime) + "分";
		   SimpleDateFormat df2 = new SimpleDateFormat("ss");
		   String second = df2.format(useTime) + "秒";
		   String timeString = hour + minute + second;
		   app.setperfBattaryTestDuration(timeString);
		   // The battery drop is the starting level minus the current level, both parsed from the
		   // application's current-battery string.
		   int totalBatteryUse = startBattery - Integer.parseInt(app.getcurrentBattery());
		   app.setperfBattaryTestTotalBatteryUse(String.valueOf(totalBatteryUse));
		   getproBatteryUse(1,packageName);
		   // Stops the one-shot timer, whether this stop came from a tap before the timer fired or
		   // from the timer itself.
		   timer.cancel();
		   if(timerTask!=null)
			   timerTask.cancel();
		}else{
		   context.registerReceiver(mbatteryReceiver, new IntentFilter("android.intent.action.BATTERY_CHANGED"));
		   final AlertDialog batteryDialog = new AlertDialog.Builder(context).create();
		   // The system-alert window type lets the dialog appear over other apps, from a context
		   // that is not an Activity.
		   batteryDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		   batteryDialog.show();
		   final Window dialogWindow = batteryDialog.getWindow();
		   dialogWindow.setContentView(R.layout.perfbatterytestdialog);
		   Display display = dialogWindow.getWindowManager().getDefaultDisplay();
		   WindowManager.LayoutParams params = dialogWindow.getAttributes();
		   params.width = (int)(display.getWidth() * 0.9);
		   params.alpha = 1.0f;
		   dialogWindow.setAttributes(params);
		   final Button ok = (Button) dialogWindow.findViewById(R.id.pertbatterytestok);
	       Button cancle = (Button) dialogWindow.findViewById(R.id.pertbatterytestcancle);
		   final SeekBar durationBar = (SeekBar) dialogWindow.findViewById(R.id.testdurationbar);
		   // 288 steps × 5 minutes = 1440 minutes, which is 24 hours at most.
		   durationBar.setMax(288);
		   // Converts minutes to steps; for example, 720 minutes gives step 144.
		   durationStep = durationMinutes / 5;
		   if(durationStep < 1){
			   durationStep = 1;
		   }
		   durationBar.setProgress(durationStep);
		   final TextView descriptionText = (TextView) dialogWindow.findViewById(R.id.batterytestdiscription2);
		   descriptionText.setText("设定时长(" + String.valueOf(durationMinutes)+ "分钟)");
		   durationBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {			
						public void onStopTrackingTouch(SeekBar seekBar) {
						}			
						public void onStartTrackingTouch(SeekBar seekBar) {
						}		
						public void onProgressChanged(SeekBar seekBar, int progress,
								boolean fromUser) {
							// A progress of 0 is raised to step 1, so the label never shows less
							// than 5 minutes.
							durationStep = durationBar.getProgress();
							if(durationStep < 1){
							   durationStep = 1;
							}
							descriptionText.setText("设定时长(" + String.valueOf(durationStep * 5)+ "分钟)");
						}
			});
		   ok.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Saves the chosen duration to the cloud config on a background thread and to
					// local preferences, so the next dialog starts from it.
					final CloudConfigManager cloudConfig = new CloudConfigManager(LoginApplication.context,LoginApplication.username);
					new Thread(new Runnable() {
						public void run() {
							cloudConfig.updateConfigBytype("remotetime",String.valueOf(durationStep * 5));
						}
					}).start();
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString("remotetime",String.valueOf(durationStep * 5));
					editor.commit();
					// Computed as int. The largest value, 288 × 5 × 60 × 1000 = 86,400,000 ms,
					// still fits.
					refreshIntervalMillis = durationStep * 5 * 60 * 1000;
					TBS.Ext.commitEvent("silenceTestStart_panel",null);
					// A non-daemon Timer that runs a single sceneTest call after the chosen
					// interval to end the test.
					timer = new Timer(false);
					timerTask = new TimerTask() {
						@Override
						public void run() {
							sceneTest();
						}
					};
					timer.schedule(timerTask, refreshIntervalMillis);
					icon = context.getResources().getDrawable(R.drawable.rate_test_visit);
					updateHandler.post(uiUpdater);
					final AlertDialog dialog = new AlertDialog.Builder(context).create();
					dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
					Window dialogWindow = dialog.getWindow();
					dialog.show();
					dialogWindow.setGravity(Gravity.CENTER);
					dialogWindow.setContentView(R.layout.remotetips);
					Display display = dialogWindow.getWindowManager().getDefaultDisplay();
					WindowManager.LayoutParams params = dialogWindow.getAttributes();
					params.width = (int)(display.getWidth() * 0.9);
					params.alpha = 1.0f;
					dialogWindow.setAttributes(params);
					Button ok = (Button) dialogWindow.findViewById(R.id.notifyremoteknow);
					ok.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							dialog.cancel();
						}
					});
					// Sets the running status, clears the previous results, then saves the start
					// time, battery level and usage figures that the stop branch subtracts from.
					app.setperfBattaryTestStatus(1);
					app.setperfWakeLockTotalCount(String.valueOf(""));
					app.setperfWakeLockTotalTime(String.valueOf(""));
					app.setperfBattaryTestproBatteryUse("");
					startTimeMillis = System.currentTimeMillis();
					startBattery = Integer.parseInt(app.getcurrentBattery());
					getproBatteryUse(0, packageName);
					floatWindow.showToast("静默测试开始!");
					batteryDialog.cancel();
				}
			
		   });
		   cancle.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						batteryDialog.cancel();
					}
		   });
		 }
		// Runs after either branch and enables the icon again one second later.
		messageHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				rateTestView.setClickable(true);

			}
		},1000);
	}
	/**
	 * Changes a view, so it must run on the UI thread; callers post uiUpdater rather than calling
	 * this directly.
	 */
	public void updateUI() {
		rateTestView.setImageDrawable(icon);
	}
	@SuppressWarnings("rawtypes")
	@Override
	public void getParams(HashMap params) {
		
	}

}
