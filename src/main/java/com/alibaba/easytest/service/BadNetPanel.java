/*
 * Simulates a bad network on a rooted device from a floating icon, either as up/down bandwidth
 * limits chosen from four presets or as a packet-loss percentage for all, TCP or UDP traffic. A
 * click on the icon opens a mode chooser, then a bandwidth or a loss dialog whose seek bars write
 * into the shared fields below. Commit saves those fields as JSON strings in SharedPreferences and
 * runs netcommand on a worker thread. netcommand hands netFlag, lostData, inLimit, outLimit and
 * netValue to NetCommand, uploads the same values to cloud config, and reports the result code to
 * the handler. The icon's tag under R.id.badnet holds whether the next click turns the condition
 * on (true) or off.
 */
package com.alibaba.easytest.service;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.ali.user.aliuserlogindemo.LoginApplication;
import com.alibaba.easytest.R;
import com.alibaba.easytest.Util.JsonUtil;
import com.alibaba.easytest.Util.NetCommand;
import com.alibaba.easytest.http.CloudConfigManager;
import com.alibaba.easytest.http.RootCommands;
import com.alibaba.easytest.perfcontrol.RootnotifyActivity;
import com.taobao.statistic.TBS;

import java.util.HashMap;

public class BadNetPanel implements ServiceFloatViewInterface {

	/**
	 * Selected preset: 1 bad, 2 2G, 3 3G, 4 4G; the seek-bar switches treat any other value as the
	 * bad preset.
	 */
	private int defaultLimit;

	/**
	 * Per-preset upload limits, remembered while the dialog is open; the sent seek bar writes into
	 * the one matching defaultLimit, and getnetlimt serializes all of them.
	 */
	private int badLimitSent;

	private int g2LimitSent;

	private int g3LimitSent;

	private int g4LimitSent;

	/**
	 * Per-preset download limits, held at full value; the receive seek bar shows half of this
	 * value.
	 */
	private int badLimitRecive;

	private int g2LimitRecive;

	private int g3LimitRecive;

	private int g4LimitRecive;

	/**
	 * Download and upload limits passed to NetCommand; a value set from the receive bar is always
	 * even.
	 */
	private int inLimit;

	private int outLimit;

	private FloatingPanel floatView;

	/**
	 * True opens the bandwidth dialog on commit, false the packet-loss dialog.
	 */
	private boolean limitMode = true;

	private Context context;

	/**
	 * Mode sent to NetCommand: 0 off, 1 bandwidth limit, 2/3/4 loss on all, TCP or UDP traffic.
	 */
	private int netFlag = 0;

	private SeekBar reciveSeekBar;

	private SeekBar sentSeekBar;

	private SeekBar lostSeekBar;

	private RadioButton g2Radio;

	private RadioButton g3Radio;

	private RadioButton g4Radio;

	private RadioButton badRadio;

	/**
	 * Loss percentage, 0 to 100 when set from the loss seek bar.
	 */
	private int lostData;

	private TextView reciveText;

	private TextView sentText;

	private TextView lostText;

	private SharedPreferences prefs;

	private Boolean badNetTagged = false;

	private int limitValue = 0;

	private int netValue = 1;

	private ImageView floatImage;

	private LoginApplication app;

	private Drawable gprsNormalDrawable;
	
	/**
	 * Receives the message codes that netcommand maps from NetCommand's result.
	 */
	private Handler handler;
	
	/**
	 * Tag value read at the last click; the commit handlers flip the tag to its inverse.
	 */
	private boolean netEnabled;
	
	/**
	 * Wraps netcommand so the command and its dispatch run off the UI thread.
	 */
	private Runnable netRunnable = new Runnable() {
		@Override
		public void run() {
			netcommand();
		}
	};
	
