/*
 * Lets the user set alarm thresholds for CPU, memory, upstream and downstream traffic, plus an
 * alarm bell switch and ring duration. The values live on the LoginApplication instance: onCreate
 * copies them into the widgets before attaching listeners, and each listener writes changes
 * straight back. onPause serialises all six values into a JSON-style string, stores it in the
 * current user's preferences and uploads it on a background thread. Leaving through Home sets
 * flagview on the application.
 */
package com.alibaba.easytest.perfcontrol;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ali.user.aliuserlogindemo.LoginApplication;
import com.alibaba.easytest.R;
import com.alibaba.easytest.device.MemoryMonitor;
import com.alibaba.easytest.http.CloudConfigManager;
import com.taobao.statistic.CT;
import com.taobao.statistic.TBS;

public class WarningThresholdActivity extends TBSActivity {
	/**
	 * Used only for getTotalMemory, which sets the memory bar's maximum and the percentage shown
	 * beside it.
	 */
	private MemoryMonitor memoryInfo;
	private SeekBar appCpuSeekbar, appMemorySeekbar,
			appUpstreamTrafficSeekbar, appDownstreamTrafficSeekbar,
			alarmbell_duration_seekbar;
	private TextView appCpuTip, appMemoryTip, appUpstreamTrafficTip,
			appDownstreamTrafficTip, alarmbell_duration_seekbar_tip;
	private CheckBox alarmBellSwitch;
	public LoginApplication myApp;
	private Context context;
	/**
	 * Serialised settings built in onPause and read by the upload thread.
	 */
	private String threshhold;
	public SharedPreferences sp;

	public WarningThresholdActivity() {
		super();
		this.memoryInfo = new MemoryMonitor(0);
	}

