/*
 * Runs as a started foreground service that watches one app under test. It starts the performance
 * and logcat samplers, builds the floating panel and its many operators, and drives monkey stress
 * runs through root shell commands. Samplers, timers and worker threads report back by posting
 * numbered messages to mainHandler, whose switch hands each one to a msg* method for panel
 * refresh, crash, ANR, monkey end or network and screenshot notices. Monkey state is shared across
 * threads through fields such as monkeyStartTime, monkeyRunCount, crashCount, anrCount,
 * tracesLastModified and the monitorTimer/monitorTask pair, which the stop paths cancel and set to
 * null. A run starts on the monkey start broadcast, is checked every 10 seconds by
 * startMonitorTimer, and after a crash or ANR is either resumed for the minutes left or closed
 * with a report by mail and message.
 */
package com.alibaba.easytest.service;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ali.user.aliuserlogindemo.LoginApplication;
import com.alibaba.easytest.R;
import com.alibaba.easytest.Util.AppLogger;
import com.alibaba.easytest.Util.DeviceFiles;
import com.alibaba.easytest.Util.EmailSender;
import com.alibaba.easytest.Util.LogcatManager;
import com.alibaba.easytest.Util.ProcessUtil2;
import com.alibaba.easytest.Util.TimeUtil;
import com.alibaba.easytest.storage.PerfDatabase;
import com.alibaba.easytest.device.MemoryMonitor;
import com.alibaba.easytest.device.NetworkUtil2;
import com.alibaba.easytest.device.ProcessHelper;
import com.alibaba.easytest.device.SystemUtils;
import com.alibaba.easytest.http.RootCommands;
import com.alibaba.easytest.perfcontrol.HuaweinotifyActivity;
import com.alibaba.easytest.perfcontrol.MainchatActivity;
import com.alibaba.easytest.perfcontrol.MeizunotifyActivity;
import com.alibaba.easytest.perfcontrol.MuinotifyActivity;
import com.alibaba.easytest.perfcontrol.perfBatteryTestReportActivity;
import com.taobao.statistic.TBS;
import com.belnovo.NetPacketData;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;


/**
 * onBind returns null, so the service is only started, never bound; the start intent must carry
 * packageName, processName, uid as an int, pid as a string, username and jobid, which
 * onStartCommand reads through getputmap.
 */
@SuppressLint({ "NewApi", "HandlerLeak" })
public class PerfService extends Service {
	// Application object cast from getApplicationContext in onCreate; it holds the shared floating
	// views, the window manager, the battery-test state and flagview, which decides whether
	// msgPerfUI refreshes the panel and which icon alarmicon draws.
	public LoginApplication loginApp;

	// 默认monkey参数：80%触摸事件，20%系统按键
	public static String defaultMonkeycmd = " --pct-touch 80 --pct-syskeys 20 ";
	// Static panel created in onCreate; the handlers, the receiver and the countdown threads all
	// reach it through this field, so it must be set before any of them runs.
	public static FloatingPanel sfView;
	public Intent intent = new Intent("com.alibaba.easytest.service");
	// A single receiver instance, registered in onCreate with five separate filters and
	// unregistered once in onDestroy; onReceive compares the action string to choose what to do.
	public MonkeyReceiver monkeyReceiver = new MonkeyReceiver();
	public final static String ACTION_INTENT_TEST = "com.alibaba.easytest.service";
	public static final int MONKEY_NOTIFICATION_ID = 2;
	// Current performance sampler; it is quit on crash, ANR and destroy, and a new instance
	// replaces it each time the app under test is restarted, because a sampler is built for one
	// pid.
	private PerfMonitorService perfHandlerThread;
	// Logcat sampler that follows the same lifecycle as perfHandlerThread and is always rebuilt
	// from the same hash of pid, uid, job and names.
	private LogcatService2 logHandlerThread;
	private Context context;
	// Pid of the app under test, set from the start intent in getputmap, overwritten by the
	// countdown thread after a restart, and used as the old pid in testAppPidChange.
	private int pid;
	// Alarm thresholds kept as strings; getperfvaluesetting fills them first from the
	// application's remote values and then from the last alarmPerf row if the database exists.
	String memoryThreshold;
	String cpuThreshold;
	String trafficSendThreshold;
	String trafficReceiveThreshold;
	private String processName;
	private String packageName;
	// Total device memory taken from MemoryMonitor in getputmap and passed on to the panel with
	// each refresh.
	private float totalMemory;
	private String username;
	private String jobId;
	// Running statistics for the silent battery test; msgPerfUI zeroes them when the test status
	// is 1 and updates them on every sample while the status is not 0, with averages computed as
	// sum divided by sampleCount.
	private int sampleCount = 0;
	private float maxCpu = 0;
	private float sumCpu = 0;
	private float maxMemory = 0;
	private float sumMemory = 0;
	public static final String Marker = "perfGet";
	public static final int NOTIFICATION_ID = 1;
	public static final String TAG = "Log";
	private Notification notification;
	private SharedPreferences prefs;
	private Handler monkeyHandler;
	private HandlerThread monkeyHandlerThread;
	// Traffic readings at test start and at the latest sample; the reported figure is current
	// minus start, e.g. a start of 120.5 and a current 130.75 report 10.25.
	private float currentSendTraffic = 0;
	private float currentReceiveTraffic = 0;
	private float startSendTraffic = 0;
	private float startReceiveTraffic = 0;
	Drawable appIcon;
	// Read by the continue button in testAppPidChange: 1 rewires sampling to a new pid, while 0
	// closes the panel and stops the service.
	public 	static int crashtag = 0;
	private BatteryTestPanel batteryTestTask;
	// Public static options read by the crash and ANR handlers: sendlogemail_cb_value 1 lets them
	// mail logs, and restartappaftercrashvalue 1 makes a crash open the 30-second restart
	// countdown instead of reporting and offering exit.
	public static int sendlogemail_cb_value = 1;
	public static int restartappaftercrashvalue = 0;
	public static int networkautoreconnectvalue = 1;
	public static int monkeycmduserdefinedvalue = 0;
	public static String monkeycmduserdefinedtxt="";
	// Untyped map of job details built in onStartCommand and handed to the monkey config dialog
	// and the logcat panel through their getParams calls.
	private HashMap params;
	// Latest alarm level from the sampler bundle; alarmicon maps 1 to the yellow icon and 2 to the
	// red one.
	int alarmValue = 0;
	// Screen size read from preferences in onCreate, defaulting to 600 by 800, and passed to the
	// panel constructor.
	int screenWidth;
	int screenHeight;
	// Reused by the crash and ANR handlers for each log mail, so each handler overwrites both
	// before it sends.
	private String mailSubject = "";
	private String mailBody = "";
	private String appPackageName;
	// Dumps (-d) the system, main and events buffers with timestamps, limited to the last 17000
	// lines (-t) at Info level and above; it is the command whose output is attached to crash, ANR
	// and pid-change mails.
	private String logcatCommand = "logcat -d -b system -b main -b events -v time -t 17000 *:I";
	private String filesDirPath;
	// Turns millisecond timestamps into year-month-day hours:minutes:seconds text for the
	// log-query URLs and the monkey report.
	private SimpleDateFormat dateFormat = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");
	// Set only when monkeyRunCount is 1, so relaunches after a crash or ANR keep the first start,
	// and the remaining-time arithmetic counts from the start of the whole run.
	private long monkeyStartTime;
	// Shared scratch time written by the monitor tick, the crash and ANR handlers and
	// msgMonkeyBeforeEndProcessNotExist; the countdown thread reads whatever value was written
	// last.
	private long endTime;
	private long elapsedSeconds;
	// Timer that runs monitorTask every 10 seconds; every path that cancels it also sets it to
	// null, so later code can check for null before cancelling again.
	private Timer monitorTimer;
	private TimerTask monitorTask;
	// Expanded and collapsed panel views fetched in onStartCommand; they stay null until that
	// call, and msgMonkeyStop, msgMonkeyAlreadyEnd and alarmicon dereference the collapsed one.
	private View floatingView = null;
	private View hideFloatingView = null;
	// Counts monkey launches in the current run; excutemonkey treats 1 as the first launch, and
	// each end path resets it to 0.
	private int monkeyRunCount = 0;
	// Static flag read by monkeyStartMsg: true sends a crash message into monkey crash handling,
	// false into testAppPidChange(2); both stop buttons clear it.
	public static boolean monkeyexcute = false;
	// Last seen modification time of the traces file; a different value on a monitor tick counts
	// as a new ANR, and the end paths reset it to 0.
	private long tracesLastModified = 0;
	private int crashCount = 0;
	private int anrCount = 0;
	private String tracesPath = "/data/anr/traces.txt";
	public static ArrayList<NetPacketData> Tcpdatas  = new ArrayList<NetPacketData>();
	// Static end time written by every CountdownDialogTimer constructor from its message and read
	// when a countdown finishes, so the timer constructed last decides the end time any onFinish
	// reports.
	public static Long countMonkeyendtime;

