/*
 * Shows the results of a background battery test, read from getters on the application object into
 * read-only text fields, and lets the user send them by email or as an HTTP message. onCreate
 * fills the fields through freshData, starts saveToDB on a worker thread to store the same figures
 * as a BatteryStats row, and wires the two send buttons. onNewIntent refreshes the fields.
 * sendWwMsg runs on its own thread and passes its outcome through the shared result field to
 * mHandler, which shows it as a toast. A "createFloatingWindow" broadcast closes the activity; its
 * receiver is registered in onCreate and unregistered in onDestroy.
 */
package com.alibaba.easytest.perfcontrol;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ali.user.aliuserlogindemo.LoginApplication;
import com.alibaba.easytest.R;
import com.alibaba.easytest.Util.EmailSender;
import com.alibaba.easytest.http.HttpTask;
import com.alibaba.easytest.device.BatteryStats;
import com.alibaba.easytest.storage.PerfDatabase;
import com.alibaba.easytest.service.PerfService;
import com.alibaba.easytest.service.UrlConfig;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

@SuppressLint("NewApi")
public class perfBatteryTestReportActivity extends TBSActivity {

	/**
	 * Filled by freshData and later read as text by both senders, so what is sent matches what is
	 * on screen.
	 */
	private TextView textProTraffic, textProMonery, textDuration,
			textBatteryUse, textProCPU,textViewemail,textUserName,
			textWakeLock;
	/**
	 * content holds the email body; it is assigned on the UI thread before the worker thread that
	 * reads it is started.
	 */
	private String processName, content;
	private String username;
	private SharedPreferences sp;
	private Thread mThread;
	/**
	 * Set by the send button before sendWwMsg starts; the runnable reads this field, so it must be
	 * assigned before the thread starts.
	 */
	private String finalName = null;
	/**
	 * Created with the activity so onDestroy unregisters the same instance that onCreate
	 * registered.
	 */
	private createFloatingWindowBroadcastReceiver broadcastReceiver = new createFloatingWindowBroadcastReceiver();
	private BatteryStats perfReport = new BatteryStats();
	private Context context;

	private LoginApplication appState;

	private Button buttonCopyReport, buttonSendToWW;