	@SuppressLint({ "WorldWriteableFiles", "CutPasteId" })
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_warning_threshold);
		
		// Must come before onResume so that TBSActivity reports enter, leave and destroy for this
		// page.
		this.setNeedTBS(true);
		this.createPage("阈值设置页面");
		
		context = this.getApplicationContext();
		myApp = (LoginApplication) this.getApplicationContext();

		TextView title_text = (TextView) this.findViewById(R.id.title_text);
		title_text.setText(R.string.warning);

		Button title_button = (Button) this.findViewById(R.id.title_button);
		// Hidden, leaving only the title and the back text in the bar.
		title_button.setVisibility(View.INVISIBLE);

		final RelativeLayout warningLayout = (RelativeLayout) findViewById(R.id.warning_layout);
		// Touching the background hides the soft keyboard; the touch counts as handled only when a
		// keyboard was actually hidden.
		warningLayout.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// 隐藏键盘
				InputMethodManager imm = (InputMethodManager) context
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				return imm.hideSoftInputFromWindow(
						warningLayout.getWindowToken(), 0);
			}
		});

		TextView title_back = (TextView) this.findViewById(R.id.title_back);
		title_back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				WarningThresholdActivity.this.finish();
			}
		});
		
		alarmBellSwitch = (CheckBox) this.findViewById(R.id.alarmbell_switch);
		// Called before the duration bar gets its listener, so restoring the saved progress writes
		// nothing back; it also assigns alarmbell_duration_seekbar, which the click listener below
		// needs.
		initalAlarmSetting();
		alarmBellSwitch.setOnClickListener(new View.OnClickListener() {
			@SuppressLint("WorldWriteableFiles")
			@Override
			public void onClick(View v) {
				boolean temp;
				// By the time onClick runs, the CheckBox has already toggled, so isChecked is the
				// new state; the duration bar is usable only while the bell is on.
				if (alarmBellSwitch.isChecked()) {
					// 给用户界面上点击事件一个上传log
					TBS.Adv.ctrlClicked(mPageName, CT.Button,"报警铃开");
					alarmBellSwitch.setChecked(true);
					alarmbell_duration_seekbar.setEnabled(true);
					temp = true;
				} else {
					// 给用户界面上点击事件一个上传log
					TBS.Adv.ctrlClicked(mPageName, CT.Button,"报警铃关");
					alarmBellSwitch.setChecked(false);
					alarmbell_duration_seekbar.setEnabled(false);
					temp = false;
				}
				// Only the switch state is stored here; the duration is written by its own
				// listener.
				myApp.setAlarmBellSwitchStatus(temp);
			}
		});

		alarmbell_duration_seekbar = (SeekBar) findViewById(R.id.alarmbell_duration_seekbar);
		alarmbell_duration_seekbar_tip = (TextView) findViewById(R.id.alarmbell_duration_seekbar_tip);
		alarmbell_duration_seekbar
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						// Fires for user drags and for any later setProgress call, updating the
						// tip and the stored duration each time.
						alarmbell_duration_seekbar_tip
								.setText(Html
										.fromHtml("<font color='black'>铃声持续</font><font color='red'>"
												+ String.valueOf(alarmbell_duration_seekbar
														.getProgress())
												+ "</font>秒后停止"));
						myApp.setAlarmBellDuration(alarmbell_duration_seekbar
								.getProgress());
					}
				});
		
		appMemorySeekbar = (SeekBar) findViewById(R.id.app_memory_seekbar);
		// The maximum must be set before initializeThreshold restores progress; with the default
		// maximum of 100, a saved value above 100 would be clamped.
		appMemorySeekbar.setMax((int) memoryInfo.getTotalMemory());
		// Runs before any threshold bar has a listener, so restoring values only updates the
		// widgets.
		initializeThreshold();

		appCpuSeekbar = (SeekBar) findViewById(R.id.app_cpu_seekbar);
		appCpuTip = (TextView) findViewById(R.id.app_cpu_tip);
		appCpuSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {

				// Progress is used as-is for the CPU threshold and shown with a percent sign; for
				// example, 80 shows "80%" and stores 80.
				appCpuTip.setText(String.valueOf(appCpuSeekbar.getProgress())
						+ "%");
				long cpu = appCpuSeekbar.getProgress();
				myApp.setProccpuremote(cpu);

			}
		});

		appMemoryTip = (TextView) findViewById(R.id.app_memory_tip);
		appMemorySeekbar
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						// Integer arithmetic: with progress 512 and total 2048 the tip reads "512M
						// 25%", since 51200 / 2048 = 25; any fraction is dropped.
						String tem = String.valueOf(appMemorySeekbar
								.getProgress())
								+ "M "
								+ (appMemorySeekbar.getProgress() * 100)
										/ (int) memoryInfo.getTotalMemory()
								+ "%";
						appMemoryTip.setText(tem);
						int memory = appMemorySeekbar.getProgress();
						myApp.setProcmemoremote(memory);
					}
				});

		appUpstreamTrafficSeekbar = (SeekBar) findViewById(R.id.app_upstream_traffic_seekbar);
		appUpstreamTrafficTip = (TextView) findViewById(R.id.app_upstream_traffic_tip);
		appUpstreamTrafficSeekbar
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						// Traffic thresholds are stored as the raw progress value and labelled KB;
						// upstream goes to setProctxremote, downstream below goes to
						// setProcrxremote.
						String tem = String.valueOf(appUpstreamTrafficSeekbar
								.getProgress()) + "KB";
						appUpstreamTrafficTip.setText(tem);
						long traffic = appUpstreamTrafficSeekbar.getProgress();
						myApp.setProctxremote(traffic);
					}
				});

		appDownstreamTrafficSeekbar = (SeekBar) findViewById(R.id.app_downstream_traffic_seekbar);
		appDownstreamTrafficTip = (TextView) findViewById(R.id.app_downstream_traffic_tip);
		appDownstreamTrafficSeekbar
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						String tem = String
								.valueOf(appDownstreamTrafficSeekbar
										.getProgress()) + "KB";
						appDownstreamTrafficTip.setText(tem);
						long traffic = appDownstreamTrafficSeekbar
								.getProgress();
						myApp.setProcrxremote(traffic);
					}
				});
	}

	@Override
	protected void onPause() {
		// These key names and their order form the stored and uploaded format, e.g.
		// {"bellSwitch":true,"duration":10,"cpu":80,"mem":512,"sent":100,"recv":200}.
		threshhold = "{" + "\"bellSwitch\":"
				+ myApp.getAlarmBellSwitchStatus() + "," + "\"duration\":"
				+ myApp.getAlarmBellDuration() + "," + "\"cpu\":"
				+ myApp.getProccpuremote() + "," + "\"mem\":"
				+ myApp.getProcmemoremote() + "," + "\"sent\":"
				+ myApp.getProctxremote() + "," + "\"recv\":"
				+ myApp.getProcrxremote() + "}";
		// The preferences file is named after LoginApplication.username, so each user keeps
		// separate settings under the key threshhold.
		sp = context.getSharedPreferences(
				LoginApplication.username, context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("threshhold", threshhold);
		
		// commit writes synchronously before the upload starts, so the local copy is saved
		// whatever the upload does.
		editor.commit();
		
		// The upload runs on a fresh thread so onPause does not wait on the network; each pause
		// starts one such thread.
		new Thread(new Runnable() {
			public void run() {
				CloudConfigManager cloudconfig=new CloudConfigManager(context,
						LoginApplication.username);
				cloudconfig.updateConfigBytype("threshhold", threshhold);
			}
		}).start();
		
		super.onPause();
	}

	/**
	 * Looks up the views again so it does not depend on onCreate having assigned them, then shows
	 * each stored threshold; long values are cast to int for setProgress. The memory tip uses the
	 * same integer percentage as its listener.
	 */
	protected void initializeThreshold() {
		appCpuTip = (TextView) findViewById(R.id.app_cpu_tip);
		appMemoryTip = (TextView) findViewById(R.id.app_memory_tip);
		appUpstreamTrafficTip = (TextView) findViewById(R.id.app_upstream_traffic_tip);
		appDownstreamTrafficTip = (TextView) findViewById(R.id.app_downstream_traffic_tip);

		appCpuSeekbar = (SeekBar) findViewById(R.id.app_cpu_seekbar);
		appMemorySeekbar = (SeekBar) findViewById(R.id.app_memory_seekbar);
		appUpstreamTrafficSeekbar = (SeekBar) findViewById(R.id.app_upstream_traffic_seekbar);
		appDownstreamTrafficSeekbar = (SeekBar) findViewById(R.id.app_downstream_traffic_seekbar);

		// 设置appCpuSeekbar
		appCpuTip.setText(String.valueOf(myApp.getProccpuremote()) + "%");
		appCpuSeekbar.setProgress((int) myApp.getProccpuremote());

		// 设置appMemorySeekbar
		appMemoryTip.setText(String.valueOf(myApp.getProcmemoremote()) + "M "
				+ (myApp.getProcmemoremote() * 100)
				/ (int) memoryInfo.getTotalMemory() + "%");
		appMemorySeekbar.setProgress((int) myApp.getProcmemoremote());

		// 设置appDownstreamTrafficSeekbar
		appDownstreamTrafficTip.setText(String.valueOf(myApp.getProcrxremote())
				+ "KB");
		appDownstreamTrafficSeekbar
				.setProgress((int) myApp.getProcrxremote());

		// 设置appUpstreamTrafficSeekbar
		appUpstreamTrafficTip.setText(String.valueOf(myApp.getProctxremote())
				+ "KB");
		appUpstreamTrafficSeekbar.setProgress((int) myApp.getProctxremote());
	}

	/**
	 * Requires alarmBellSwitch to be assigned first, as onCreate does; it copies the stored switch
	 * state and duration into the widgets and enables the duration bar only when the switch is on.
	 */
	public void initalAlarmSetting() {
		alarmbell_duration_seekbar = (SeekBar) findViewById(R.id.alarmbell_duration_seekbar);
		alarmbell_duration_seekbar_tip = (TextView) findViewById(R.id.alarmbell_duration_seekbar_tip);
		alarmBellSwitch.setChecked(myApp.getAlarmBellSwitchStatus());
		alarmbell_duration_seekbar.setProgress(myApp.getAlarmBellDuration());
		alarmbell_duration_seekbar_tip.setText(Html
				.fromHtml("<font color='black'>铃声持续</font><font color='red'>"
						+ myApp.getAlarmBellDuration()
						+ "</font>秒后停止"));

		if (alarmBellSwitch.isChecked()) {
			alarmbell_duration_seekbar.setEnabled(true);
		} else {
			alarmbell_duration_seekbar.setEnabled(false);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The system normally keeps the Home key from reaching this handler; onUserLeaveHint sets
		// flagview in that case. The key still goes on to default handling.
		if (keyCode == KeyEvent.KEYCODE_HOME) {
			((LoginApplication) this.getApplicationContext()).flagview = 1;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onUserLeaveHint() {
		// Called when the user leaves this screen, e.g. by pressing Home.
		((LoginApplication) this.getApplicationContext()).flagview = 1;
		super.onUserLeaveHint();
	}

}
