/*
 * Collects logcat output for one target process on a dedicated "perflog" HandlerThread and uploads
 * it as a JSON-shaped string. The constructor reads pid, jobid, username, packageName and
 * processName from params, starts the thread and posts logRunnable. Each logRunnable run calls
 * getlogcat. getlogcat stores the payload in logResult and then posts uploadRunnable. Because both
 * runnables use the same handler, each upload runs after the getlogcat call that set logResult and
 * sends that value. quit stops the looper, which ends both the polling and any queued upload.
 */
package com.alibaba.easytest.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;

import com.ali.user.aliuserlogindemo.LoginApplication;
import com.alibaba.easytest.Util.AppLogger;
import com.alibaba.easytest.Util.LogcatManager;
import com.alibaba.easytest.Util.ProcessUtil2;
import com.alibaba.easytest.device.NetworkUtil2;
import com.alibaba.easytest.device.SystemUtils;
import com.alibaba.easytest.http.SocketClient;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.Hashtable;

/**
 * 日志收集
 */
public class LogcatService2 {
	private String jobId;
	private String username;
	private String packageName;
	private String processName;
	private int pid;
	private Context context;
	private HandlerThread logThread = null;
	private Handler handler;
	private Handler logHandler = null;
	public LoginApplication pf;
	private SharedPreferences prefs;
	private LoginApplication loginApplication;
	private int flag = 1;
	private String logResult = "";
	/**
	 * Polls every 5000 ms. When LoginApplication.pidflag is set, the process check is skipped.
	 * Otherwise it keeps polling only while ProcessUtil2.processExit returns true. Once that
	 * returns false it logs an error and does not reschedule, so polling stops for good.
	 */
	private Runnable logRunnable = new Runnable() {

		public void run() {

			if (LoginApplication.pidflag){
				getlogcat(pid, packageName, jobId);
				handler.postDelayed(this, (long) (5*1000));   
			}else{
				if (ProcessUtil2.processExit(context, packageName, pid)) {
					getlogcat(pid, packageName, jobId);
					handler.postDelayed(this, (long) (5*1000));   
				}else{
					AppLogger.getLogger().e("应用不存在，日志获取失败");
				}
			
			}
			
		}
	};
	/**
	 * Sends only when Wi-Fi is connected and LoginApplication.flagNet is 0; otherwise the current
	 * logResult is not sent. Every failure is printed and swallowed, and nothing retries, so a
	 * missed payload is lost when the next getlogcat call overwrites logResult.
	 */
	private Runnable uploadRunnable = new Runnable() {

		@Override
		public void run() {
			try{
				
				if (NetworkUtil2.isWifiConnected(context)) {
				if ((LoginApplication.flagNet == 0)) {
					try {
						SocketClient socketclient = new SocketClient();
						if (socketclient!=null) {
							socketclient.dotcppost(logResult);
						}
					} catch (UnknownHostException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}

				}
				}
			}catch (Exception e) {
				e.printStackTrace();
			}
			
		}
	};


	public LogcatService2(Context context, Hashtable<String, String> params) {
		
		// params must contain a numeric "pid". A missing key gives null, so trim throws
		// NullPointerException. Non-digits throw NumberFormatException before the thread is
		// started.
		pid = Integer.parseInt(params.get("pid").trim());
		jobId = params.get("jobid");
		username = params.get("username");
		packageName = params.get("packageName");
		processName = params.get("processName");
		this.context = context;
		// The preferences file is chosen by the value LoginApplication.username has at
		// construction time. getlogcat later reads its "logcatsetting" key from this file.
		this.prefs = this.context
				.getSharedPreferences(LoginApplication.username, 0);
		// The context passed in must be the LoginApplication instance, or this cast throws
		// ClassCastException.
		loginApplication = (LoginApplication) this.context;

		logThread = new HandlerThread("perflog");
		logThread.start();
		handler = new Handler(logThread.getLooper());
		handler.post(logRunnable);
	}
	public String getlogcat(int pid,String packageName,String jobId) {
		
		String resultCmdString = "";
		// Output is captured only on devices where SystemUtils.isMEIZU is false and the
		// "logcatsetting" preference is exactly "on". Otherwise logstr stays empty, but a payload
		// is still built and uploaded.
		if (!SystemUtils.isMEIZU()&&	prefs.getString("logcatsetting", "off").equals("on")) {

 
			resultCmdString = LogcatManager.getInstance().runRootCommandforlogcat("", String.valueOf(pid),packageName,context.getPackageName());
			// '+' becomes a space and double quotes become single quotes so the log text stays
			// inside the quoted logstr value; backslashes and control characters are escaped.
			resultCmdString = escapeJson(resultCmdString.replace("+", " ").replace("\"",
					"'"));

		}
		// For jobId "42" with capture off, this gives {"Count":"jobid=42","jobid":42,"logstr":""}.
		// jobid is written unquoted, so the text is valid JSON only when jobId is numeric.
		logResult = "{" + "\"Count\":\"jobid=" + jobId + "\"," +  "\"jobid\":"
				+ jobId  + "," + "\"logstr\":" + "\"" + resultCmdString
				+ "\"" + "}";

		handler.post(uploadRunnable);
		return logResult;
	}
	private static String escapeJson(String s) {
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\\') {
				sb.append("\\\\");
			} else if (c == '\n') {
				sb.append("\\n");
			} else if (c == '\r') {
				sb.append("\\r");
			} else if (c == '\t') {
				sb.append("\\t");
			} else if (c < 0x20) {
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}
	public void quit() {
		if ((logThread != null) && (logThread.getLooper() != null)) {
			// Looper.quit drops every message still queued, including a posted uploadRunnable. The
			// thread then ends.
			logThread.getLooper().quit();
		}
		if (handler != null) {
			handler.removeCallbacks(logRunnable);
		}
	}
}
