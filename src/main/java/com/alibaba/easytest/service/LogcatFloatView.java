/*
 * Binds the panel's logcat button to a root-only flow that mails a dump of the tested app's logcat
 * to an address the user types in, optionally with the system ANR trace file. getParams should run
 * first, because it supplies the user name, package name, pid, install path, job id and
 * yicePackageName that are passed on to LogcatManager. On a tap the code builds a system-alert
 * dialog, pre-fills it from SharedPreferences with the last email and ANR choice, and looks up the
 * pid again. Confirming checks the package name and the email, saves the choices, and calls
 * LogcatManager.keyCatchLogcatSendEmail with a mail body linking to the last minute of server-side
 * logs. Without root, the user is sent to RootnotifyActivity instead.
 */
package com.alibaba.easytest.service;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.ali.user.aliuserlogindemo.LoginApplication;
import com.alibaba.easytest.R;
import com.alibaba.easytest.Util.AppLogger;
import com.alibaba.easytest.Util.EmailSender;
import com.alibaba.easytest.Util.LogcatManager;
import com.alibaba.easytest.http.CloudConfigManager;
import com.alibaba.easytest.http.RootCommands;
import com.alibaba.easytest.perfcontrol.RootnotifyActivity;
import com.alibaba.easytest.device.ProcessHelper;
import com.taobao.statistic.TBS;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.HashMap;