	// Created on the thread that builds the service, so its handleMessage runs there and can show
	// dialogs; codes: 1 sampler data, 2 crash, 3001-3005, 1001-1004 and 2001-2002 status dialogs,
	// 2003 screenshot toast, 10001 battery test end, 8886 ANR, 8887 monkey already gone, 8888 stop
	// monkey, 8889 relaunch monkey.
	@SuppressLint("HandlerLeak")
	private Handler mainHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				msgPerfUI(msg);
				break;
			case 2:
				monkeyStartMsg(msg);
				break;
			// tcpdump 通知
			case 3001:
				// Codes map to dialog statuses: 3001-3005 give 0-4, 1001 gives 13, 1003 and 1004
				// give 11 and 12, and 2001 and 2002 give 21 and 22; status 0 has no branch, so
				// 3001 shows the layout's own text.
				showNetStatusDialog(0);
				break;
			case 3002:
				showNetStatusDialog(1);
				break;
			case 3003:
				showNetStatusDialog(2);
				break;
			case 3004:
				showNetStatusDialog(3);
				break;
			case 3005:
				showNetStatusDialog(4);
				break;
			case 1001:
				showNetStatusDialog(13);
				break;
			case 1003:
				showNetStatusDialog(11);
				break;
			case 1004:
				showNetStatusDialog(12);
				break;
			case 2001:
				showNetStatusDialog(21);
				break;
			case 2002:
				showNetStatusDialog(22);
				break;
			case 10001:// 静默测试结束时向主线程发消息，让其弹出窗口
				showToast("静默测试已结束!");
				sfView.inifloatingview();
				// NEW_TASK is required because the activity is started from a service context
				// rather than from an activity.
				Intent batteryTestIntent = new Intent(PerfService.this,
						perfBatteryTestReportActivity.class);
				 batteryTestIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				 startActivity(batteryTestIntent);
				break;
			case 2003:
				sfView.showToast("手机截图失败，无法存储");
				break;
			case 8886: // 监测到ANR日志
				msgAnr(msg);
				break;
				case 8887:
				msgMonkeyAlreadyEnd(msg);
				break;
			case 8888: // 结束monkey
				msgMonkeyStop(msg);
				break;
			case 8889: // monkey进程已不存在但执行时间未到，继续执行monkey
				msgMonkeyBeforeEndProcessNotExist(msg);
				break;
			default:
				break;
			}
		}
	};

	// Takes one sampler reading from the bundle, where every value is a string: it sets the
	// collapsed-panel icon, stores the battery level and, while the battery test runs, parses
	// proccpu, procmemo, proctx and procrx with Float.valueOf, so those keys must hold numbers
	// during a test.
	public void msgPerfUI(Message msg) {
		Bundle bundle = msg.getData();
		msg.setData(bundle);
		alarmValue = bundle.getInt("alarmvalue");
		alarmicon(alarmValue);
		String proccpu = bundle.getString("proccpu");
		String totalcpu = bundle.getString("totalcpu");
		String procmemo = bundle.getString("procmemo");
		String totalmemo = bundle.getString("totalmemo");
		String freememo = bundle.getString("freememo");
		String cpuincrement = bundle.getString("cpuincrement");
		String memoincrement = bundle.getString("memoincrement");
		String proctx = bundle.getString("proctx");
		String procrx = bundle.getString("procrx");
		String txincrement = bundle.getString("txincrement");
		String rxincrement = bundle.getString("rxincrement");
		String pow = bundle.getString("pow");
		if (loginApp.flagview == 0) {
			sfView.setbackcolor(alarmValue);
		}
		loginApp.setcurrentBattery(pow);
		
		// 静默测试开始
		if (loginApp.getperfBattaryTestStatus() == 1) {
			// Status 1 marks a new battery test: this sample becomes the traffic baseline, the
			// accumulators are zeroed, and the status moves to 2 so the reset happens only once.
			startSendTraffic = Float.valueOf(proctx);
			startReceiveTraffic = Float.valueOf(procrx);
			sampleCount = 0;
			maxCpu = 0;
			sumCpu = 0;
			maxMemory = 0;
			sumMemory = 0;
			currentSendTraffic = 0;
			currentReceiveTraffic = 0;
			loginApp.setperfBattaryTestStatus(2);
		}

		// 静默测试进行中
		if (loginApp.getperfBattaryTestStatus() != 0) {
			// Every non-zero status accumulates; e.g. CPU samples 10, 20 and 15 give a max of 20
			// and an average of 45 / 3 = 15.00 in the 0.00 format, and the max is written back
			// only when it rises.
			if (Float.valueOf(proccpu) > maxCpu) {
				maxCpu = Float.valueOf(proccpu);
				loginApp.setperfBattaryTestMaxCPU(String.valueOf(maxCpu));
			}
			if (Float.valueOf(procmemo) > maxMemory) {
				maxMemory = Float.valueOf(procmemo);
				loginApp.setperfBattaryTestMaxMonery(String.valueOf(maxMemory));
			}
			sumCpu += Float.valueOf(proccpu);
			sumMemory += Float.valueOf(procmemo);
			sampleCount++;
			DecimalFormat df = new DecimalFormat("0.00");
			loginApp.setperfBattaryTestAvgCPU(String.valueOf(df.format(sumCpu
					/ sampleCount)));
			loginApp.setperfBattaryTestAvgMonery(String.valueOf(df
					.format(sumMemory / sampleCount)));
			// Traffic deltas are measured against the baseline from the status-1 sample, not
			// against the previous sample.
			currentSendTraffic = Float.valueOf(proctx);
			currentReceiveTraffic = Float.valueOf(procrx);
			loginApp.setperfBattaryTestProSend(String.valueOf(df
					.format(currentSendTraffic - startSendTraffic)));
			loginApp.setperfBattaryTestProReceive(String.valueOf(df
					.format(currentReceiveTraffic - startReceiveTraffic)));
		}
		
		// The panel text is refreshed only when flagview is 0; it gets the increments, the current
		// values, totalMemory and processName.
		if (loginApp.flagview == 0) {
			sfView.setMsgColor(cpuincrement, memoincrement, procmemo, proccpu,
					txincrement, rxincrement, proctx, procrx, totalMemory,
					processName);
		}
	}

	// Handles message 2, a crash of the app under test. During a monkey run it counts the crash,
	// kills monkey as root, stops the monitor timer and both samplers, builds the crash mail and
	// either opens the 30-second restart countdown or sends the report and offers exit after 8
	// seconds. Outside a run it goes to testAppPidChange(2). msg.obj must be a Long time in
	// milliseconds; arg1 is forwarded as the mail's time string.
	public void monkeyStartMsg(Message msg) {
		if (monkeyexcute) {
		// 此处获取monkey执行过程中crash次数的统计值
		AppLogger.getLogger().e(
				"username： " + username + ",Description: 运行monkey期间被测应用Crash");
		crashCount++;
		String currentTime = String.valueOf(msg.arg1);
		// An empty or null pid from the root lookup means no monkey process was found, so the kill
		// is skipped.
		final String monkeyPid = com.alibaba.easytest.http.RootCommands.getMonkeyProcessidInThread(context);
		if (monkeyPid != null && !"".equals(monkeyPid)) {
			boolean result = com.alibaba.easytest.http.RootCommands.runRootCommandInThread("kill -9 " + monkeyPid);
			AppLogger.getLogger().e(
					"username： " + username
							+ ",Description: 被测应用crash后,主动结束monkey结果：" + result);
		}
		// 结束monkey时结束定时器
		if (monitorTimer != null) {
			if (monitorTask != null) {
				monitorTask.cancel();
				monitorTask = null;
			}
			monitorTimer.cancel();
			monitorTimer = null;
			AppLogger.getLogger().e(
					"username： " + username
							+ ",Description: 被测应用crash后,主动结束monkeymonitortimertask");
		}

		if (perfHandlerThread != null) {
			perfHandlerThread.quit();
			AppLogger.getLogger().e(
					"username： " + username
							+ ",Description: 被测应用crash后,myPerfHandlerThread采集线程退出成功");
		}
		if (logHandlerThread != null) {
			logHandlerThread.quit();
			AppLogger.getLogger().e(
					"username： " + username
							+ ",Description: 被测应用crash后,perflogHandlerThread日志采集线程退出成功");
		}

		mailSubject = "[通知]执行monkey期间" + processName + "发生第" + crashCount
				+ "次Crash";
		// The time given to the log-URL builder is one minute before msg.obj: an obj of 600000 ms
		// becomes 540000 ms before formatting.
		endTime = (Long)msg.obj - (1 * 60 * 1000);
		String logUrl = UrlConfig.getrecentthreemiulogUrl(
				dateFormat.format(endTime), jobId);
		// 根据是否勾选crash后重启应用，生成不同的邮件正文
		if (restartappaftercrashvalue == 1) {
			mailBody = "Hi "+ username + ":<br>附件中包含本次被测应用的crash日志(包含system/main/events)，请注意查看！<br>若附件的信息不足，请点击链接查询更加详细的日志信息(目前仅支持chrome浏览器)："
					+ "<a href=\"" + logUrl + "\">" + logUrl + "</a>" + "<br><br><br><br> By 无线易测小组";
		} else {
			mailBody = "Hi "+ username + ":<br>附件中包含本次被测应用的crash日志(包含system/main/events)，请注意查看！<br>说明：执行monkey时，您未勾选Crash自动重启app并继续测试，则易测已经自动退出。<br>若附件的信息不足，请点击链接查询更加详细的日志信息(目前仅支持chrome浏览器)："
					+ "<a href=\"" + logUrl + "\">" + logUrl + "</a>" + "<br><br><br><br> By 无线易测小组";
		}
		// Logs are mailed only when the option is 1 and a non-empty address is stored; the call
		// passes 0 in the slot where msgAnr passes 1.
		if (sendlogemail_cb_value == 1) {
			String email = prefs.getString("email", "");
			if (email != null && !"".equals(email)) {
				String globalShellStr = new LoginApplication().getGlobalvariablesCompareStr();
				LogcatManager.getInstance().monkeyCatchLogcatSendEmail(logcatCommand, username, email, packageName, currentTime,filesDirPath, jobId, 0, mailSubject, mailBody,appPackageName, globalShellStr);
			}
		}

		// 若选择崩溃重启enable时才开始倒计时
		if (restartappaftercrashvalue == 1) {
			// The system-alert window type lets the service show a dialog without an activity, and
			// setContentView comes after show() so the custom layout replaces the content
			// AlertDialog sets up when first shown.
			final AlertDialog dialog = new AlertDialog.Builder(context).create();
			dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
			dialog.show();
			Window window = dialog.getWindow();
			window.setContentView(R.layout.crashcountdown);
			TextView crashcountdownTimer = (TextView) window
					.findViewById(R.id.crashcountdowntime);
			// Counts 30000 ms in 1000 ms ticks; the "CRASH" type picks the crash branch in
			// onFinish, and msg supplies the time stored in countMonkeyendtime.
			final CountdownDialogTimer countdowntimer = new CountdownDialogTimer(
					30 * 1000, 1000, "CRASH", crashcountdownTimer, dialog, msg);
			countdowntimer.start();
			Button monkeyStopbtn = (Button) window.findViewById(R.id.stopMonkeyBtn);
			// Stopping clears the monkey flag and cancels the countdown so onFinish never runs,
			// then opens the main chat activity through testAppPidChange(1).
			monkeyStopbtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					AppLogger.getLogger().i(
							"username： " + username
									+ ",Description: crash后弹出倒计时确认框，用户点击停止测试");
					monkeyexcute = false;
					countdowntimer.cancel();
					dialog.cancel();
					testAppPidChange(1);
				}
			});
		} else {
			// Without restart the run ends at the crash time: the report covers monkeyStartTime to
			// msg.obj, and the exit dialog is posted 8 seconds later on the main thread.
			long endtime = (Long) msg.obj;
			sendMonkeyReport(dateFormat.format(monkeyStartTime),dateFormat.format(endtime));
			mainHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					AppLogger.getLogger().e(
							"Log",
									"被测应用第" + crashCount + "次crash发送日志邮件后，用户选择不重启应用，等待8秒弹出易测退出确认框！");
					afterWatingNotRestartShowDialog("执行Monkey时您选择被测应用Crash后不再重启应用,相关日志已经发送至您邮箱,点击确定退出易测？");
				}
			}, 8000);// 等待8s以便邮件发送完毕，不然存在会弹窗确认时，邮件还未发送出去的情况
		}
		} else {
			// Outside a monkey run the crash goes to the pid-change dialog, which waits 6 seconds
			// before it looks up the new pid.
			testAppPidChange(2);
		}

	}

	// Handles message 8886, sent by the monitor tick when the traces file changes. It counts the
	// ANR, kills monkey unless the pid lookup gives empty, null, -1 or 0, and stops the timer and
	// both samplers. After 10 seconds it mails the ANR logs if enabled and opens the same
	// 30-second countdown as a crash, typed "ANR".
	public void msgAnr(Message msg) {
		anrCount++;
		String currentTime = String.valueOf(msg.arg1);
		String monkeyPid = RootCommands.getMonkeyProcessidInThread(context);
		// 结束monkey
		if (monkeyPid != null && !"".equals(monkeyPid)) {
			// A pid of -1 or 0 is treated as a failed lookup and only logged, so no kill command
			// is built from it.
			if ("-1".equals(monkeyPid) || "0".equals(monkeyPid)) {
				AppLogger.getLogger().e(
								"Description: 被测应用ANR后,暂停monkey时获取到的monkey进程pid为-1或0");
			} else {
				boolean result = RootCommands.runRootCommandInThread("kill -9 "+ monkeyPid);
				AppLogger.getLogger().i(
						"username： " + username
								+ ",Description: 被测应用ANR后,主动结束monkey结果："
								+ result);
			}
		} else {
			AppLogger.getLogger().e(
							"Description: 被测应用ANR后,暂停monkey时获取到的monkey进程pid为空或null");
		}
		// 结束monkey时结束定时器
		if (monitorTimer != null) {
			if (monitorTask != null) {
				monitorTask.cancel();
				monitorTask = null;
			}
			monitorTimer.cancel();
			monitorTimer = null;
			AppLogger.getLogger().i(
					"username： " + username
							+ ",Description: 被测应用ANR后,主动结束monkeymonitortimertask");
		}
		// 结束采集进程
		if (perfHandlerThread != null) {
			perfHandlerThread.quit();
			AppLogger.getLogger().i(
					"username： " + username
							+ ",Description: 被测应用ANR后,myPerfHandlerThread采集线程退出成功");
		} else {
			AppLogger.getLogger().e(
					"username： " + username
							+ ",Description: 被测应用ANR后,myPerfHandlerThread采集线程退出时发现myPerfHandlerThread为null");
		}
		// 结束采集日志
		if (logHandlerThread != null) {
			logHandlerThread.quit();
			AppLogger.getLogger().i(
					"username： " + username
							+ ",Description: 被测应用ANR后,perflogHandlerThread日志采集线程退出成功");
		} else {
			AppLogger
					.getLogger()
					.e("username： "
							+ username
							+ ",Description: 被测应用ANR后,perflogHandlerThread日志采集线程退出时发现perflogHandlerThread为null");
		}
		// Message.obtain(msg) copies what, arg1 and obj, because the looper recycles the original
		// once handleMessage returns, and the runnable reads the message 10 seconds later.
		final Message anrMsg = Message.obtain(msg);
		mainHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
		// Runs on the main thread 10 seconds after the ANR; the countdown below opens whether or
		// not a mail was sent.
		String email = prefs.getString("email", "");
		if (sendlogemail_cb_value == 1) {
			// Same one-minute offset as the crash mail: an obj of 600000 ms puts 540000 ms into
			// the log URL.
			endTime = (Long) anrMsg.obj - (1 * 60 * 1000);
			String logUrl = UrlConfig.getrecentthreemiulogUrl(
					dateFormat.format(endTime), jobId);
			mailSubject = "[通知]执行monkey期间" + processName + "发生第" + anrCount
					+ "次ANR";
			mailBody = "Hi "+ username + ":<br>运行monkey时期间被测应用发生ANR，附件中是ANR日志及被测应用logcat日志,请根据文件分析！<br>若附件的信息不足，请点击链接查询更加详细的日志信息(目前仅支持chrome浏览器)："
					+ "<a href=\"" + logUrl + "\">" + logUrl + "</a>" + "<br><br><br><br> By 无线易测小组";
			LogcatManager.getInstance().monkeyCatchLogcatSendEmail(logcatCommand,
					username, email, packageName, currentTime,filesDirPath, jobId, 1, mailSubject, mailBody,appPackageName,"");
			
		} else {
			AppLogger.getLogger().e(
					"username： " + username
							+ ",Description: 被测应用ANR后,sendlogemail_cb_value=0用户选择不发送邮件");
		}
		// 弹出默认30s的倒计时确认框
		final AlertDialog dialog = new AlertDialog.Builder(context).create();
		dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		dialog.show();
		Window window = dialog.getWindow();
		window.setContentView(R.layout.crashcountdown);
		TextView anrcountdownTimer = (TextView) window.findViewById(R.id.crashcountdowntime);
		// Same 30-second, 1-second-tick countdown as a crash, but the "ANR" type makes onFinish
		// always kill and relaunch the app.
		final CountdownDialogTimer countdowntimer = new CountdownDialogTimer(30 * 1000, 1000,
				"ANR", anrcountdownTimer, dialog, anrMsg);
		countdowntimer.start();
		Button monkeyStopbtn = (Button) window
				.findViewById(R.id.stopMonkeyBtn);
		monkeyStopbtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				AppLogger.getLogger().i(
						"username： " + username
								+ ",Description: 被测应用ANR时，弹出倒计时确认框，用户点击停止测试");
				monkeyexcute = false;
				countdowntimer.cancel();
				dialog.cancel();
				// 如果用户选择停止测试不重启，则需主动采集一次数据，确认app是否还存在
				testAppPidChange(1);
			}
		});
			}
		}, 1000 * 10);
	}

	// Handles 8887, which stopMonkeyRunnable sends when no monkey pid is found. It cancels the
	// timer, kills any monkey still found unless the pid is -1 or 0, resets the run counters,
	// removes the collapsed panel if shown and broadcasts the monkey action, which the receiver
	// answers with monkeyFinshremoveView; this path sends no report.
	public void msgMonkeyAlreadyEnd(Message msg) {
			AppLogger.getLogger().i("username： "
							+ username
							+ ",Description: Monkey执行期间，接收到8887通知表示monkey已经结束");
		if (monitorTimer != null) {
			monitorTimer.cancel();
			monitorTimer = null;
		}
		String monkeyPid = RootCommands.getMonkeyProcessidInThread(context);
		// 结束monkey
		if (monkeyPid != null && !"".equals(monkeyPid)) {
			if ("-1".equals(monkeyPid) || "0".equals(monkeyPid)) {
			} else {
				AppLogger.getLogger().e(
								"username： "
										+ username
										+ ",Description: Monkey执行期间，接收到8887通知表示monkey已经结束，但获取到monkey进程号不为空或null");
				RootCommands.runRootCommandInThread("kill -9 " + monkeyPid);
			}
		}
		tracesLastModified = 0;
		monkeyRunCount = 0;
		// hideFloatingView is assigned in onStartCommand, so this path relies on that call having
		// run.
		if (hideFloatingView.isShown())
			loginApp.windowManager.removeView(hideFloatingView);
		Intent intent = new Intent();
		intent.setAction("com.alibaba.easytest.monkey");
		sendBroadcast(intent);
		sfView.showToast("Monkey已经执行结束！");
	}

	// Handles 8888, sent by the monitor tick when time is up and by stopMonkeyRunnable when a
	// monkey pid exists. It stops the timer, kills the logcat process of this tool's package and
	// kills monkey, resets the counters, broadcasts the end and sends the report from
	// monkeyStartTime to msg.obj.
	public void msgMonkeyStop(Message msg) {
			AppLogger.getLogger().i("username： "
							+ username
							+ ",Description: Monkey执行期间，接收到8888通知要求结束monkey");
		if (monitorTimer != null) {
			if (monitorTask != null) {
				monitorTask.cancel();
				monitorTask = null;
			}
			monitorTimer.cancel();
			monitorTimer = null;
		}
		// 为了防止monkey与logcat的log聚堆现象，在monkey结束时kill掉logcat进程
		LogcatManager.getInstance().killLogcatProcess(appPackageName);
		String monkeyPid = RootCommands.getMonkeyProcessidInThread(context);// monkeyPid为空代表暂停失败
		// If the first lookup finds no pid, it waits 3 seconds on this thread and tries once more;
		// both branches then reset, broadcast and report the same way, and only the first also
		// clears monkeyexcute.
		if (monkeyPid != null && !"".equals(monkeyPid)) {
			String command = "kill -9 " + monkeyPid;
			boolean result = RootCommands.runRootCommandInThread(command);
			AppLogger.getLogger().i(
					"接收到msg为8888,monkey进程号不为空，调用RootUtil.runRootCommandInThread执行："
							+ command);
			tracesLastModified = 0;
			monkeyRunCount = 0;
			monkeyexcute = false;
			if (hideFloatingView.isShown())
				loginApp.windowManager.removeView(hideFloatingView);
			Intent intent = new Intent();
			intent.setAction("com.alibaba.easytest.monkey");
			sendBroadcast(intent);
			sfView.showToast("Monkey执行结束！");
			long endtime = (Long)msg.obj;
			sendMonkeyReport(dateFormat.format(monkeyStartTime),dateFormat.format(endtime));
		} else {
			try {
				Thread.sleep(3000);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			String monkeyPid1 = RootCommands.getMonkeyProcessidInThread(context);// monkeyPid为空代表暂停失败
			if (monkeyPid1 != null && !"".equals(monkeyPid1)) {
				String command1 = "kill -9 " + monkeyPid1;
				boolean result1 = RootCommands.runRootCommandInThread(command1);
			}
			tracesLastModified = 0;
			monkeyRunCount = 0;
			if (hideFloatingView.isShown())
				loginApp.windowManager.removeView(hideFloatingView);
			Intent intent = new Intent();
			intent.setAction("com.alibaba.easytest.monkey");
			sendBroadcast(intent);
			sfView.showToast("Monkey执行结束！");
			long endtime = (Long)msg.obj;
			sendMonkeyReport(dateFormat.format(monkeyStartTime),dateFormat.format(endtime));
		}
	}

	public void msgMonkeyBeforeEndProcessNotExist(Message msg) {
			 // Handles 8889: monkey is gone before time is up. The minutes left are the configured
			 // minutes minus whole elapsed minutes, e.g. 20 configured and 7.5 minutes elapsed
			 // give 20 - 7 = 13, because of integer division. A positive result relaunches monkey
			 // for that many minutes; zero or less ends the run without a report.
			 endTime = (Long)msg.obj;
			 // 剩余的monkey执行时间(分钟)
			 long monkeytime = prefs.getLong("monkeytime", 20) - (endTime - monkeyStartTime) / (60 * 1000);
			 AppLogger.getLogger().i("username： "
								+ username
								+ ",Description: Monkey执行期间，接收到8889通知，monkey还需要执行: "
								+ monkeytime + "分钟");
		if (monkeytime>0) {
			String monkeyPid = RootCommands.getMonkeyProcessidInThread(context);// monkeyPid为空代表暂停失败
			if (monkeyPid != null && !"".equals(monkeyPid)) {
				RootCommands.runRootCommandInThread("kill -9 " + monkeyPid);
			} 
			excutemonkey(monkeytime);
		} else { // monkeytime<=0
			String monkeyPid = RootCommands.getMonkeyProcessidInThread(context);// monkeyPid为空代表暂停失败
			if (monkeyPid != null && !"".equals(monkeyPid)) {
				RootCommands.runRootCommandInThread("kill -9 " + monkeyPid);
			}
			tracesLastModified = 0;
			monkeyRunCount = 0;
			Intent intent = new Intent();
			intent.setAction("com.alibaba.easytest.monkey");
			sendBroadcast(intent);
			sfView.showToast("Monkey执行结束");
		}
	}
	
	// Shows one status text in the tcpdump_end layout; statuses 11, 14 and 21 keep the layout's
	// own image, while the failure statuses switch it to the warning icon, and any status without
	// a branch leaves both text and image unchanged.
	private void showNetStatusDialog(int status) {
		final AlertDialog dialog = new AlertDialog.Builder(context).create();
		dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		Window window = dialog.getWindow();
		dialog.show();
		window.setContentView(R.layout.tcpdump_end);
		TextView textView = (TextView) window.findViewById(R.id.tcpdumpendtxt);
		ImageView warn = (ImageView) window.findViewById(R.id.notifybadnetimg);
		if (status == 1) {// 未产生本地数据包
			textView.setText("未产生本地数据包，请重试");
			warn.setImageDrawable(getResources().getDrawable(R.drawable.warn));
		} else if (status == 2) {// 上传失败!服务器错误，请重试
			textView.setText("上传失败！服务器错误，请重试");
			warn.setImageDrawable(getResources().getDrawable(R.drawable.warn));
		} else if (status == 3) {// 上传失败!数据包过大，请重试
			textView.setText("上传失败！数据包过大，请重试");
			warn.setImageDrawable(getResources().getDrawable(R.drawable.warn));
		} else if (status == 4) {// 上传失败!数据包未生成，请重试
			textView.setText("上传失败！数据包未生成，请重试");
			warn.setImageDrawable(getResources().getDrawable(R.drawable.warn));
		} else if (status == 21) {
			textView.setText("截图成功，请登录邮箱or旺旺查收");
		} else if (status == 22) {
			textView.setText("截图失败，原因:图片未生成，请重试");
			warn.setImageDrawable(getResources().getDrawable(R.drawable.warn));
		} else if (status == 11) {// 网络恢复正常
			textView.setText("网路恢复正常");
		} else if (status == 12) {// 网络恢复失败，请重启手机进行恢复
			textView.setText("网络恢复失败，请重启手机进行恢复");
			warn.setImageDrawable(getResources().getDrawable(R.drawable.warn));
		} else if (status == 13) {// 切换网络模式失败，未生效，请重试
			textView.setText("切换网络模式失败，未生效，请重试");
			warn.setImageDrawable(getResources().getDrawable(R.drawable.warn));
		} else if (status == 14) {// 当前网络为弱网！
			textView.setText("当前网络为弱网！");
		}
		Button cancelbtn = (Button) window
				.findViewById(R.id.notifybadnetknow);
		cancelbtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				dialog.cancel();
			}
		});
	}

	// Binding is not offered; clients use startService and broadcasts instead.
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	// Builds the foreground notification whose tap opens the app under test; onStartCommand later
	// passes it to startForeground. When called from onCreate, packageName has not been set yet,
	// so the else branch reads it from preferences.
	private void createNotification() {
		notification = new Notification(R.drawable.logo, getText(R.string.app_name),
				System.currentTimeMillis());
		Intent launchIntent;
		if (packageName != null) {
			launchIntent =  getPackageManager().getLaunchIntentForPackage(packageName);
			startActivity(intent);
		} else {// packageName为空时从sp中读取
			packageName = prefs.getString("packageName", "");
			launchIntent =  getPackageManager().getLaunchIntentForPackage(packageName);
		}
		String msg = "易测正在监控：" + packageName;
		// Request code 0 and flags 0, so the pending intent wraps the launch intent for the
		// package read above.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, launchIntent, 0);
		notification.setLatestEventInfo(this,
				getText(R.string.notification_title), msg, contentIntent);
	}

	// Does the setup that needs no start intent: preferences, the notification, the panel, the
	// monkey handler thread and the receiver. It then opens a one-time permission hint activity
	// for each vendor system whose key in tagflag is still 0.
	@Override
	public void onCreate() {
		context = getApplicationContext();
		// 页面访问统计
		TBS.Page.create(getClass().getName(), "浮层页面");
		TBS.Page.enter(getClass().getName());
		loginApp = (LoginApplication) getApplicationContext();//getApplicationContext()获取上下文管理的引用
		// The preferences file is named by the static LoginApplication.username, and every later
		// read and write in this class uses this same file.
		prefs = getSharedPreferences(LoginApplication.username, Context.MODE_PRIVATE);
		loginApp.pfcontext = context;
		screenWidth = prefs.getInt("width", 600);
		screenHeight = prefs.getInt("heigh", 800);
		createNotification();
		// packageName and username are still unset here; they are filled in later by getputmap in
		// onStartCommand.
		sfView = new FloatingPanel(context, packageName, username,screenWidth, screenHeight);
		sendBroadcast(new Intent("createFloatingWindow"));
		AppLogger.getLogger().i("创建浮层");

		// A separate looper thread for stopMonkeyRunnable, whose root pid lookups then run off the
		// main thread.
		monkeyHandlerThread = new HandlerThread("monkey"); // 创建monkey执行线程
		monkeyHandlerThread.start();
		monkeyHandler = new Handler(monkeyHandlerThread.getLooper());
		// Each call adds one more filter for the same receiver, and the single unregisterReceiver
		// in onDestroy removes all five.
		registerReceiver(monkeyReceiver, new IntentFilter("com.alibaba.easytest.monkey"));
		registerReceiver(monkeyReceiver, new IntentFilter("com.alibaba.easytest.removeViews"));
		registerReceiver(monkeyReceiver, new IntentFilter("com.alibaba.easytest.monkey.start"));
		registerReceiver(monkeyReceiver, new IntentFilter("com.alibaba.easytest.monkey.kill"));
		registerReceiver(monkeyReceiver, new IntentFilter("com.alibaba.easytest.sreenshot"));
		// The flag string is checked with contains on the literal key:0 text, so the default value
		// makes each hint appear when the matching system is detected.
		String tagflag = prefs.getString("tagflag","{\"xiaomi\":0,\"meizu\":0,\"huawei\":0}");// 标记手机是否提示过相关权限
		if (SystemUtils.isHUAWEI() && tagflag.contains("\"huawei\":0")) {// 华为手机第一次启动（未在平台提示）
			Intent notifycatintent = new Intent(this, HuaweinotifyActivity.class);
			notifycatintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(notifycatintent);
		}
		if (SystemUtils.isMEIZU() && tagflag.contains("\"meizu\":0")) {// 魅族手机提示(未在平台提示)
			Intent notifycatintent = new Intent(this, MeizunotifyActivity.class);
			notifycatintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(notifycatintent);
		}
		if (SystemUtils.isMUI() && tagflag.contains("\"xiaomi\":0")) {// 小米手机提示(未在平台提示)
			Intent notifycatintent = new Intent(this, MuinotifyActivity.class);
			notifycatintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(notifycatintent);
		}
		super.onCreate();
	}

	/**
	 * 动态加载被测应用的icon
	 */
	private void loadAppIcon() {
		// Uses the bitmap cached under appicon, scaled to 30 by 30 pixels, or else the bundled
		// icon; alarmicon shows appIcon when flagview is 0.
		if (loginApp.getCache() != null && loginApp.getCache().get("appicon")!=null) {
			Bitmap bmp  = (Bitmap) loginApp.getCache().get("appicon");
			bmp = Bitmap.createScaledBitmap(bmp, 30, 30, true);// 减小分辨率
			appIcon =new BitmapDrawable(getResources(),bmp);
		} else {
			appIcon = getResources().getDrawable(R.drawable.apkicon);
		}
	}

	// Does the per-start setup: goes to the foreground, reads the start intent into fields, builds
	// both samplers wired to mainHandler, shows the panel and, on Wi-Fi with pid and job id
	// present on a rooted device, uploads one logcat dump. It then attaches each panel operator to
	// sfView. START_NOT_STICKY keeps the system from recreating the service with a null intent,
	// which getputmap could not handle.
	@SuppressWarnings("static-access")
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		startForeground(NOTIFICATION_ID, notification);
		Hashtable<String, String> hash = new Hashtable<String, String>();
		// getputmap sets packageName, processName, pid, username, jobId and totalMemory, so it
		// must run before anything below that reads them.
		hash = getputmap(intent);
		// 采集手机性能&日志的工作服务
		perfHandlerThread = new PerfMonitorService(context, hash);
		// Giving the sampler mainHandler lets its messages reach the switch above.
		perfHandlerThread.setmMainHandler(mainHandler);
		logHandlerThread = new LogcatService2(context,hash);
		// 动态加载被测应用的icon
		loadAppIcon();
		getperfvaluesetting();
		sfView.managerFlowingViewShow();// 显示浮层
		// The views are also stored on the application object so that other components can reach
		// them.
		floatingView = sfView.getFloatingView();// 获取展开浮层
		hideFloatingView = sfView.getFloatinghideView();// 获取收起的浮层
		loginApp.floatingView = floatingView;
		loginApp.floatinghideView = hideFloatingView;
		filesDirPath = context.getApplicationContext().getFilesDir().getAbsolutePath();
		appPackageName = context.getPackageName();
		// 判断是否有wifi网络,并从上一个activity里获取jobid
		if (NetworkUtil2.isWifiConnected(context)) {
			String pid = intent.getExtras().getString("pid");
			String jobid = intent.getStringExtra("jobid");
			String loginusername = intent.getStringExtra("username");
			if (pid != null && !"".equals(pid)) {
				if (jobid != null && !"".equals(jobid)) {// 启动时上传一次logcat日志
					if(com.alibaba.easytest.http.RootCommands.isRoot()){
						// The start-up upload uses the full dump without the -t line limit used
						// for crash mails.
						LogcatManager.getInstance().generalCatchLogcatUptoSer("logcat -d -b system -b main -b events -v time *:I", jobid, pid, appPackageName);
					}
				} else {
					AppLogger.getLogger().e("username: "+loginusername+"Description: 没有拿到被测应用pid，启动被测时第一次上传logcat失败");
				}
			} else {
				AppLogger.getLogger().e("username: "+loginusername+"Description: 没有拿到被测应用jobid，启动被测时第一次上传logcat失败");
			}
		} else {
			AppLogger.getLogger().e("username: Description: 没有链接wifi网络，启动被测时第一次上传logcat失败");
		}
		// The params map is filled with the fields just set and given to the config dialog and
		// logcat panel below.
		params = new HashMap();
		params.put("processName", processName);
		params.put("packageName", packageName);
		params.put("username", username);
		params.put("pid", pid);
		params.put("yiceinstallpath", filesDirPath);
		params.put("jobid", jobId);
		params.put("yicePackageName", appPackageName);
		// 存入pid
		SharedPreferences.Editor edit = prefs.edit();
		edit.putInt("pid", pid);
		edit.commit();
		// Each operator wires its own part of the panel through floatViewOperate(sfView, context);
		// the ones built with mainHandler can post messages to its switch.
		DefaultFloatViewOperation dfvo = new DefaultFloatViewOperation();
		dfvo.floatViewOperate(sfView, context);
		FeedbackFloatView fbfv = new FeedbackFloatView(context);
		fbfv.floatViewOperate(sfView, context);
		ApkPerfFloatView apfv = new ApkPerfFloatView(packageName,jobId);
		apfv.floatViewOperate(sfView, context);
		H5PerfFloatView hpfv = new H5PerfFloatView(packageName,jobId);
		hpfv.floatViewOperate(sfView, context);
		MinimizePanelOperator mpo = new MinimizePanelOperator();
		mpo.floatViewOperate(sfView, context);
		WarningThresholdFloatViewOperation wtfvo = new WarningThresholdFloatViewOperation();
		wtfvo.floatViewOperate(sfView, context);
		ScreenshotFloatView sfv = new ScreenshotFloatView(context, sfView,prefs, mainHandler);
		sfv.floatViewOperate(sfView, context);
		NetworkSwitchPanel nsp = new NetworkSwitchPanel();
		nsp.floatViewOperate(sfView, context);
		CommonFloatViewOperation cfvo = new CommonFloatViewOperation();
		cfvo.floatViewOperate(sfView, context);
		PersonalSettingsFloatView psfv = new PersonalSettingsFloatView(context);
		psfv.floatViewOperate(sfView, context);
		// The config dialog receives params before it is attached, so the job details are already
		// in place when the panel part is built.
		MonkeyConfigDialog MonkeyConfigDialog = new MonkeyConfigDialog(prefs);
		MonkeyConfigDialog.getParams(params);
		MonkeyConfigDialog.floatViewOperate(sfView, context);
		com.alibaba.easytest.service.BadNetPanel otw = new BadNetPanel(context,sfView, prefs, mainHandler);
		otw.floatViewOperate(sfView, context);
		TcpdumpFloatViewOperation tfvo = new TcpdumpFloatViewOperation(prefs,mainHandler, processName);
		tfvo.floatViewOperate(sfView, context);
		PerfDescriptionFloatView pdfv = new PerfDescriptionFloatView(processName, alarmValue, totalMemory);
		pdfv.floatViewOperate(sfView, context);
		// The battery test gets batteryHandler, not mainHandler, so its 10001 end message is
		// handled there.
		batteryTestTask = new BatteryTestPanel(context, batteryHandler, prefs);
		batteryTestTask.floatViewOperate(sfView, context);
		LogcatFloatView lfv = new LogcatFloatView(prefs);
		lfv.getParams(params);
		lfv.floatViewOperate(sfView, context);
		return START_NOT_STICKY;
	}

	// Thresholds start as the application's remote values; if perfs.db exists, each one is
	// replaced by its column in the last alarmPerf row when that column is non-null. The branch
	// expects a non-null list to hold at least one row, since it reads index size - 1.
	public void getperfvaluesetting() {
		cpuThreshold = String.valueOf(loginApp.proccpuremote);
		memoryThreshold = String.valueOf(loginApp.procmemoremote);
		trafficSendThreshold = String.valueOf(loginApp.proctxremote);
		trafficReceiveThreshold = String.valueOf(loginApp.procrxremote);
		if (com.alibaba.easytest.Util.DeviceFiles.dbFileExit(context.getDatabasePath("perfs.db").getPath())) {
			PerfDatabase myDatabase = new PerfDatabase(context);
			// Database
			if (myDatabase != null) {
				ArrayList<HashMap<String, String>> datas = new ArrayList<HashMap<String, String>>();
				String sqlselectalarmtable = "select * from alarmPerf";
				datas = myDatabase.GetObjectsList(sqlselectalarmtable);
				myDatabase.close();
				if (datas != null) {
					if (datas.get(datas.size() - 1).get("processCpu") != null) {
						cpuThreshold = datas.get(datas.size() - 1).get("processCpu");

					}
					if (datas.get(datas.size() - 1).get("processMem") != null) {
						memoryThreshold = datas.get(datas.size() - 1).get("processMem");

					}
					if (datas.get(datas.size() - 1).get("processTrafficSend") != null) {
						trafficSendThreshold = datas.get(datas.size() - 1).get("processTrafficSend");

					}
					if (datas.get(datas.size() - 1).get("processTrafficReceive") != null) {
						trafficReceiveThreshold = datas.get(datas.size() - 1).get("processTrafficReceive");

					}
				}
			}
		}
	}

	// 启动monkey监控定时器，每10秒检查一次ANR日志、网络状态和monkey进程
	private void startMonitorTimer() {
		// Any earlier timer is cancelled first, so only one monitor runs at a time. Monkey time,
		// reconnect and mail options are read once here, so changes made during a run apply from
		// the next call. The first tick comes 5 seconds after scheduling, then one every 10
		// seconds.
		if (monitorTimer != null) {
			if (monitorTask != null) {
				monitorTask.cancel();
				monitorTask = null;
			}
			monitorTimer.cancel();
			monitorTimer = null;
			AppLogger.getLogger().i("username： " + username
							+ ",Description: 运行进入monkeyProcessExistMonitor监控时，判断定时任务是否还存在，存在则取消定时器");
		}
		// Timer ticks run on the timer's own thread, so results go back to the main thread only as
		// messages to mainHandler.
		monitorTimer = new Timer();
		final File mFile = new File(tracesPath);
		// The time limit is monkeytime * 60 seconds, e.g. the default of 20 minutes gives 1200
		// seconds.
		final long monkeytime = prefs.getLong("monkeytime", 20);
		final int networkautoreconnectvalue = (int) prefs.getInt("networkautoreconnect",1);
		final int sendlogemailvalue = (int) prefs.getInt("sendlogemail_cb", 1);
		monitorTask = new TimerTask() {
			@Override
			public void run() {
				AppLogger
						.getLogger()
						.i("username： "
								+ username
								+ ",Description: monkey监控任务还在执行");
				endTime = System.currentTimeMillis(); 
				elapsedSeconds = (endTime - monkeyStartTime) / 1000;// 单位为秒
				AppLogger.getLogger().i("username： "+ username+ ",Description: Monkey已经执行的时间:"+ elapsedSeconds + "秒");
				final String monkeyPid = RootCommands.getMonkeyProcessidInThread(context);
				if (sendlogemailvalue == 1) {
					if (DeviceFiles.tracesFileExit()) {
						// The first launch deletes any old traces file and the field is reset to 0
						// at run end, so the first traces file seen in a run counts as one ANR,
						// and each later rewrite counts again.
						long lastModified = mFile.lastModified();
						if (lastModified != tracesLastModified) {
							tracesLastModified = lastModified;
							AppLogger.getLogger().e("username： "+ username + ",Description: Monkey执行期间产生了ANR日志");
							Message msg = new Message();
							msg.what = 8886;
							msg.obj = System.currentTimeMillis();
							// arg1 carries the pid, which msgAnr forwards to the mail call in its
							// time-string slot.
							msg.arg1 = pid;
							mainHandler.sendMessage(msg);
						}
					}
				} else {
					AppLogger.getLogger().e("username： "+ username+ ",Description: 用户选择Monkey执行期间不发送应用日志");
				}
				// monkey执行期间对网络的状态进行监控,若由于特殊原因断网则尝试重新建立连接
				if (networkautoreconnectvalue == 1) {// 开启
					// Reconnection runs only when Wi-Fi and every other network are both down, and
					// it runs on a new thread so the tick is not held up.
					if (!NetworkUtil2.isWifiConnected(context)&& !NetworkUtil2.isNetworkConnected(context)) {
						AppLogger.getLogger().e("username： "+ username+ ",Description: Monkey执行期间当前网络不可用, 尝试重新连网");
						new Thread(new Runnable() {
							@Override
							public void run() {
								NetworkUtil2 networkUtil = new NetworkUtil2(context);
								networkUtil.setMobileDataStatus(context, true);
								networkUtil.setwifeNetwork(true);
							}
						}).start();
					}
				}
					// Decision table: monkey present with time up sends 8888; monkey present with
					// time left does nothing; monkey gone with time up sends 8888; monkey gone
					// with time left sends 8889. The timer is cancelled before each message, so no
					// second notice follows.
					if (monkeyPid != null && !"".equals(monkeyPid)) {// monkey正常执行
						if (elapsedSeconds >= (monkeytime * 60)) {// monkey进程仍存在但执行时间已到，通知主线程结束monkey
							AppLogger
									.getLogger()
									.i("username： "
											+ username
											+ ",Description: monkey进程存在，但执行时间已经到，主动kill monkey进程，并通知主线程monkey结束");
							// Reads the field into a local once, so the null check and cancel act
							// on the same timer.
							Timer timer = monitorTimer;
							if (timer != null) {
								timer.cancel();
								monitorTimer = null;
							}
							Message msg = new Message(); 
							msg.obj = System.currentTimeMillis();
							msg.what = 8888;
							mainHandler.sendMessage(msg);
						} else {
							AppLogger.getLogger().i("username： "
											+ username
											+ ",Description: Monkey正常运行");

						}
					} else {
						if (elapsedSeconds >= (monkeytime * 60)) {// monkey进程已不存在且执行时间已到，通知主线程停止monkey
							AppLogger
									.getLogger()
									.i("username： "
											+ username
											+ ",Description: monkey进程已不存在，执行时间已到，通知主线程结束monkey");
							if (monitorTimer != null) {
								monitorTimer.cancel();
								monitorTimer = null;
								AppLogger
										.getLogger()
										.i("username： "
												+ username
												+ ",Description: monkey进程已不存在，执行时间已到，取消定时器");
							}
							Message msg = new Message();
							msg.obj = System.currentTimeMillis();
							msg.what = 8888;
							mainHandler.sendMessage(msg);
						} else { // monkey进程已不存在，但设置的monkey时间还未到
							AppLogger
									.getLogger()
									.i("username： "
											+ username
											+ ",Description: monkey进程已不存在，但执行时间还没到，通知主线程继续执行");
							if (monitorTimer != null) {
								monitorTimer.cancel();
								monitorTimer = null;
							}
							Message msg1 = new Message();
							msg1.what = 8889;
							msg1.obj = System.currentTimeMillis();
							mainHandler.sendMessage(msg1);
						}
					}
			}
		};
		// The 5000 ms delay gives the freshly started monkey time to appear before the first pid
		// check.
		monitorTimer.schedule(monitorTask, 5000, 10000);
	}

	// 按用户自定义命令或默认参数执行monkey
	public void excutemonkey(long monkeytime) {
		// The event count is minutes * 60000 / throttle ms, e.g. 20 minutes at 200 ms gives 6000
		// events. The command runs on a new thread; after 800 ms the first launch records the
		// start time, zeroes the crash and ANR counts and deletes old traces, and every launch
		// then starts the monitor.
		TBS.Ext.commitEvent("monkey_panel", null);
		final int monkeycmduserdefined = (int) prefs.getInt("monkeycmduserdefined",0);// 判断monkey执行选择的是定制执行模式还是默认执行模式
		final long monkeyintervaltime = prefs.getLong("monkeyintervaltime",200);
		final String monkeycmduserdefinededit = prefs.getString("monkeycmduserdefinededit","");// 用户自定义的monkey命令
		final int shellExecutionCondition = (int) (monkeytime * 60 * 1000 / monkeyintervaltime);// monkey命令的事件数
		packageName = (String) prefs.getString("packageName", "");
		AppLogger.getLogger().i(
				"Description: 本地sp中拿到的monkeycmduserdefined值："
						+ monkeycmduserdefined + ",monkeyintervaltime: "
						+ monkeyintervaltime + ",monkeycmduserdefinededit: "
						+ monkeycmduserdefinededit + ",packageName: "
						+ packageName);
		monkeyRunCount++;
		new Thread(new Runnable() {
			@Override
			public void run() {
				// A count of zero or less, e.g. from a non-positive monkeytime, only logs and
				// starts nothing.
				if (shellExecutionCondition > 0) {
					if (packageName != null && !"".equals(packageName)) {

						String shellcmd = "";
						// A user-defined command replaces the whole command line, including the
						// package and the event count.
						if (monkeycmduserdefined == 1) {
							shellcmd = monkeycmduserdefinededit;
						} else {
							// Default form: monkey -p <package> --pct-touch 80 --pct-syskeys 20
							// --throttle 200 6000 with the default settings.
							shellcmd = "monkey -p " + packageName+ defaultMonkeycmd + "--throttle "+ monkeyintervaltime + " "+ shellExecutionCondition;
						}
						AppLogger.getLogger().i("username： " + username+ ",Description: monkey shell运行命令为: "+ shellcmd);
						Boolean monkeyresult = RootCommands.runRootCommandInThread(shellcmd);
						if (!monkeyresult) {
							AppLogger.getLogger().e("Description: 调用RootUtil.runRootCommandInThread运行monkey命令返回结果为: "+ monkeyresult);
						}

			// 延时等待monkey进程生成，如果不加延时,则startMonitorTimer中生成的timer可能会认为monkey进程已经结束
						try {
							Thread.sleep(800);
						} catch (InterruptedException e2) {
							e2.printStackTrace();
						}
						// Only the first launch of a run resets the start time and counters;
						// relaunches after crash, ANR or early exit raise the count above 1 and
						// keep them.
						if (monkeyRunCount == 1) {
							// 首次执行monkey的时间
							monkeyStartTime = System.currentTimeMillis();
							crashCount = 0;
							anrCount = 0;
							if (DeviceFiles.tracesFileExit()) {
								DeviceFiles.tracesFileDel();
								AppLogger
										.getLogger()
										.i("username： "
												+ username
												+ ",Description: monkeyexcutetime = 1,traces.txt文件存在被删除");
							}
						}
						// 检测monkey的执行是否结束，主线程会接收到8888
						startMonitorTimer();
					} else {
						AppLogger
								.getLogger()
								.e("username： "
										+ username
										+ ",Description:运行monkey时发现 packageName不存在或为空");
					}
				} else {
					AppLogger
							.getLogger()
							.e("username： "
									+ username
									+ ",Description: 用户选择的执行时间和事件间隔不正正确,shellExecutionCondition < 0");
				}
			}
		}).start();
	}

	// Builds the report link from the job id and the URL-encoded start and end strings, sends a
	// plain-text version through sendMsgToWW and, when an address is stored, an HTML mail on a new
	// thread that counts as sent only when the reply contains 200. The parameters shadow the field
	// names, so here monkeyStartTime is the formatted string.
	private void sendMonkeyReport(String monkeyStartTime,String monkeyEndTime) {
		// 以下是发送给最终用户参阅的
		String monkeyreportUrl = "";
		try {
			monkeyreportUrl = UrlConfig.getmonkeyUrl() + jobId+ "&start_time="+ URLEncoder.encode(monkeyStartTime, "utf-8")+ "&"+ "end_time="+ URLEncoder.encode(monkeyEndTime, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		// The totals use the crashCount and anrCount of the whole run, since only the first launch
		// resets them.
		String wwbody = "Hi "+ username+ ","+ "\r\n"+ "您的Monkey测试任务已执行完毕, 共计"+ TimeUtil.timeInterval(monkeyStartTime, monkeyEndTime)+ ". 其中[Crash次数="+ crashCount+ "] ["+ "ANR次数="+ anrCount+ "]"+ ", 相关的现场日志已经逐批次发送到您的邮箱中. 若要查看此期间详细的被测应用数据(CPU,Mem,Network&Logcat日志)"+ ""+ "请使用chrome浏览器访问:"+ "\r\n"+ monkeyreportUrl;

		LogcatManager.getInstance().sendMsgToWW(username, wwbody);
		String email = prefs.getString("email", "");
		if (email != null && !email.equals("")) {
			String body = "Hi "+ username+ ","+ "<br>"+ "您的Monkey测试任务已执行完毕, 共计"+ TimeUtil.timeInterval(monkeyStartTime, monkeyEndTime)+ ". 其中[Crash次数="+ crashCount+ "] ["+ "ANR次数="+ anrCount+ "]"+ ", 相关的现场日志已经逐批次发送到您的邮箱中. 若要查看此期间详细的被测应用数据(CPU,Mem,Network&Logcat日志)"+ ""+ "请使用chrome浏览器访问:" + "<br>"+ "<a href=\"" + monkeyreportUrl + "\">"+ monkeyreportUrl + "</a>";
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						String result = EmailSender.postEmail("[通知]本次Monkey测试已结束",email,body);
						if (!result.contains("200")) {
							AppLogger.getLogger().e("本次Monkey测试已结束，邮件通知发生失败！服务端返回结果为："+ result);
						}
					} catch (ClientProtocolException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}).start();
		}
	}

	// Reuses the exitsystem layout with only the confirm button visible; confirming stops the
	// service and then ends the whole process with System.exit(0).
	public void afterWatingNotRestartShowDialog(String content) {
		final AlertDialog dialog = new AlertDialog.Builder(context).create();
		dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		dialog.show();
		Window window = dialog.getWindow();
		window.setContentView(R.layout.exitsystem);
		TextView exittxt = (TextView) window.findViewById(R.id.exittxt);
		exittxt.setText(content);
		Button stopbtn = (Button) window.findViewById(R.id.buttongoon);
		stopbtn.setVisibility(View.GONE);
		TextView txt = (TextView) window.findViewById(R.id.buttonselecttxt);
		txt.setVisibility(View.GONE);
		Button btn = (Button) window.findViewById(R.id.buttonexit);
		btn.setVisibility(View.GONE);
		Button confirm = (Button) window.findViewById(R.id.buttonconfirm);
		confirm.setVisibility(View.VISIBLE);
		confirm.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				stopSelf();
				System.exit(0);
			}
		});
	}

	// Removes the panel, the receiver, both samplers, the monkey thread and the monitor timer.
	// removeCallbacksAndMessages(null) drops every pending mainHandler message and runnable,
	// including the delayed 8-second and 10-second crash and ANR work.
	@Override
	public void onDestroy() {
		TBS.Page.destroy(getClass().getName());
		if (sfView != null) {
			sfView.removeView();
		}
		if (monkeyReceiver != null) {
			unregisterReceiver(monkeyReceiver);
		}
		if (perfHandlerThread != null) {
			perfHandlerThread.quit();
		}
		if (logHandlerThread != null) {
			logHandlerThread.quit();
		}
		if (monkeyHandlerThread != null) {
			monkeyHandlerThread.quit();
		}
		Timer timer = monitorTimer;
		if (timer != null) {
			timer.cancel();
		}
		mainHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	// 收起浮层的告警图标
	public void alarmicon(int alarmvalue) {
		// Acts only while the collapsed view is shown: with flagview 1 and a non-zero alarm, 1
		// gives yellow, 2 gives red and any other value a third icon; with flagview 0 it shows the
		// app icon if loaded; otherwise it shows the default icon.
		if (hideFloatingView.isShown()) {
			Button open = (Button) hideFloatingView.findViewById(R.id.open);
			if (alarmvalue != 0 && loginApp.flagview == 1) {
				Drawable icon;
				switch (alarmvalue) {
				case 1:// 黄色告警
					icon = getResources().getDrawable(R.drawable.m_alarm);
					break;
				case 2:// 红色告警
					icon = getResources().getDrawable(R.drawable.c_alarm);
					break;
				default:
					icon = getResources().getDrawable(R.drawable.apkicon2);
					break;
				}
				open.setBackgroundDrawable(icon);
			} else if (loginApp.flagview == 0 && appIcon != null) {
				open.setBackgroundDrawable(appIcon);
			} else {
				open.setBackgroundDrawable(getResources().getDrawable(R.drawable.apkicon));
			}
		}
	}

	private void showToast(String text) {
		Toast.makeText(this, text, Toast.LENGTH_LONG).show();
	}

	// Countdown dialog shared by crash and ANR; if the stop button is not pressed, onFinish
	// restarts the app when needed, rebuilds both samplers, and then either relaunches monkey for
	// the minutes left or ends the run with a report.
	public class CountdownDialogTimer extends CountDownTimer {
		public long millisInFuture;
		public long countDownInterval;
		public TextView view;
		public AlertDialog dlg;
		public String type;

		public CountdownDialogTimer(long millisInFuture, long countDownInterval, String event,// 产生的事件
				TextView view, AlertDialog dlg, Message msg) {
			super(millisInFuture, countDownInterval);
			this.millisInFuture = millisInFuture;
			this.countDownInterval = countDownInterval;
			this.view = view;
			this.dlg = dlg;
			this.type = event;
			 // msg.obj must hold a Long; it is the crash or ANR time the report later uses as its
			 // end.
			 countMonkeyendtime = (Long)msg.obj;// 记录发出通知的时刻
		}

		/**
		 * Runs only when all 30 seconds elapse; the stop button cancels the timer first, so then
		 * none of this runs.
		 */
		@Override
		// 只能在整个countdown执行完以后才会执行
		public void onFinish() {
			// The kill, restart and waits below take up to 35 s, so they run on their own thread;
			// what they show is posted back to the main thread.
			new Thread(new Runnable() {
				@Override
				public void run() {
					// End and start strings are taken once when the thread starts, so every report
					// below covers the same window.
					final long endtime = countMonkeyendtime;
					final String starttime =dateFormat.format(monkeyStartTime);
					final String endt =dateFormat.format(endtime);
					// The ANR path always kills and relaunches the app, while the crash path first
					// checks whether the app came back by itself.
					if (type == "ANR") {
						RootCommands.getProcessidForKillforAccurateMatch(context,packageName);
						AppLogger.getLogger().i("username： "+ username+ ",Description: 被测应用ANR，倒计时结束，主动kill掉对应的应用程序");
						try {
							Thread.sleep(5000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						Intent Intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
						Intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(Intent);
						try {
							Thread.sleep(15 * 1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}// 等待被测应用重启
						AppLogger.getLogger().i("username： "+ username+ ",Description: 被测应用ANR，主动重启k被测应用程序等待15s");		
						// A pid of -1 means no process was found after the 15-second wait.
						pid = ProcessHelper.getProcessPid(context,packageName);
						if (pid != -1) {
							AppLogger.getLogger().i("username： "+ username+ ",Description: 被测应用ANR，主动重启成功，获取到对应的PID");
							int uid = ProcessHelper.getProcessUid(context,packageName);
							// Both samplers were quit in msgAnr, so new ones are built for the new
							// pid from a freshly filled hash.
							final Hashtable<String, String> hash = new Hashtable<String, String>();
							hash.put("pid", String.valueOf(pid));
							hash.put("uid", String.valueOf(uid));
							hash.put("jobid", jobId);
							hash.put("username", username);
							hash.put("packageName", packageName);
							hash.put("processName", processName);
							// 重启采集性能与日志的进程
							Editor edit = prefs.edit();
							edit.putInt("pid", pid);
							edit.putString("processName", processName);
							edit.commit();
							perfHandlerThread = new PerfMonitorService(context, hash);
							perfHandlerThread.setmMainHandler(mainHandler);
							AppLogger.getLogger().i("username： "+ username+ ",Description: 被测应用ANR后，重启应用程序的采集线程");
							logHandlerThread = new LogcatService2(context,hash);
							AppLogger.getLogger().i("username： "+ username+ ",Description: 被测应用ANR后，重启应用程序的日志采集线程");
							// 剩余的monkey执行时间(分钟)
							long monkeytime = prefs.getLong("monkeytime", 20) - (endTime - monkeyStartTime) / (60 * 1000);
							if (monkeytime > 0) {
								// Any leftover timer is cancelled before the 5-second wait and the
								// relaunch, whose startMonitorTimer then starts a fresh one.
								if (monitorTimer != null) {
									if (monitorTask != null) {
										monitorTask.cancel();
										monitorTask = null;
									}
									monitorTimer.cancel();
									monitorTimer = null;
								}
								try {
									Thread.sleep(5000);
								} catch (InterruptedException e) {
									e.printStackTrace();
								} // 额外多等待5s
								// excutemonkey raises monkeyRunCount above 1, so the start time
								// and the crash and ANR counts carry over into the relaunch.
								excutemonkey(monkeytime);
								AppLogger.getLogger().i("username： "+ username+ ",Description: 被测应用ANR后，继续执行monkey");
							} else {
								// This thread has no looper, so the toast is posted to
								// mainHandler.
								mainHandler.post(new Runnable() {
									public void run() {
										sfView.showToast("Monkey执行结束");// 主动重启也超时了则结束monkey,并发送邮件
									}
								});
								String monkeyPid = RootCommands.getMonkeyProcessidInThread(context);// monkeyPid为空代表暂停失败
								if (monkeyPid != null && !"".equals(monkeyPid)) {
									RootCommands.runRootCommandInThread("kill -9 " + monkeyPid);
								}
								// The report is sent, then the thread waits 8 seconds before
								// resetting the counters and broadcasting the end.
								sendMonkeyReport(starttime,endt);
								try {
									Thread.sleep(1000*8);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}// 等待8s以便邮件发送完毕
								tracesLastModified = 0;
								monkeyRunCount = 0;
								Intent intent = new Intent();
								intent.setAction("com.alibaba.easytest.monkey");
								sendBroadcast(intent);
								AppLogger.getLogger().i(
										"username： "
												+ username
												+ ",Description: 被测应用ANR后，重启后发现monkey执行时间已到，结束monkey");
							}
						} else {
							// With no new pid, the run is reported and, after 8 seconds, the exit
							// dialog is posted to the main thread.
							sendMonkeyReport(starttime,endt);
							try {
								Thread.sleep(1000 * 8);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}// 等待8s以便邮件发送完毕，不然存在会弹窗确认时，邮件还未发送出去的情况
							mainHandler.post(new Runnable() {
								public void run() {
									afterWatingNotRestartShowDialog("被测应用ANR后尝试重启应用，等待15s后没有拿到被测新的pid，请退出易测并确认当前手机系统情况？");
								}
							});
						}
					} else if (type == "CRASH") {// 拿到该app重启后的pid
						// In the crash path, a pid found right away means the app restarted on its
						// own, so it is neither killed nor launched.
						pid = ProcessHelper.getProcessPid(context, packageName);
						// The app did not come back: the thread waits 3 seconds, kills any
						// lingering process, waits 2 seconds, launches the app and waits 15
						// seconds before checking the pid again.
						if (pid == -1) {// 被测应用没有自行重启
							AppLogger.getLogger().e("username： "+ username+ ",Description: 被测应用Crash后，没有主动重启");
							try {
								Thread.sleep(3000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							RootCommands.getProcessidForKillforAccurateMatch(context, packageName);// 没有主动重启就使用kill了之后再主动启动
							try {
								Thread.sleep(2000);
							} catch (InterruptedException e1) {
								e1.printStackTrace();
							}
							AppLogger.getLogger().i("username： "+ username+ ",Description: 被测应用Crash，倒计时结束，主动kill掉对应的应用程序");
							Intent Intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
							Intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							context.startActivity(Intent);
							try {
								Thread.sleep(15 * 1000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}// 等待被测应用重启
							AppLogger.getLogger().i("username： "+ username+ ",Description: 被测应用Crash，倒计时结束，主动重启被测应用等待15s");
							pid = ProcessHelper.getProcessPid(context, packageName);
							if (pid != -1) {// 主动重启成功，获取拿到pid
								AppLogger.getLogger().i("username： " + username+ ",Description: 被测应用Crash，主动重启被测应用成功");
								int uid = ProcessHelper.getProcessUid(context, packageName);
								final Hashtable<String, String> hash = new Hashtable<String, String>();
								hash.put("pid", String.valueOf(pid));
								hash.put("uid", String.valueOf(uid));
								hash.put("jobid", jobId);
								hash.put("username", username);
								hash.put("packageName", packageName);
								hash.put("processName", processName);
								Editor edit = prefs.edit();
								edit.putInt("pid", pid);
								edit.commit();
								perfHandlerThread = new PerfMonitorService(context,hash);
								perfHandlerThread.setmMainHandler(mainHandler);
								AppLogger.getLogger().i("username： " + username+ ",Description: 被测应用Crash后，重启应用程序的采集线程");
								logHandlerThread = new LogcatService2(context,hash);
								AppLogger.getLogger().i("username： " + username+ ",Description: 被测应用Crash后，重启应用程序的日志采集线程");
								// 剩余的monkey执行时间(分钟)
								long monkeytime = prefs.getLong("monkeytime", 20) - (endTime - monkeyStartTime) / (60 * 1000);
								if (monkeytime > 0) {
									if (monitorTimer != null) {
										if (monitorTask != null) {
											monitorTask.cancel();
											monitorTask = null;
										}
										monitorTimer.cancel();
										monitorTimer = null;
									}
									try {
										Thread.sleep(5000);
									} catch (InterruptedException e) {
										e.printStackTrace();
									} // 额外多等待5s
									excutemonkey(monkeytime);
									AppLogger.getLogger().i("username： " + username+ ",Description: 被测应用Crash后，monkey执行时间未到，继续执行monkey");
								} else {// 主动重启也超时了则结束monkey
									String monkeyPid = RootCommands.getMonkeyProcessidInThread(context);// monkeyPid为空代表暂停失败
									if (monkeyPid != null && !"".equals(monkeyPid)) {
										String command = "kill -9 " + monkeyPid;
										RootCommands.runRootCommandInThread(command);
									}
									sendMonkeyReport(starttime,endt);
									try {
										Thread.sleep(8000);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}// 等待8s以便邮件发送完毕，不然存在会弹窗确认时，邮件还未发送出去的情况
									tracesLastModified = 0;
									monkeyRunCount = 0;
									Intent intent = new Intent();
									intent.setAction("com.alibaba.easytest.monkey");
									sendBroadcast(intent);
									AppLogger.getLogger().i("username： " + username+ ",Description: 被测应用Crash后，monkey执行时间已到，停止monkey");
								}
							} else {// 彻底结束易测,并发送邮件
								sendMonkeyReport(starttime,endt);
								try {
									Thread.sleep(1000*8);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}// 等待8s以便邮件发送完毕，不然存在会弹窗确认时，邮件还未发送出去的情况
								mainHandler.post(new Runnable() {
									public void run() {
										afterWatingNotRestartShowDialog("被测应用Crash后尝试重启应用，易测等待15秒后没有拿到被测新的pid，请退出易测并确认当前手机系统情况？");
									}
								});
								AppLogger.getLogger().e("username： " + username+ ",Description: 被测应用Crash后，主动重启后没有拿到pid，结束monkey，弹出确认框退出易测");
							}
						} else {// pid不为-1，被测应用已自行重启
							// The app restarted by itself; the thread waits 5 seconds before
							// reading its uid and rebuilding the samplers.
							AppLogger.getLogger().e("username： " + username+ ",Description: 被测应用Crash后，被测应用主动重启");
							try {
								Thread.sleep(5000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							final int uid = ProcessHelper.getProcessUid(context,packageName);
							final Hashtable<String, String> hash = new Hashtable<String, String>();
							hash.put("pid", String.valueOf(pid));
							hash.put("uid", String.valueOf(uid));
							hash.put("jobid", jobId);
							hash.put("username", username);
							hash.put("packageName", packageName);
							hash.put("processName", processName);
							// 重启采集性能与日志的进程
							Editor edit = prefs.edit();
							edit.putInt("pid", pid);
							edit.commit();
							perfHandlerThread = new PerfMonitorService(context, hash);
							perfHandlerThread.setmMainHandler(mainHandler);
							AppLogger
									.getLogger()
									.i("username： "
											+ username
											+ ",Description: 被测应用Crash后被测应用主动重启，易测重启应用程序的采集线程");
							logHandlerThread = new LogcatService2(context, hash);
							AppLogger
									.getLogger()
									.i("username： "
											+ username
											+ ",Description: 被测应用Crash后被测应用主动重启，易测重启应用程序的日志采集线程");
							// 剩余的monkey执行时间(分钟)
							long monkeytime = prefs.getLong("monkeytime", 20)
									- (endTime - monkeyStartTime) / (60 * 1000);
							if (monkeytime > 0) {
								if (monitorTimer != null) {
									if (monitorTask != null) {
										monitorTask.cancel();
										monitorTask = null;
									}
									monitorTimer.cancel();
									monitorTimer = null;
								}
								try {
									Thread.sleep(5000);
								} catch (InterruptedException e) {
									e.printStackTrace();
								} // 额外多等待5s
								excutemonkey(monkeytime);
								AppLogger
										.getLogger()
										.i("username： "
												+ username
												+ ",Description: 被测应用Crash后被测应用主动重启，monkey执行时间未到，继续执行monkey");
							} else {
								String monkeyPid = RootCommands.getMonkeyProcessidInThread(context);// monkeyPid为空代表暂停失败
								if (monkeyPid != null && !"".equals(monkeyPid)) {
									String command = "kill -9 " + monkeyPid;
									RootCommands.runRootCommandInThread(command);
								}
								sendMonkeyReport(starttime,endt);
								try {
									Thread.sleep(1000*8);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}// 等待8s以便邮件发送完毕，不然存在会弹窗确认时，邮件还未发送出去的情况
								tracesLastModified = 0;
								monkeyRunCount = 0;
								Intent intent = new Intent();
								intent.setAction("com.alibaba.easytest.monkey");
								sendBroadcast(intent);
								AppLogger
										.getLogger()
										.i("username： "
												+ username
												+ ",Description: 被测应用Crash后被测应用主动重启，Monkey执行时间已到，结束monkey");
							}
						}
					}
				}
			}).start();
		}

		/**
		 * Shows whole seconds left; integer division makes anything from 1000 to 1999 ms read as
		 * 1, and on that tick it waits one more second and then closes the dialog, so onFinish
		 * runs with the dialog gone.
		 */
		@Override
		public void onTick(long millisUntilFinished) {
			if (millisUntilFinished / 1000 == 1) {
				view.setText(millisUntilFinished / 1000 + "S");
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}// 为了在最后1秒能让用户看清楚状态
				dlg.cancel();
			} else {
				view.setText(millisUntilFinished / 1000 + "S");
			}
		}
	}

	// pid arrives as a string extra and uid as an int extra; Integer.valueOf and the trim calls
	// need packageName, processName, username, jobid and pid all present. It also sets totalMemory
	// from MemoryMonitor for that pid.
	public Hashtable<String, String> getputmap(Intent intent) {
		packageName = intent.getStringExtra("packageName");
		processName = intent.getStringExtra("processName");
		int uid = intent.getExtras().getInt("uid");
		pid = Integer.valueOf(intent.getExtras().getString("pid"));
		username = intent.getStringExtra("username");
		jobId = intent.getStringExtra("jobid");
		MemoryMonitor MemoryMonitor = new MemoryMonitor(pid);
		totalMemory = MemoryMonitor.getTotalMemory();
		Hashtable<String, String> hash = new Hashtable<String, String>();
		hash.put("processName", processName.trim());
		hash.put("packageName", packageName.trim());
		hash.put("uid", uid + "");
		hash.put("pid", pid + "");
		hash.put("username", username.trim());
		hash.put("jobid", jobId.trim());
		return hash;
	}

	// Registered without a handler, so onReceive runs on the main thread; every if is tested, but
	// an intent has one action, so at most one branch acts.
	public class MonkeyReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.alibaba.easytest.removeViews")) {
				sfView.removeView();
			}
			if (intent.getAction().equals("com.alibaba.easytest.monkey")) {
				TBS.Ext.commitEvent("monkey_stop_panel", null);
				sfView.monkeyFinshremoveView();
				
			}
			if (intent.getAction().equals("com.alibaba.easytest.sreenshot")) {
				TBS.Ext.commitEvent("printscreen_panel", null);
				// The screenshot action reattaches the expanded panel when it is not showing.
				if (!floatingView.isShown()) {
					sfView.attachToWindow(floatingView);
				}
			}
			// The stop action is posted to monkeyHandler so the root pid lookup in
			// stopMonkeyRunnable runs off the main thread.
			if (intent.getAction().equals("com.alibaba.easytest.monkey.kill")) {
				TBS.Ext.commitEvent("notificationBar_panel", null);
				monkeyHandler.post(stopMonkeyRunnable);
			}
			// Start action: builds a stop link from the start-monkey URL, the encoded username,
			// fixed content and detail values and the stored clientId, sends it by message and, if
			// an address is stored, by mail on a new thread, then launches monkey for the
			// configured minutes.
			if (intent.getAction().equals("com.alibaba.easytest.monkey.start")) {
				TBS.Ext.commitEvent("monkey_start_panel", null);
				final long monkeytime = prefs.getLong("monkeytime", 20);// 用户选择的要执行monkey的时间
				final String clientId = prefs.getString("clientId", "");
				AppLogger.getLogger().i("username: "+ username+ "Description: 用户选择要执行monkey的时间为"+monkeytime);
				String Url = "";
				try {
					Url = UrlConfig.getstartMonkeyURL()+ URLEncoder.encode(username, "utf-8")+ "&content=3&detail="+ URLEncoder.encode("{\"tag\":false}", "utf-8")+ "&clientId=" + clientId;
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				// 把易测Monkey自动化测试发动期间的情况告知用户
				String wwbody = "Hi "+ username+ "," + "\r\n"+ "Monkey测试已启动,如果想提前结束Monkey测试请点击本链接" + "\r\n"+ Url;
				LogcatManager.getInstance().sendMsgToWW(username, wwbody);
				String email = prefs.getString("email", "");
				if (email != null && !email.equals("")) {
					String body = "Hi "+ username+ ","+ "<br>"+ "Monkey测试已启动,如果想提前结束Monkey测试请点击本链接" + "<br>"+ Url;
					new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								String result = EmailSender.postEmail("[通知]Monkey测试已启动",email,body);
								if (!result.contains("200")) {
									AppLogger.getLogger().e("Monkey测试已启动，邮件通知发生失败！服务端返回结果为："+result);
								}
							} catch (ClientProtocolException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}).start();
				} else {
					AppLogger.getLogger().e("启动monkey时从sp中获取的email地址为空,无法发送启动Monkey测试通知到邮箱");
				}
				excutemonkey(monkeytime);
			}
		}
	}

	// Runs on the monkey handler thread: it cancels the monitor, then sends 8888 with the current
	// time when a monkey pid exists, so msgMonkeyStop kills it and reports; otherwise it sends
	// 8887, which needs no time.
	private Runnable stopMonkeyRunnable = new Runnable() {
		@Override
		public void run() {
			// 子线程里结束定时器
			if (monitorTimer != null) {
				if (monitorTask != null) {
					monitorTask.cancel();
					monitorTask = null;
				}
				monitorTimer.cancel();
				monitorTimer = null;
			}
			Message msg = new Message();
			final String monkeyPid = RootCommands.getMonkeyProcessidInThread(context);
			if (monkeyPid != null && !"".equals(monkeyPid)) {
				msg.obj = System.currentTimeMillis();
				msg.what = 8888;
				mainHandler.sendMessage(msg);
			} else {
				// 结束monkey时结束定时器
				if (monitorTimer != null) {
					if (monitorTask != null) {
						monitorTask.cancel();
						monitorTask = null;
					}
					monitorTimer.cancel();
					monitorTimer = null;
				}
				msg.what = 8887;
				mainHandler.sendMessage(msg);
			}
		}
	};

	// Separate handler given to BatteryTestPanel; its 10001 case matches mainHandler's but adds
	// SINGLE_TOP and CLEAR_TOP, so an existing report activity is brought forward instead of a
	// second copy being stacked.
	private Handler batteryHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 10001:// 静默测试结束时向主线程发消息，让其弹出窗口
				showToast("静默测试已结束");
				sfView.inifloatingview();
				Intent batteryTestIntent = new Intent(PerfService.this,
						perfBatteryTestReportActivity.class);
				batteryTestIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_SINGLE_TOP
						| Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(batteryTestIntent);
				break;
			}
		}
	};

	// Mode 1 only opens the main chat activity. Mode 2 waits 6 seconds, finds the current pid and
	// shows a dialog naming the old and new pids. On a rooted device it also mails the logcat
	// dump. Continue rewires sampling to a changed pid when crashtag is 1, or stops the service
	// when it is 0; exit ends the process. Other values do nothing.
	public void testAppPidChange(int exitpidchange) { // 适合在尝试重启应用前调用
		if (exitpidchange == 1) {
			Intent MainActivityIntent = new Intent(context,
					MainchatActivity.class);
			MainActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(MainActivityIntent);
		} else if (exitpidchange == 2) {
			try {
				Thread.sleep(1000 * 6);// 等待被测应用进程状态稳定
			} catch (InterruptedException e2) {
				e2.printStackTrace();
			}
			int pidchanged = -1;
			// With pidflag set the pid comes from a ps lookup, where "0" means none and is turned
			// into -1 like the other lookup's miss.
			if (!LoginApplication.pidflag) {
				pidchanged = ProcessHelper.getProcessPid(context, packageName);
				ProcessUtil2.processExit(context, packageName, pid);
			} else {
				String pidString = ProcessHelper.getProcessidByPs(packageName);
				if (!pidString.equals("0")) {
					pidchanged = Integer.valueOf(pidString);
				} else {
					pidchanged = -1;
				}
			}
			String pidstatuschanged = "";
			if (pidchanged == -1) {
				pidstatuschanged = "易测发现" + processName + "的进程ID发生变化(旧Pid："+ pid + ",新Pid为空)，怀疑已发生crash(闪退)";
			} else { // pidchanged != -1
				pidstatuschanged = "易测发现" + processName + "的进程ID发生变化(旧Pid："+ pid + ",新Pid：" + pidchanged + ")，怀疑已发生crash(闪退)";
			}
			long currtime = System.currentTimeMillis();
			final String timenow = dateFormat.format(currtime);
			final AlertDialog dialog = new AlertDialog.Builder(context)
					.create();
			dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
			dialog.show();
			Window window = dialog.getWindow();
			window.setContentView(R.layout.exitsystem);
			TextView exittxt = (TextView) window.findViewById(R.id.exittxt);
			exittxt.setText(pidstatuschanged);// 提示用户目测发生了Crash
			String email = prefs.getString("email", "");
			// 邮件标题
			final String finalStringContent = "[通知]易测检测到" + processName+ "应用发生疑似Crash";
			// The mail link comes from the log-URL builder for the current time, not from the
			// one-minute-earlier time used in the monkey mails.
			final String body = UrlConfig.getrecentthreemiulogUrl(timenow,jobId);
			final int tempfinalcrashtag = pidchanged;
			String mailbody;
			// A -1 result selects the mail text that reports no new pid.
			if (tempfinalcrashtag == -1) {
				mailbody = "Hi " + username + ":<br>" + "易测发现在" + timenow
						+ "您的应用产生1次进程的异常退出.<br>" + "旧PID:" + pid
						+ ", 新PID:无(无,代表进程没有再次重启)"
						+ "<br><br>易测已尝试将当前手机logcat缓冲区内的应用日志（旧PID）获取并发送给您，请查收附件.<br>"
						+ "如果信息过少，可以查看易测Web中完整的日志信息<br>(请使用chrome浏览器)"
						+ "<a href=\"" + body + "\">" + body + "</a>"
						+ "<br><br><br><br> By 无线易测小组";
			} else {
				mailbody = "Hi " + username + ":<br>" + "易测发现在" + timenow
						+ "您的应用产生1次进程的异常退出.<br>" + "旧PID:" + pid + ", 新PID:"
						+ tempfinalcrashtag
						+ "<br><br>易测已尝试将当前手机logcat缓冲区内的应用日志（旧PID）获取并发送给您，请查收附件.<br>"
						+ "如果信息过少，可以查看易测Web中完整的日志信息<br>(请使用chrome浏览器)"
						+ "<a href=\"" + body + "\">" + body + "</a>"
						+ "<br><br><br><br> By 无线易测小组";
			}
			if (RootCommands.isRoot()) {
				LogcatManager.getInstance().generalCatchLogcatSendEmail(
						logcatCommand, username, email, packageName,
						String.valueOf(pid), filesDirPath, finalStringContent,
						mailbody, appPackageName);
			}
			Button goon = (Button) window.findViewById(R.id.buttongoon);
			goon.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					if (crashtag == 1) {// 如果用户选择Crash自动重启
						dialog.cancel();
						// The pid is read again at click time; sampling is rebuilt only if a
						// process exists with a pid different from the old one, and otherwise the
						// dialog just closes.
						int pidchanged = ProcessHelper.getProcessPid(context, packageName);
						if (pidchanged != -1 && pidchanged != pid) {
							if (perfHandlerThread != null) {
								perfHandlerThread.quit();
							}
							if (logHandlerThread != null) {
								logHandlerThread.quit();
							}
							int uid = ProcessHelper.getProcessUid(context,packageName);
							Hashtable<String, String> hash = new Hashtable<String, String>();
							hash.put("pid", String.valueOf(pidchanged));
							hash.put("uid", String.valueOf(uid));
							hash.put("jobid", jobId);
							hash.put("username", username);
							hash.put("packageName", packageName);
							hash.put("processName", processName);
							Editor edit = prefs.edit();
							edit.putInt("pid", pidchanged);
							edit.commit();
							perfHandlerThread = new PerfMonitorService(context,hash);
							perfHandlerThread.setmMainHandler(mainHandler);
							logHandlerThread = new LogcatService2(context, hash);
							// Both samplers are rebuilt before the launch, so they already follow
							// the new pid when the app comes up.
							Intent Intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
							startActivity(Intent);// 拉起被测应用
						}
					} else {// crashtag == 0
						// With crashtag 0 the panel is removed, the main chat activity opens and
						// the service stops itself.
						sfView.removeView();
						dialog.cancel();
						Intent MainActivityIntent = new Intent(context,MainchatActivity.class);
						MainActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(MainActivityIntent);
						stopSelf();// 让易测彻底停止
					}
				}
			});
			Button end = (Button) window.findViewById(R.id.buttonexit);
			end.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					stopSelf();
					System.exit(0);
				}
			});
		}
	}

}