	public BadNetPanel(Context context,FloatingPanel floatView,SharedPreferences prefs,Handler handler) {
		this.context = context;
		this.floatView = floatView;
		this.prefs = prefs;
		this.handler = handler;
		// The context must be the LoginApplication instance, or this cast throws
		// ClassCastException.
		app = ((LoginApplication) context);
	}
	public void netcommand(){

	      // Blocking call; every caller in this class reaches it through netRunnable on a new
	      // thread.
	      int result = new NetCommand().netcommand(netFlag,lostData,inLimit, outLimit, netValue);
	      
		  // The cloud upload gets its own thread, and it reads the fields when it runs, so changes
		  // made after this point can be included.
		  new Thread(new Runnable() {
			@Override
			public void run() {
		          CloudConfigManager cloudConfig = new CloudConfigManager(context,
						LoginApplication.username);
				 String badnet = "{\"netflag\":" +netFlag+
							",\"lostdata\":" + lostData +
							",\"limitvalue\":" + limitValue +
							",\"netvalue\":" +  netValue
							+ "}";
				   cloudConfig.updateConfigBytype("badnet", badnet);
				   // Preset limits are uploaded only in bandwidth mode; loss modes upload the
				   // badnet string alone.
				   if (netFlag == 1) {
					   cloudConfig.updateConfigBytype("netlimit", getnetlimt());
				   }
			}
		}).start();

		      Message message = new Message();
	      // Result 0 sends 1001, 2 sends 1003 and 3 sends 1004; 1 and any other value send
	      // nothing.
	      switch(result){ 
	      case 0 : 
	          message.what = 1001;
	          handler.sendMessage(message);
	          break; 
	      case 1 :
	          break; 
	      case 2 :  
	          message.what = 1003;
	          handler.sendMessage(message);
	          break; 
	      case 3 :
	          message.what = 1004;
	          handler.sendMessage(message);
		      break;
	      default : 
	          break; 
	      } 
	}
	//加载浮窗
	@Override
	public void floatViewOperate(FloatingPanel panel, final Context context) {
		// Wires the float icon to toggle the condition on and off; the tag starts true, so the
		// first click enables it.
		this.floatImage = (ImageView) panel.getFloatingView().findViewById(
				R.id.badnet);
		this.floatImage.setTag(R.id.badnet, true);
		floatImage.setOnClickListener(new OnClickListener() {
			@SuppressLint("NewApi")
			@Override
			public void onClick(View v) {
				TBS.Ext.commitEvent("badNet_panel", null);
				// Root is checked before any dialog; without it the user is sent to
				// RootnotifyActivity and the float view is reset.
				boolean root = RootCommands.isRoot();
				if (root) {
					netEnabled = (Boolean) floatImage.getTag(R.id.badnet);
					Drawable gprsSmallDrawable = context.getResources()
							.getDrawable(R.drawable.gprs_small);
					// Loaded on every click so the cancel handlers, here and in the sub-dialogs,
					// can restore the normal icon.
					gprsNormalDrawable = context.getResources().getDrawable(
							R.drawable.gprs_nomal);
					// Enabling path: the tag is flipped only in a sub-dialog's commit, so any
					// cancel leaves it true and the next click enables again.
					if (netEnabled) {
						app.setFlagNet(1);
						floatImage.setImageDrawable(gprsSmallDrawable);
						final AlertDialog dialog = new AlertDialog.Builder(
								context).create();
						dialog.setCancelable(false);
						// A window type above applications is needed because the dialog is built
						// from the application context, not an activity.
						dialog.getWindow().setType(
								WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
						dialog.show();
						// must behind the dialog.show()
						Window window = dialog.getWindow();
						// AlertDialog installs its own layout when shown, so custom content set
						// earlier would be replaced.
						window.setContentView(R.layout.netchoose);
						// 设置宽度
						Display display = window.getWindowManager()
								.getDefaultDisplay();
						WindowManager.LayoutParams lp = window.getAttributes();
						// Example: a 1080-pixel-wide display gives a 972-pixel dialog.
						lp.width = (int) (display.getWidth() * 0.9); // 设置宽度
						lp.alpha = 1.0f; // 设置本身透明度
						window.setAttributes(lp);
						Button commitButton = (Button) dialog
								.findViewById(R.id.commit);
						Button cancelButton = (Button) dialog
								.findViewById(R.id.cancle);
						RadioGroup radio01 = (RadioGroup) dialog
								.findViewById(R.id.RadioGroup01);
						window.setFlags(LayoutParams.FLAG_ALT_FOCUSABLE_IM,
								LayoutParams.FLAG_ALT_FOCUSABLE_IM);
						// Setting then clearing the flag leaves FLAG_ALT_FOCUSABLE_IM cleared.
						window.clearFlags(LayoutParams.FLAG_ALT_FOCUSABLE_IM);
						// Reset on every open so a loss choice from a previous run does not carry
						// over.
						limitMode = true;
						radio01.setOnCheckedChangeListener(new OnCheckedChangeListener() {
							@Override
							public void onCheckedChanged(RadioGroup arg0,
									int arg1) {
								// Reads the group's checked id instead of the callback argument;
								// an unknown id falls back to limit mode.
								switch (arg0.getCheckedRadioButtonId()) {
								case R.id.RadioButton1:
									limitMode = true;
									break;
								case R.id.RadioButton2:
									limitMode = false;
									break;
								default:
									limitMode = true;
								}
							}
						});
						commitButton.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View arg0) {
								// The chooser closes before the selected settings dialog opens.
								dialog.cancel();
								if (limitMode) {
									netlimit();
								} else {
									lostpakage();
								}
							}
						});
						// 设置取消按钮关闭对话框
						cancelButton.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								// Cancel restores the off state in the app and on the icon.
								dialog.cancel();
								limitMode = true;
								netFlag = 0;
								app.setFlagNet(netFlag);
								floatImage.setImageDrawable(gprsNormalDrawable);
							}
						});
					} else {
						// Disabling path: netFlag 0 goes to NetCommand through netRunnable, and
						// the tag goes back to true (netEnabled is false here).
						netFlag = 0;
						app.setFlagNet(netFlag);
						floatImage
								.setImageDrawable(gprsNormalDrawable);
						new Thread(netRunnable).start();
						floatImage.setTag(R.id.badnet, !netEnabled);
					}
				} else {
					// The float view is reset after the root prompt, so the icon does not stay in
					// a half-toggled state.
					panel.showToast("手机未root，请先root手机才能使用弱网");
					Intent intent = new Intent(context,
							RootnotifyActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(intent);
					panel.inifloatingview();
				}
			}
		});
	}

	// 网络流量设置对话框
	public void netlimit() {
		// Set before the dialog opens; Cancel resets it to 0, so a dismissed dialog does not leave
		// the flag at 1.
		netFlag = 1;
		final AlertDialog dialog6 = new AlertDialog.Builder(this.context)
				.create();
		dialog6.getWindow()
				.setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		dialog6.show();
		// must behind the dialog6.show()
		Window window = dialog6.getWindow();
		window.setContentView(R.layout.networkflow);
		dialog6.setCancelable(false);
		RadioGroup radiogroup = (RadioGroup) window
				.findViewById(R.id.RadioGrouplimit);
		badRadio = (RadioButton) window.findViewById(R.id.badRadio);
		g2Radio = (RadioButton) window.findViewById(R.id.g2Radio);
		g3Radio = (RadioButton) window.findViewById(R.id.g3Radio);
		g4Radio = (RadioButton) window.findViewById(R.id.g4Radio);
		reciveText = (TextView) window.findViewById(R.id.recivedata);
		sentText = (TextView) window.findViewById(R.id.sentdata);
		sentSeekBar = (SeekBar) window.findViewById(R.id.sent_seekbar);
		reciveSeekBar = (SeekBar) window.findViewById(R.id.recive_seekbar);
		// Runs after every view lookup it relies on and before any listener is attached, so its
		// setChecked and setProgress calls change no state through listeners.
		loadSettings();
		recivenetseebar();
		sentnetlimitseebar();
		radiogroup
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group, int checkId) {
						// defaultLimit is set before setProgress so a firing seek-bar listener
						// writes into the newly chosen preset; the receive bar gets half, e.g.
						// g3LimitRecive 101 gives progress 50, then inLimit and g3LimitRecive
						// become 100.
						switch (group.getCheckedRadioButtonId()) {
						case R.id.badRadio:
							defaultLimit = 1;
							sentSeekBar.setProgress(badLimitSent);
							reciveSeekBar.setProgress(badLimitRecive / 2);
							break;
						case R.id.g2Radio:
							defaultLimit = 2;
							sentSeekBar.setProgress(g2LimitSent);
							reciveSeekBar.setProgress(g2LimitRecive / 2);
							break;
						case R.id.g3Radio:
							defaultLimit = 3;
							sentSeekBar.setProgress(g3LimitSent);
							reciveSeekBar.setProgress(g3LimitRecive / 2);
							break;
						case R.id.g4Radio:
							defaultLimit = 4;
							sentSeekBar.setProgress(g4LimitSent);
							reciveSeekBar.setProgress(g4LimitRecive / 2);
							break;
						default:
							defaultLimit = 1;
							sentSeekBar.setProgress(badLimitSent);
							reciveSeekBar.setProgress(badLimitRecive / 2);
							break;
						}
					}
				});
		((Button) window.findViewById(R.id.commit))
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						// A tips dialog is shown on commit, and its button only closes it.
						final AlertDialog dialog = new AlertDialog.Builder(
								context).create();
						dialog.getWindow().setType(
								WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
						Window window = dialog.getWindow();
						dialog.show();
						window.setGravity(Gravity.CENTER);
						window.setContentView(R.layout.badnettips);
						Display display = window.getWindowManager()
								.getDefaultDisplay();
						WindowManager.LayoutParams lp = window.getAttributes();
						lp.width = (int) (display.getWidth() * 0.9); // 设置宽度
						lp.alpha = 1.0f; // 设置本身透明度
						window.setAttributes(lp);
						Button notifynotknow = (Button) window
								.findViewById(R.id.notifybadnetknow);
						notifynotknow.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View arg0) {
								dialog.cancel();
							}
						});
					
						// Both JSON strings are saved so loadSettings can restore the presets and
						// loss value next time; commit writes synchronously.
						dialog6.cancel();
						Editor editor = prefs.edit();
						String badnetvalue = "{\"netflag\":" + netFlag
								+ ",\"lostdata\":" + lostData
								+ ",\"limitvalue\":" + limitValue
								+ ",\"netvalue\":" + netValue + "}";
						editor.putString("badnet", badnetvalue);
						editor.putString("netlimit", getnetlimt());
						editor.commit();
						Log.e("丢包1：", netFlag + "***inlimitvalue=" + inLimit
								+ "***lostdata=" + lostData + "***outlimitvalue"
								+ outLimit);
						// Used only in the toast: inLimit 146 shows as 100, and 73 shows as 50
						// after truncation.
						int inLimitKB = (int)(inLimit / 1.46);
						int outLimitKB = (int)(outLimit / 1.46);
						floatView.showToast("inlimitvalue:" + inLimitKB + "**outlimitvalue:"
								+ outLimitKB);
						// Applies the limits off the UI thread, and the tag becomes false so the
						// next icon click disables.
						new Thread(netRunnable).start();
						floatImage.setTag(R.id.badnet, !netEnabled);

					}
				});
		// 设置取消按钮关闭对话框
		((Button) window.findViewById(R.id.cancle))
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Cancel restores the off state and the normal icon.
						dialog6.cancel();
						netFlag = 0;
						app.setFlagNet(netFlag);
						floatImage
								.setImageDrawable(gprsNormalDrawable);
					}
				});
	}

	// 设置丢包对话框
	public void lostpakage() {
		// Defaults to loss on all traffic; the radio group below can change this to 3 (TCP) or 4
		// (UDP) before commit.
		netFlag = 2;
		final AlertDialog dialog6 = new AlertDialog.Builder(this.context)
				.create();
		dialog6.getWindow()
				.setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		dialog6.show();
		// must behind the dialog6.show()
		Window window = dialog6.getWindow();
		window.setContentView(R.layout.lostpakge);
		Button commitButton = (Button) dialog6.findViewById(R.id.commit);
		Button cancelButton = (Button) dialog6.findViewById(R.id.cancle);
		window.setFlags(LayoutParams.FLAG_ALT_FOCUSABLE_IM,
				LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		window.clearFlags(LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		final RadioGroup radiogroup = (RadioGroup) dialog6
				.findViewById(R.id.radiogroup);
		lostSeekBar = (SeekBar) window.findViewById(R.id.lost_seekbar);
		lostText = (TextView) window.findViewById(R.id.lostvalue);
		// Loads and shows the stored loss value before lostseebar attaches its listener.
		loadLostData();
		refreshLostView();
		lostseebar();
		radiogroup
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group, int checkId) {
						int okk = group.getCheckedRadioButtonId();
						Log.e("checkradio", okk + "");
						// Unknown ids fall back to all traffic.
						switch (okk) {
						case R.id.all:
							netFlag = 2;
							break;
						case R.id.tcp:
							netFlag = 3;
							break;
						case R.id.udp:
							netFlag = 4;
							break;
						default:
							netFlag = 2;
							break;
						}
					}
				});
		// 显示toast的代码
		floatView.showToast("内层弹出框");
		commitButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				final AlertDialog dialog = new AlertDialog.Builder(context)
						.create();
				dialog.getWindow().setType(
						WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
				Window window = dialog.getWindow();
				dialog.show();
				// must behind the dialog.show()
				window.setGravity(Gravity.CENTER);
				window.setContentView(R.layout.badnettips);
				// 设置宽度
				Display display = window.getWindowManager()
						.getDefaultDisplay();
				WindowManager.LayoutParams lp = window.getAttributes();
				lp.width = (int) (display.getWidth() * 0.9); // 设置宽度
				lp.alpha = 1.0f; // 设置本身透明度
				window.setAttributes(lp);
				Button notifyknow = (Button) window
						.findViewById(R.id.notifybadnetknow);
				notifyknow.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						dialog.cancel();
					}
				});
				// Only the badnet string is saved here, because this dialog changes no bandwidth
				// preset.
				Editor editor = prefs.edit();
				String badnetvalue = "{\"netflag\":" + netFlag +
						",\"lostdata\":" + lostData +
						",\"limitvalue\":" + limitValue +
						",\"netvalue\":" +  netValue
						+ "}";
				editor.putString("badnet", badnetvalue);
				editor.commit();
				new Thread(netRunnable).start();
				// Tag becomes false so the next icon click disables; the settings dialog closes
				// after the work has started.
				floatImage.setTag(R.id.badnet, !netEnabled);
				dialog6.cancel();

			}
		});
		// 设置取消按钮关闭对话框
		cancelButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog6.cancel();
				netFlag = 0;
				app.setFlagNet(netFlag);
				floatImage
						.setImageDrawable(gprsNormalDrawable);
			}
		});
	}

	protected void loadSettings() {
		// Fallback used when no badnet key is stored: the current netFlag, app.lostvalue,
		// limitvalue 10 and netvalue 1.
		String notporductnetlimit = ("{\"netflag\":" +netFlag+
				",\"lostdata\":" + app.lostvalue+
				",\"limitvalue\": " + 10 +
				",\"netvalue\":" +  1
				+ "}");
		String badnet = prefs.getString("badnet", notporductnetlimit);
		String netlimit = prefs.getString("netlimit", getapplicationnetlimt());
		// A stored empty string gets the same fallback, so the lostdata lookup below always has
		// JSON to read.
		if (badnet == null || badnet.equals("")) {
			String notporductnetlimit1 = ("{\"netflag\":" +netFlag+
					",\"lostdata\":" + app.lostvalue+
					",\"limitvalue\":" + 10 +
					",\"netvalue\":" +  1
					+ "}");
			badnet = notporductnetlimit1; 
		}
		// This exact string, with lostdata 0, is treated as a placeholder, and the application's
		// loss value is used instead.
		if(badnet.equals("{\"netflag\":1,\"lostdata\":0,\"limitvalue\":0,\"netvalue\":0}")) {
			lostData = app.lostvalue;
		}else {
			lostData = Integer.parseInt(JsonUtil.getjsonstring("lostdata", badnet));
		}	
		// With an empty stored netlimit the preset fields keep their current values.
		if (netlimit == null || netlimit.equals("")) {
			getapplicationnetlimt();
		} else {
			badLimitSent = Integer.parseInt(JsonUtil.getjsonstring(
					"badlimitsent", netlimit));
			g2LimitSent = Integer.parseInt(JsonUtil.getjsonstring(
					"g2limitsent", netlimit));
			g3LimitSent = Integer.parseInt(JsonUtil.getjsonstring(
					"g3limitsent", netlimit));
			g4LimitSent = Integer.parseInt(JsonUtil.getjsonstring(
					"g4limitsent", netlimit));
			badLimitRecive = Integer.parseInt(JsonUtil.getjsonstring(
					"badlimitrecive", netlimit));
			g2LimitRecive = Integer.parseInt(JsonUtil.getjsonstring(
					"g2limitrecive", netlimit));
			g3LimitRecive = Integer.parseInt(JsonUtil.getjsonstring(
					"g3limitrecive", netlimit));
			g4LimitRecive = Integer.parseInt(JsonUtil.getjsonstring(
					"g4limitrecive", netlimit));
			defaultLimit = Integer.parseInt(JsonUtil.getjsonstring(
					"defaultlimit", netlimit));
		}
		// Selects the preset's radio button and its limits; an unknown defaultLimit uses the
		// application's bad values and leaves defaultLimit unchanged.
		switch (defaultLimit) {
		case 1:
			badRadio.setChecked(true);
			outLimit = badLimitSent;
			inLimit = badLimitRecive;
			break;
		case 2:
			g2Radio.setChecked(true);
			outLimit = g2LimitSent;
			inLimit = g2LimitRecive;
			break;
		case 3:
			g3Radio.setChecked(true);
			outLimit = g3LimitSent;
			inLimit = g3LimitRecive;
			break;
		case 4:
			g4Radio.setChecked(true);
			outLimit = g4LimitSent;
			inLimit = g4LimitRecive;
			break;
		default:
			badRadio.setChecked(true);
			outLimit = app.badlimitsent;
			inLimit = app.badlimitrecive;
			break;
		}
		Log.e("网络参数1：", "inlimitvalue=" + inLimit + "****outlimitvalue="
				+ outLimit + "****lostdata=" + lostData);
		// The receive bar shows half the limit, e.g. inLimit 200 sets progress 100 and text 200
		// KB/S = 1600 Kbps.
		reciveSeekBar.setProgress(inLimit / 2);
		sentSeekBar.setProgress(outLimit);
		reciveText.setText("下行带宽" + inLimit + "KB/S = " + inLimit * 8 + "Kbps");
		sentText.setText("上行带宽" + outLimit + "KB/S = " + outLimit * 8 + "Kbps");
	}

	/**
	 * Builds preset defaults from application fields with the same keys as getnetlimt, so
	 * loadSettings can parse either string.
	 */
	public String getapplicationnetlimt() {
		String netlimitDefault = "{\"badlimitsent\":" + app.badlimitsent
				+ ",\"g2limitsent\":" + app.g2limitsent + ",\"g3limitsent\":"
				+ app.g3limitsent + ",\"g4limitsent\":" + app.g4limitsent
				+ ",\"badlimitrecive\":" + app.badlimitrecive
				+ ",\"g2limitrecive\":" + app.g2limitrecive
				+ ",\"g3limitrecive\":" + app.g3limitrecive
				+ ",\"g4limitrecive\":" + app.g4limitrecive + ",\"defaultlimit\":"
				+ app.defaultlimit + "}";
		return netlimitDefault;
	}

	/**
	 * Snapshot of the current per-preset limits and selected preset, used for prefs and for the
	 * cloud upload.
	 */
	public String getnetlimt() {
		String netlimitconfig = "{\"badlimitsent\":" + badLimitSent
				+ ",\"g2limitsent\":" + g2LimitSent + ",\"g3limitsent\":"
				+ g3LimitSent + ",\"g4limitsent\":" + g4LimitSent
				+ ",\"badlimitrecive\":" + badLimitRecive
				+ ",\"g2limitrecive\":" + g2LimitRecive
				+ ",\"g3limitrecive\":" + g3LimitRecive
				+ ",\"g4limitrecive\":" + g4LimitRecive + ",\"defaultlimit\":"
				+ defaultLimit + "}";
		return netlimitconfig;
	}

	private void loadLostData() {
		// The empty default makes a missing key fall to app.lostvalue, like an empty stored string
		// or the placeholder string.
		String badnet = prefs.getString("badnet", "");
		if (badnet == null || badnet.equals("")
				|| badnet.equals("{\"netflag\":1,\"lostdata\":0,\"limitvalue\":0,\"netvalue\":0}")) {
			lostData = app.lostvalue;
		} else {
			lostData = Integer.parseInt(JsonUtil.getjsonstring("lostdata", badnet));
		}
	}

	protected void refreshLostView() {
		lostSeekBar.setProgress(lostData);
		lostText.setText(lostData + "%");
	}
	
	/**
	 * Receive limit is twice the progress, so its range is 0 to twice app.recivevalue_max in steps
	 * of 2, e.g. progress 37 gives 74 KB/S = 592 Kbps.
	 */
	public void recivenetseebar() {
		reciveSeekBar.setMax(app.recivevalue_max);
		reciveSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar arg0) {

			}

			@Override
			public void onStartTrackingTouch(SeekBar arg0) {

			}

			@Override
			public void onProgressChanged(SeekBar arg0, int arg1,
					boolean arg2) {
				// The new value is also written into the preset chosen by defaultLimit, so
				// switching presets keeps edits until commit.
				inLimit = reciveSeekBar.getProgress() * 2;
				reciveText.setText("下行带宽" + inLimit + "KB/S = " + inLimit * 8
						+ "Kbps");
				switch (defaultLimit) {
				case 1:
					badLimitRecive = inLimit;
					break;
				case 2:
					g2LimitRecive = inLimit;
					break;
				case 3:
					g3LimitRecive = inLimit;
					break;
				case 4:
					g4LimitRecive = inLimit;
					break;
				default:
					badLimitRecive = inLimit;
					break;
				}
			}
		});
	}

	/**
	 * Sent limit equals the progress one to one, up to app.sentlimit_max, and is stored into the
	 * current preset as in the receive bar.
	 */
	public void sentnetlimitseebar() {
		sentSeekBar.setMax(app.sentlimit_max);
		sentSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar arg0) {

			}

			@Override
			public void onStartTrackingTouch(SeekBar arg0) {

			}

			@Override
			public void onProgressChanged(SeekBar arg0, int arg1,
					boolean arg2) {
				outLimit = sentSeekBar.getProgress();
				sentText.setText("上行带宽" + outLimit + "KB/S = " + outLimit * 8
						+ "Kbps");
				switch (defaultLimit) {
				case 1:
					badLimitSent = outLimit;
					break;
				case 2:
					g2LimitSent = outLimit;
					break;
				case 3:
					g3LimitSent = outLimit;
					break;
				case 4:
					g4LimitSent = outLimit;
					break;
				default:
					badLimitSent = outLimit;
					break;
				}
			}
		});
	}

	/**
	 * Keeps lostData and its label in step with the bar; the value is applied only on commit.
	 */
	public void lostseebar() {
		lostSeekBar.setMax(100);// 设置最大位100%
		lostSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar arg0) {

			}

			@Override
			public void onStartTrackingTouch(SeekBar arg0) {

			}

			@Override
			public void onProgressChanged(SeekBar arg0, int arg1,
					boolean arg2) {
				lostData = lostSeekBar.getProgress();
				lostText.setText(lostData + "%");
			}
		});
	} 
	/**
	 * Accepts a parameter map but does nothing with it.
	 */
	@Override
	public void getParams(HashMap ParamsMap) {

	}

}