public class LogcatFloatView implements ServiceFloatViewInterface{
	private String username;
	private String packageName;
	private boolean dialogShown = false;
	private String installPath;
	private int pid;
	private int sendCount = 0;
	private String jobId;
	private static int retryLimit = 3;
	private static long retryDelay = 3;
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private String notice = "[通知]请查收应用的logcat日志";
	private String emailBody = "";
	/**
	 * -d dumps the current buffers and exits instead of streaming, the -b options read the system,
	 * main and events buffers, and -v time puts a timestamp on each line.
	 */
	private String logcatCommand = "logcat -d -b system -b main -b events -v time";
	private String yicePackageName;
	/**
	 * Static, so the last email and the ANR choice are shared by every instance; sendAnrLogcat is
	 * 1 to include the ANR trace file and 0 to send logcat only.
	 */
	private static String lastEmail;
	private static int sendAnrLogcat = 0;
	private SharedPreferences prefs;
	public LogcatFloatView(SharedPreferences prefs){
		this.prefs = prefs;
	}
	@Override
	public void floatViewOperate(final FloatingPanel panel, final Context context) {
		Button logcatitem = (Button)panel.getFloatingView().findViewById(R.id.logcatitem);
		logcatitem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TBS.Ext.commitEvent("catchLog_panel", null);
				// Each capture path needs root; the else branch opens RootnotifyActivity instead
				// of the dialog.
				boolean isroot = RootCommands.isRoot();
				if (isroot) {
					//显示是否自动发送logcat日志对话框
					final AlertDialog dialog = new AlertDialog.Builder(context).create();
					// The window type is set before show() so the dialog can appear over other
					// apps from a non-activity context.
					dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
					dialog.show();
					Window window = dialog.getWindow();
					//解决AlertDialog不能弹出软键盘问题
				    window.setFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM, WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
				    // Setting and then clearing leaves FLAG_ALT_FOCUSABLE_IM off, so the email
				    // field can take input-method focus.
				    window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
					// The custom layout replaces the dialog's default content, which is why the
					// fields below are looked up on the window.
					window.setContentView(R.layout.logcatdialog);
					//获得当前窗口
			        Window dailog = dialog.getWindow();
			        //获得当前窗口的属性
			        Display display= dailog.getWindowManager().getDefaultDisplay();
			        WindowManager.LayoutParams lp = dailog.getAttributes();
			        //设置宽度
			        lp.width = (int)(display.getWidth()*0.9);
			        //设置透明度
			        lp.alpha =1.0f;
			        dailog.setAttributes(lp);
			        //获取pid
					pid = ProcessHelper.getProcessPid(context, packageName);
					AppLogger.getLogger().i("点击一键抓应用日志时，第一次重新获取的pid为："+pid);
					if (pid == -1 || pid == 0) {
						pid = ProcessHelper.getProcessPid(context, packageName);	//重新获取一次pid
						AppLogger.getLogger().i("点击一键抓应用日志时，第一次获取pid==-1或0，尝试第二次获取的pid为："+pid);
					}	
			        //获得email输入框，并填写上一次保存的邮箱
			        final TextView emailView = (TextView)window.findViewById(R.id.logcatemail_text);
			        // The default "" applies when nothing is saved, so the field stays empty on
			        // first use.
			        lastEmail = prefs.getString("email", "");
			        if (lastEmail != null && !"".equals(lastEmail)) {
			        	emailView.setText(lastEmail);
					}
			        //获得是否获取手机ANR日志选框，并提供上一次选择的结果作为默认结果
			        final CheckBox box = (CheckBox)window.findViewById(R.id.catchANRlogcheckbox);
			        // Defaults to 0 (unchecked); the listener below changes only the static field,
			        // which is saved only after a valid email is confirmed.
			        sendAnrLogcat = prefs.getInt("sendANRlogcat_cb", 0);
			        if (sendAnrLogcat == 1) {
						box.setChecked(true);
					} else {
						box.setChecked(false);
					}
			        box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
							if (isChecked) {
								sendAnrLogcat = 1;
							}else {
								sendAnrLogcat = 0;
							}
						}
					});
			        final Button sureButton = (Button)window.findViewById(R.id.monkeysure);
			        final Button noButton = (Button)window.findViewById(R.id.monkeyno);
			        sureButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// packageName is read again from preferences on confirm, replacing the
							// value from getParams.
							packageName = prefs.getString("packageName", "");
							if (packageName != null && !"".equals(packageName)) {
								final SharedPreferences.Editor editor = prefs.edit();
								final String email = emailView.getText().toString().trim();
								final String savedusername = prefs.getString("username", "");
								// An empty or malformed email leaves the dialog open so the user
								// can correct it; both send branches close the dialog first.
								if (email != null && !"".equals(email) && EmailSender.emailFormat(email)) {
									if (sendAnrLogcat == 0) {
										dialog.cancel();
										panel.showToast("正在发送Logcat日志文件至邮箱,请稍后查看!");
										// The email is written and pushed to the cloud
										// configuration only when it differs from the one loaded
										// when the dialog opened; the push runs on its own thread
										// to keep network work off the UI thread.
										if (email.equals(lastEmail)) {	//只保存最新的send anr logcat
											editor.putInt("sendANRlogcat_cb", sendAnrLogcat);
											editor.commit();
										} else {
											editor.putInt("sendANRlogcat_cb", sendAnrLogcat);
											editor.putString("email", email);
											editor.commit();
											new Thread(new Runnable() {
												@Override
												public void run() {
													new CloudConfigManager(context, LoginApplication.username).updateConfigBytype("email", email);
												}
											}).start();
										}
										//发送普通logcat,使用keyCatchLogcatSendEmail()方法，ANR参数为false
										LogcatManager cacthLogcatManager = LogcatManager.getInstance();
										// Example: sending at 10:05:30 gives 10:04:30 as the
										// datetime, so the link opens server-side logs starting
										// one minute earlier.
										long oneMinuteAgo = System.currentTimeMillis() - 60 * 1000;	//当前时间前1分钟内操作
										String urlString = UrlConfig.getrecentthreemiulogUrl(dateFormat.format(oneMinuteAgo), jobId);
										emailBody = "Hi "+username+":<br>附件中包含本次被测应用的logcat日志(包含system/main/events)，请注意查看！<br>"+
												"若要查看更多日志信息，请点击以下链接(目前仅支持chrome浏览器)："+"<a href=\""+urlString+"\">"+urlString+"</a>"+"<br><br><br><br> By 质量保障团队";
										// -1 or 0 means the process was not found; the dialog is
										// already closed, so the user must reselect the app.
										if (pid != -1 && pid != 0) {
											// false selects the plain logcat mail; the pid goes in
											// as a string, and LogcatManager does the capture and
											// sending.
											cacthLogcatManager.keyCatchLogcatSendEmail(logcatCommand, savedusername, email, packageName, String.valueOf(pid).trim(), installPath, jobId, false, notice, emailBody, yicePackageName);
											
										}else {
											panel.showToast("易测获取到被测应用PID为空，请重新选择被测应用！");
										}
									} else if (sendAnrLogcat == 1) {
										dialog.cancel();
										if (email.equals(lastEmail)) {	//只保存最新的send anr logcat
											editor.putInt("sendANRlogcat_cb", sendAnrLogcat);
											editor.commit();
										} else {
											editor.putInt("sendANRlogcat_cb", sendAnrLogcat);
											editor.putString("email", email);
											editor.commit();
											new Thread(new Runnable() {
												@Override
												public void run() {
													new CloudConfigManager(context, LoginApplication.username).updateConfigBytype("email", email);
												}
											}).start();
										}
										// Whether the system trace file exists decides between the
										// ANR mail (flag true) and a logcat-only mail with its own
										// body text.
										File anrFile = new File("/data/anr/traces.txt");
										LogcatManager cacthLogcatManager = LogcatManager.getInstance();
										long oneMinuteAgo = System.currentTimeMillis() - 60 * 1000;	//当前时间前1分钟内操作
										String urlString = UrlConfig.getrecentthreemiulogUrl(dateFormat.format(oneMinuteAgo), jobId);
										if (anrFile.exists()) {
											emailBody = "Hi "+username+":<br>附件中是本次被测应用的logcat日志(包含system/main/events)及系统ANR日志，请注意查看！<br>"+
													"若要查看更多日志信息，请点击以下链接(目前仅支持chrome浏览器)："+"<a href=\""+urlString+"\">"+urlString+"</a>"+"<br><br><br><br> By 质量保障团队";
											//发送anr logcat，使用keyCatchLogcatSendEmail()方法，ANR参数为true
											if (pid != -1 && pid != 0) {
												// In this branch the toast follows the send call,
												// while the plain branch shows its toast before
												// building the mail.
												cacthLogcatManager.keyCatchLogcatSendEmail(logcatCommand,savedusername, email, packageName, String.valueOf(pid).trim(), installPath, jobId, true, notice, emailBody, yicePackageName);
												panel.showToast("正在发送Logcat日志及ANR日志文件至邮箱,请稍后查看!");
											}else {
												panel.showToast("易测获取到被测应用PID为空，请重新选择被测应用！");
											}
										}else{
											//手机中没有traces.txt文件，只发送应用logcat
											emailBody = "Hi "+username+":<br>手机中没有traces.txt文件，附件中仅包含本次被测应用的logcat日志(包含system/main/events)，请注意查看！<br>"+
													"若要查看更多日志信息，请点击以下链接(目前仅支持chrome浏览器)："+"<a href=\""+urlString+"\">"+urlString+"</a>"+"<br><br><br><br> By 质量保障团队";
											if (pid != -1 && pid != 0) {
												cacthLogcatManager.keyCatchLogcatSendEmail(logcatCommand, savedusername, email, packageName, String.valueOf(pid).trim(), installPath, jobId, false, notice, emailBody, yicePackageName);
												panel.showToast("ANR日志文件不存在,仅发送被测应用Logcat日志至邮箱，请稍后查看!");
											}else{
												panel.showToast("ANR日志文件不存在,且易测获取到被测应用PID为空，请重新选择被测应用！");
											}
										}
									}
								}else {
									panel.showToast("email为空或格式不正确，请先填写正确的邮箱！");
								}
							}else {
								// Without a saved package name nothing is sent; the dialog closes
								// and a warning is also logged.
								dialog.cancel();
								Log.w("抓取日志 Execution", "packageName不存在或为空");
								panel.showToast("packageName为空，请重新选择被测应用！");
							}
						}
					});
		        	noButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.cancel();
						}
					});
				} else {
					panel.showToast("您的手机没有root权限，请先root！");
					Intent intent = new Intent(context,RootnotifyActivity.class);
					// NEW_TASK lets the activity start from a service or other non-activity
					// Context; inifloatingview then resets the panel.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(intent);
					panel.inifloatingview();
				}
			}
		});
	}
	@Override
	public void getParams(HashMap params) {
		// Expects these keys in params; the pid value is unboxed from Integer, so a missing pid
		// entry throws NullPointerException, while missing strings just become null.
		username = (String)params.get("username");
		packageName = (String)params.get("packageName");
		pid = (Integer)params.get("pid");
		installPath = (String)params.get("yiceinstallpath");
		jobId = (String)params.get("jobid");
		yicePackageName = (String)params.get("yicePackageName");
	}
}