	@SuppressLint("WorldWriteableFiles")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_perfbattary_test_report);
		createPage("静默测试页面");
		context = getApplicationContext();

		// The preferences file is named after LoginApplication.username; email, username and
		// processName are read from it, and username is written back.
		sp = context.getSharedPreferences(LoginApplication.username,
				Context.MODE_PRIVATE);

		final RelativeLayout viewGroup = (RelativeLayout) findViewById(R.id.perfReport_layout);
		// Clears focus from the name field and hides the soft keyboard. The listener returns the
		// result of hideSoftInputFromWindow, so the touch counts as consumed only when the
		// keyboard was actually hidden.
		viewGroup.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				InputMethodManager imm = (InputMethodManager) context
						.getSystemService(Context.INPUT_METHOD_SERVICE);

				if (textUserName.hasFocus()) {
					textUserName.clearFocus();
				}
				return imm.hideSoftInputFromWindow(viewGroup.getWindowToken(),
						0);
			}
		});

		((TextView) this.findViewById(R.id.title_back))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						perfBatteryTestReportActivity.this.finish();
					}
				});
		((Button) this.findViewById(R.id.title_button))
				.setVisibility(View.INVISIBLE);
		((TextView) this.findViewById(R.id.title_text))
				.setText(R.string.perfbatterytest);

		// freshData and saveToDB both read from appState, so it must be set before either runs.
		appState = ((LoginApplication) getApplicationContext());

		textDuration = (TextView) findViewById(R.id.textDuration);
		textDuration.setFocusable(false);

		textBatteryUse = (TextView) findViewById(R.id.textBatteryUse);
		textBatteryUse.setFocusable(false);

		textProCPU = (TextView) findViewById(R.id.textProCPU);
		textProCPU.setFocusable(false);

		textProMonery = (TextView) findViewById(R.id.textProMonery);
		textProMonery.setFocusable(false);

		textProTraffic = (TextView) findViewById(R.id.textProTraffic);
		textProTraffic.setFocusable(false);

		textWakeLock = (TextView) findViewById(R.id.textWakeLock);
		textWakeLock.setFocusable(false);

		// Runs only after all six result fields above are found, because it writes to each of
		// them.
		freshData();

		String email = sp.getString("email", "");
		textViewemail = (TextView) findViewById(R.id.textViewemail);
		textViewemail.setText(email);

		textUserName = (TextView) findViewById(R.id.textUserName);
		textUserName.setFocusable(false);

		context = getApplicationContext();

		username = sp.getString("username", "");
		textUserName.setText(username);

		processName = sp.getString("processName", "");

		// saveToDB reads username and context, so it starts only after both are assigned. It runs
		// off the main thread because it writes to the database.
		new Thread(saveToDB).start();

		buttonCopyReport = (Button)findViewById(R.id.buttonCopyReport);
		buttonCopyReport.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				final String sub = "[通知]" + processName + "的静默测试结果";
				
				textUserName = (TextView)findViewById(R.id.textUserName);
				
				// Lines are joined with <br> for an HTML body, using the fields' current text.
				content = "hi,"+LoginApplication.username+":<br><br>监控时长:"+textDuration.getText()+
				"<br>\n电量消耗:"+textBatteryUse.getText()+"<br>\n应用CPU:"+
				textProCPU.getText()+"<br>\n应用内存:"+textProMonery.getText()+
				"<br>\n应用流量:"+textProTraffic.getText()+"<br>\n应用唤醒:"+
				textWakeLock.getText()+ "<br>\n测试人员:"+textUserName.getText();
				// The send runs on a separate thread and exceptions are only printed. The toast
				// below appears as soon as the thread starts, whatever the outcome.
				new Thread(new Runnable(){
			        @Override
			        public void run(){
			            try {
							EmailSender.postEmail(sub, textViewemail.getText().toString(), content);
						} catch (ClientProtocolException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}).start();
				showToast("邮件已经发送,请注意查收");
			}
		});
		
		buttonSendToWW = (Button)findViewById(R.id.buttonSendToWW);
		buttonSendToWW.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				textUserName = (TextView)findViewById(R.id.textUserName);
				finalName = textUserName.getText().toString();
				// An empty name ends the click before any network call or preference write.
				if (finalName.isEmpty()){
					showToast("旺旺号为空，发送失败");
					return;
				} else {
					buttonSendToWW.setClickable(false);
					mThread = new Thread(sendWwMsg);
					mThread.start();
					buttonSendToWW.setClickable(true);
				
					// commit writes the entered name synchronously, so the next onCreate shows it.
					SharedPreferences.Editor edit = sp.edit();
					edit.putString("username", finalName);
					edit.commit();
					Intent serviceIntent = new Intent();
					serviceIntent.setClass(perfBatteryTestReportActivity.this, PerfService.class);
					serviceIntent.putExtra("username", finalName);
				}
			}
		});
		
		registerReceiver(broadcastReceiver, new IntentFilter("createFloatingWindow"));
	}
	
	private void showToast(final String info) {
		Toast toast = Toast.makeText(getApplicationContext(), info,
				2);
		toast.show();
	}

	/**
	 * Builds display strings from the application getters. For example, send 12 and receive 34
	 * give "Sent=12K,Recv=34K".
	 */
	private void freshData() {
		
		// pro_traffic
		textProTraffic.setText("Sent=" + appState.getperfBattaryTestProSend()
				+ "K,Recv=" + appState.getperfBattaryTestProReceive() + "K");
		textProMonery.setText("Avg=" + appState.getperfBattaryTestAvgMonery()
				+ "M,Max=" + appState.getperfBattaryTestMaxMonery() + "M");
		textDuration.setText(appState.getperfBattaryTestDuration());
		//计算电量消耗
		String proBatteryUse = appState.getperfBattaryTestproBatteryUse();		
		// The mAh part is added only when a value exists. A total of 5 with "20" gives
		// "手机耗电5%,20mAh"; with an empty value it gives "手机耗电5%".
		if (!"".equals(proBatteryUse)) {
			proBatteryUse = ","+proBatteryUse+"mAh";
		}
		textBatteryUse.setText("手机耗电"+ appState.getperfBattaryTestTotalBatteryUse() + "%"+proBatteryUse );
		
		textProCPU.setText("Avg=" + appState.getperfBattaryTestAvgCPU()
				+ "%,Max=" + appState.getperfBattaryTestMaxCPU()+"%");
		// An empty wake-lock total time shows "N/A" instead of time and count.
		if (!"".equals(appState.getperfWakeLockTotalTime())){
			textWakeLock.setText(appState.getperfWakeLockTotalTime() + "秒, "+appState.getperfWakeLockTotalCount()+"次");
		} else {
			textWakeLock.setText("N/A");
		}
	}

	@Override
	public void onDestroy() {
		if (broadcastReceiver != null) {
			unregisterReceiver(broadcastReceiver);
		}
		super.onDestroy();
	}

	/**
	 * Refreshes the fields when the activity is brought back with a new intent.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		freshData();
	}

	public class createFloatingWindowBroadcastReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			perfBatteryTestReportActivity.this.finish();
		}
	}

	/**
	 * Copies the same application getters that freshData displays, including the wake-lock count
	 * and time, into perfReport. An insert failure is caught and printed, and the database is
	 * closed afterward either way.
	 */
	private Runnable saveToDB = new Runnable() {
		@Override
		public void run() {
			if (perfReport != null) {
				perfReport.setTester(username);
				perfReport.setDuration(appState.getperfBattaryTestDuration());
				perfReport.setTotalBatteryUse(appState
						.getperfBattaryTestTotalBatteryUse());
				perfReport.setProAvgCPU(appState.getperfBattaryTestAvgCPU());
				perfReport.setProMaxCPU(appState.getperfBattaryTestMaxCPU());
				perfReport.setProAvgMonery(appState
						.getperfBattaryTestAvgMonery());
				perfReport.setProMaxMonery(appState
						.getperfBattaryTestMaxMonery());
				perfReport.setProSend(appState.getperfBattaryTestProSend());
				perfReport
						.setProReceive(appState.getperfBattaryTestProReceive());
				perfReport.setproWakeLockTotalCount(appState.getperfWakeLockTotalCount());
				perfReport.setproWakeLockTotalTime(appState.getperfWakeLockTotalTime());
				
				
				PerfDatabase dbhandler = new PerfDatabase(context);
				if (dbhandler != null) {
					try {
						dbhandler.insertperfReport(perfReport);
					} catch (Exception e) { 
						e.printStackTrace();
					}
					dbhandler.close();
				}
			}
		}
	}; 

	/**
	 * Written by sendWwMsg on its worker thread and read by mHandler when message 10002 arrives.
	 */
	private String result;

	/**
	 * Only what == 10002, the code posted by sendWwMsg, shows the result. Other message codes are
	 * ignored.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 10002) {
				showToast(result);
			}
		}
	};

	private Runnable sendWwMsg = new Runnable() {

		@Override
		public void run() {
			// The token is the MD5 hex of a fixed prefix, this millisecond time and the MD5 hex of
			// finalName. The same strTime is also sent as its own parameter.
			String strTime = String.valueOf(System.currentTimeMillis());
			byte[] tokenBytes = null;
			String token;
			try {
				tokenBytes = ("cntaobao"+strTime+DigestUtils.md5Hex(finalName)).getBytes("utf-8");
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
			token = DigestUtils.md5Hex(tokenBytes);
			
			try {										 
				// The base comes from UrlConfig. Each label and value is URL-encoded in UTF-8
				// separately, so the newlines in the labels become %0A in the query.
				StringBuffer openUrl = new StringBuffer(UrlConfig.getremoteUrl()+ "sendMsgItf.do?"
						+ "interfaceName=sendWxTxt&touidsuffix=0&isonline=1");
				openUrl.append("&touid=").append(URLEncoder.encode(finalName,"utf-8"));
				openUrl.append("&strTime=").append(strTime);
				openUrl.append("&token=").append(token);
				openUrl.append("&content=");
				openUrl.append(URLEncoder.encode("监控时长:", "utf-8"));
				openUrl.append(URLEncoder.encode(textDuration.getText().toString(), "utf-8"));
				openUrl.append(URLEncoder.encode("\n电量消耗:", "utf-8"));
				openUrl.append(URLEncoder.encode(textBatteryUse.getText().toString(), "utf-8"));
				openUrl.append(URLEncoder.encode("\n应用CPU:", "utf-8"));
				openUrl.append(URLEncoder.encode(textProCPU.getText().toString(), "utf-8"));
				openUrl.append(URLEncoder.encode("\n应用内存:", "utf-8"));
				openUrl.append(URLEncoder.encode(textProMonery.getText().toString(), "utf-8"));
				openUrl.append(URLEncoder.encode("\n应用流量:", "utf-8"));
				openUrl.append(URLEncoder.encode(textProTraffic.getText().toString(), "utf-8"));
				openUrl.append(URLEncoder.encode("\n应用唤醒:", "utf-8"));
				openUrl.append(URLEncoder.encode(textWakeLock.getText().toString(), "utf-8"));				
				
				
				// Any HTTP status other than 200 selects the failure message.
				if (new HttpTask("get",
						openUrl.toString(),"",false,false).call().statusCode == 200) {
					result = "发送成功,请查看旺旺消息!";					
				} else {
					result = "发送失败, 请重试!";
				}
				// Hands the result to mHandler for display. If an UnsupportedEncodingException is
				// thrown above, no message is sent and no toast appears.
				Message message = new Message();
				message.what = 10002;
				mHandler.sendMessage(message);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
	};

}
