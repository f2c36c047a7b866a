/*
 * Configures and launches a Monkey run from the floating panel's Monkey button. A click first
 * checks for root and a stored clientId, then opens a system-alert dialog prefilled from
 * SharedPreferences: the email and either static defaults or the last "monkey" JSON. The dialog
 * edits run minutes, event interval and four option boxes, and keeps a generated monkey command in
 * an edit box in step with them. The OK button validates the email, copies every option into
 * static PerfService fields, saves them to preferences, and uploads changed values in background
 * threads. It then sets PerfService.monkeyexcute and broadcasts
 * "com.alibaba.easytest.monkey.start". getParams must supply packageName before the button is
 * clicked.
 */
package com.alibaba.easytest.service;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.ali.user.aliuserlogindemo.LoginApplication;
import com.alibaba.easytest.R;
import com.alibaba.easytest.Util.AppLogger;
import com.alibaba.easytest.Util.EmailSender;
import com.alibaba.easytest.Util.JsonUtil;
import com.alibaba.easytest.http.CloudConfigManager;
import com.alibaba.easytest.http.RootCommands;
import com.alibaba.easytest.perfcontrol.RootnotifyActivity;
import com.alibaba.fastjson.JSONObject;
import com.taobao.statistic.TBS;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class MonkeyConfigDialog implements ServiceFloatViewInterface {
    private static String LOG_TAG = "Log";
    /**
     * Email read from preferences when the dialog opens; the OK button compares the typed address
     * with it to decide whether to save and upload a new one. Being static, it is shared by every
     * instance.
     */
    private static String userEmail;
    /**
     * Run length in minutes. It is static, so it is shared by all instances and survives between
     * dialog openings in the same process. It is reset from stored JSON when present, and the
     * buttons keep it between 1 and 1500, with reduce jumping from 0 to 5.
     */
    private static long runMinutes = 20;
    /**
     * Milliseconds between Monkey events, written into "--throttle". It is also the divisor for
     * the event count, so the seek bar code keeps it at 1 or more.
     */
    private static long throttleMillis = 300;
    /**
     * Source of clientId, email and the "monkey" JSON, and destination of the settings saved by
     * the OK button.
     */
    private SharedPreferences prefs;
    /**
     * A single timer shared by the increase and reduce long presses. Any new long press cancels
     * the old one, and lifting the finger stops it.
     */
    private Timer repeatTimer;
    /**
     * Package passed to "monkey -p", set only by getParams. If it is null the command text holds
     * "null" and the OK button refuses to start.
     */
    private String packageName;
    private String userName;
    private CheckBox restartAppAfterCrashBox;
    /**
     * The "...Cb" strings hold the "1"/"0" flags parsed from stored JSON and are the baseline that
     * monkeySettingChanged compares the checkboxes with. They keep the values of the last parse
     * across later openings.
     */
    private String restartAppAfterCrashCb;
    private CheckBox networkAutoReconnectBox;
    private String networkAutoReconnectCb;
    private CheckBox sendLogEmailBox;
    private String sendLogEmailCb;

    private CheckBox userDefinedCmdBox;
    private String userDefinedCmdCb;

    private EditText cmdEdit;
    /**
     * Run time, interval and custom command as strings from the last parsed JSON; they stay null
     * until a non-empty "monkey" entry has been parsed.
     */
    private String executeTimeText;
    private String throttleText;
    private String userDefinedCmdText;


    /**
     * The given preferences are used for every read and write this class makes; nothing is cached
     * from them here.
     */
    public MonkeyConfigDialog(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    /**
     * Installs the Monkey button handler. All dialog views and listeners are created inside that
     * handler, so each click builds a fresh dialog and rebinds the checkbox and edit fields used
     * later by monkeySettingChanged.
     */
    @Override
    public void floatViewOperate(final FloatingPanel FloatingPanel, final Context context) {
        final Button monkeyButton = (Button) FloatingPanel.getFloatingView().findViewById(R.id.monkey);
        monkeyButton.setOnClickListener(new View.OnClickListener() {
            //点Monkey按钮后，执行的方法：
            @SuppressLint("NewApi")
			@Override
            public void onClick(final View v) {
                // Blocks repeat taps while the handler runs; the postDelayed call at the end
                // restores clicking one second later on every path.
                monkeyButton.setClickable(false);
                TBS.Ext.commitEvent("clickMonkey_panel", null);
                // Monkey is only run on rooted devices; otherwise the else branch shows a toast
                // and opens RootnotifyActivity.
                if (RootCommands.isRoot()) {
                    // 如果手机已经root，则开始执行monkey测试，首先判断是否已经登陆
                    String cid = prefs.getString("clientId", "");
                    // 未登录，不执行。
                    if (cid == null || "".equals(cid)) {
                        // A missing clientId stops here with a log and a toast, and no dialog is
                        // shown.
                        AppLogger.getLogger().e("\u4ecesp\u4e2d\u83b7\u53d6ClientId\u4e3a\u7a7a,\u4e0d\u80fd\u6267\u884cmonkey");
                        FloatingPanel.showToast("\u65e0\u6cd5\u83b7\u53d6ClientId, \u8bf7\u91cd\u8bd5");
                    } else {
                        // Without this window type an AlertDialog cannot be shown from a
                        // non-activity context; TYPE_SYSTEM_ALERT needs the system-alert-window
                        // permission and must be set before show().
                        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                        alertDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                        alertDialog.show();
                        Window window = alertDialog.getWindow();
                        window.setGravity(Gravity.TOP);
                        // Setting and then clearing FLAG_ALT_FOCUSABLE_IM leaves the flag cleared,
                        // so the email and command fields can raise the soft keyboard in this
                        // dialog.
                        window.setFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM, WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
                        // 清空Alt_focusable_im
                        window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
                        // The layout is placed into the window after show(), so findViewById on
                        // the window below only works after this line.
                        window.setContentView(R.layout.mondialog);
                        Display display = window.getWindowManager().getDefaultDisplay();
                        WindowManager.LayoutParams lp = window.getAttributes();
                        // The dialog takes 90% of the display width; for example a 1080-pixel
                        // display gives (int)(1080 * 0.9) = 972.
                        lp.width = (int) (display.getWidth() * 0.9);
                        // 0.0f 完全透明，1.0f不透明
                        lp.alpha = 1f;
                        window.setAttributes(lp);




                        //获得monkeyemail_text该Id的view(首先要获得View，然后强制转型)：
                        final TextView emailText = (TextView) window.findViewById(R.id.monkeyemail_text);
                        // An empty stored email leaves the field blank, and the OK button then
                        // rejects the run until a valid address is typed.
                        userEmail = prefs.getString("email", "");
                        if (userEmail == null || "".equals(userEmail)) {
                            AppLogger.getLogger().e("\u4ecesp\u4e2d\u83b7\u53d6\u7684email\u503c\u4e3a\u7a7a\uff01");
                        } else {
                            emailText.setText(userEmail);
                        }

                        //新monkey对话框中的按钮和其他view将id与之绑定：
                        sendLogEmailBox = (CheckBox) window.findViewById(R.id.sendlogemail);
                        // These views are stored in fields rather than locals so that
                        // monkeySettingChanged and the OK handler can read their final state.
                        restartAppAfterCrashBox = (CheckBox) window.findViewById(R.id.restartappaftercrash);
                        networkAutoReconnectBox = (CheckBox) window.findViewById(R.id.networkautoreconnect);
                        userDefinedCmdBox = (CheckBox) window.findViewById(R.id.monkeycmduserdefined);
                        cmdEdit = (EditText) window.findViewById(R.id.monkeycmduserdefinededit);

                        final TextView runTimeText = (TextView) window.findViewById(R.id.monkeyruntime);
                        final TextView monkeyrunintervaltime_textview = (TextView) window.findViewById(R.id.monkeyintervaltime);
                        final SeekBar monkeyintervaltime_sb = (SeekBar) window.findViewById(R.id.monkeyintervaltime_seekbar);

                        final Button increaseButton = (Button) window.findViewById(R.id.monkeyincrease);
                        final Button reduceButton = (Button) window.findViewById(R.id.monkeyreduce);
                        final TextView timeText = (TextView) window.findViewById(R.id.monkeytime);
                        //ok按钮：
                        final Button sureButton = (Button) window.findViewById(R.id.monkeysure);
                        //cancel按钮：
                        final Button noButton = (Button) window.findViewById(R.id.monkeyno);




                        //sp中取上次保存的 monkey 配置内容：
                        String monkeyData = prefs.getString("monkey", "");
                        //获取sp中的monkey数据是否为null值：
                        if (monkeyData == null || "".equals(monkeyData)) {
                            // With no stored JSON the current static values fill the labels. The
                            // checkboxes keep their layout defaults and the baseline strings keep
                            // any earlier parse.
                            AppLogger.getLogger().e("\u4ecesp\u4e2d\u83b7\u53d6\u7684monkey\u6570\u636e\uff08sp\u662f\u4ece\u670d\u52a1\u7aef\u83b7\u53d6\u540e\u4fdd\u5b58\u8d77\u6765\u7684\uff09\u4e3a\u7a7a\u6216null,\u5177\u4f53\u503c\u4e3a\uff1a" + monkeyData);
                            //sp中的monkey数据为空，则用当前的运行时长与事件间隔显示并生成monkey命令：
                            //设置 运行时长text（xx分钟）：
                            runTimeText.setText("\u8fd0\u884c\u65f6\u957f\uff08" + runMinutes + "\u5206\u949f\uff09");
                            timeText.setText(String.valueOf(runMinutes));
                            //设置 事件时长text：
                            monkeyrunintervaltime_textview.setText("\u4e8b\u4ef6\u95f4\u9694\uff08" + throttleMillis + "\u6beb\u79d2\uff09");
                            // setProgress runs before the seek bar listener is attached further
                            // down, so this initial position does not rewrite the command edit
                            // box.
                            monkeyintervaltime_sb.setProgress((int)throttleMillis);

                            //默认设置monkey命令：
                            String cmd = "monkey" + " -p " + packageName + PerfService.defaultMonkeycmd + "--throttle "
                                    + throttleMillis + " " + (int) (runMinutes * 60 * 1000 / throttleMillis);
                            // The event count is run time over interval. With the defaults, 20 min
                            // * 60 * 1000 = 1,200,000 ms / 300 ms = 4000 events, giving "monkey -p
                            // <pkg>" + defaultMonkeycmd + "--throttle 300 4000". No spaces are
                            // added around defaultMonkeycmd, so it must carry its own.
                            cmdEdit.setText(cmd);


                        } else {
                            AppLogger.getLogger().i("\u4ecesp\u4e2d\u83b7\u53d6\u7684monkey\u6570\u636e\uff08sp\u662f\u4ece\u670d\u52a1\u7aef\u83b7\u53d6\u540e\u4fdd\u5b58\u8d77\u6765\u7684\uff09\u4e3a:" + monkeyData);
                            // Each value comes back as a string; "throotle" must match the key
                            // written at upload time.
                            executeTimeText = JsonUtil.getjsonstring("executetime", monkeyData);
                            throttleText = JsonUtil.getjsonstring("throotle", monkeyData);

                            //下面一行中的restartappaftercrashcb指服务端的重启应用按钮：
                            restartAppAfterCrashCb = JsonUtil.getjsonstring("restartappaftercrashcb", monkeyData);
                            networkAutoReconnectCb = JsonUtil.getjsonstring("networkautoreconnectcb", monkeyData);
                            sendLogEmailCb = JsonUtil.getjsonstring("sendlogemailcb", monkeyData);
                            userDefinedCmdCb = JsonUtil.getjsonstring("monkeycmduserdefinedcb", monkeyData);
                            userDefinedCmdText = JsonUtil.getjsonstring("monkeycmduserdefinedtxt", monkeyData);

                            //设置 运行时长text（xx分钟），timeText（xx）等：
                            runTimeText.setText("\u8fd0\u884c\u65f6\u957f\uff08" + executeTimeText + "\u5206\u949f\uff09");
                            timeText.setText(String.valueOf(executeTimeText));
                            // Integer.valueOf needs a decimal string here and throws on null or
                            // non-numeric text, so the stored JSON must carry executetime and
                            // throotle as numbers.
                            runMinutes = Integer.valueOf(executeTimeText);

                            //设置 事件时长text，事件时长seekBar：
                            monkeyrunintervaltime_textview.setText("\u4e8b\u4ef6\u95f4\u9694\uff08" + throttleText + "\u6beb\u79d2\uff09");
                            monkeyintervaltime_sb.setProgress(Integer.valueOf(throttleText));
                            // The parsed interval also becomes the divisor of the event count
                            // computed below.
                            throttleMillis = Integer.valueOf(throttleText);

                            //从服务端取下来的 重启应用复选框 是否 选中,不选就为0，选为1：
                            if ("1".equals(restartAppAfterCrashCb)) {
                                // Only the exact string "1" checks a box; "0", null or any other
                                // value leaves it unchecked.
                                restartAppAfterCrashBox.setChecked(true);
                            } else {
                                restartAppAfterCrashBox.setChecked(false);
                            }
                            if ("1".equals(networkAutoReconnectCb)) {
                                networkAutoReconnectBox.setChecked(true);
                            } else {
                                networkAutoReconnectBox.setChecked(false);
                            }
                            if ("1".equals(sendLogEmailCb)) {
                                sendLogEmailBox.setChecked(true);
                            } else {
                                sendLogEmailBox.setChecked(false);
                            }
                            if ("1".equals(userDefinedCmdCb)) {
                                userDefinedCmdBox.setChecked(true);
                                //设置运行的Monkey命令输入框的可见性：
                                cmdEdit.setVisibility(View.VISIBLE);
                            } else {
                                userDefinedCmdBox.setChecked(false);
                                cmdEdit.setVisibility(View.GONE);
                            }

                            //设置命令输入框内容：
                            String cmd = "monkey" + " -p " + packageName + PerfService.defaultMonkeycmd + "--throttle "
                                    + throttleMillis + " " + (int) (runMinutes * 60 * 1000 / throttleMillis);
                            // The stored custom command replaces the generated one only when its
                            // flag is "1" and the text is non-null. Otherwise the generated
                            // command from the parsed run time and interval is shown.
                            if ("1".equals(userDefinedCmdCb) && userDefinedCmdText != null) {
                                cmd = userDefinedCmdText;
                            }
                            cmdEdit.setText(cmd);
                        }

                        //自定义Monkey命令——"重启应用"复选框的监听方法
                        restartAppAfterCrashBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                            // The checkbox listeners write PerfService at once, so a toggle stays
                            // in effect even if the dialog is later cancelled; the OK button
                            // writes all four values again from isChecked.
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                //设置PerfService中定义的成员变量值:
                                if (isChecked) {
                                    PerfService.restartappaftercrashvalue = 1;
                                } else {
                                    PerfService.restartappaftercrashvalue = 0;
                                }
                            }
                        });

                        //设置自定义monkey命令——"出错后断网又自动重连"复选框的 监听方法
                        networkAutoReconnectBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                if (isChecked) {
                                    PerfService.networkautoreconnectvalue = 1;
                                } else {
                                    PerfService.networkautoreconnectvalue = 0;
                                }
                            }
                        });

                        //设置 自定义Monkey命令——“出错后发送邮件”复选框的 监听方法(主要就是使用监听方法修改PerfService中定义的成员变量值)：
                        sendLogEmailBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                if (isChecked) {
                                    PerfService.sendlogemail_cb_value = 1;
                                } else {
                                    PerfService.sendlogemail_cb_value = 0;
                                }
                            }
                        });

                        //设置 "执行命令"CheckBox的 监听方法(PerfService中定义的成员变量值)：
                        userDefinedCmdBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                if (isChecked) {
                                    //cmdEdit：输入和显示命令的输入框。勾选CheckBox后，设置该输入框可见：
                                    PerfService.monkeycmduserdefinedvalue = 1;
                                    // The command edit box is shown only while the custom-command
                                    // box is checked, but its text is saved and sent by the OK
                                    // button either way.
                                    cmdEdit.setVisibility(View.VISIBLE);
                                } else {
                                    PerfService.monkeycmduserdefinedvalue = 0;
                                    cmdEdit.setVisibility(View.GONE);
                                }
                            }
                        });

                        //触摸对话框布局时隐藏软键盘：
                        final RelativeLayout layout = (RelativeLayout) window.findViewById(R.id.monkeydlg_layout);
                        // Touching the dialog background hides the keyboard. The touch is consumed
                        // only when hideSoftInputFromWindow reports that it hid one.
                        layout.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View arg0, MotionEvent arg1) {
                                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                                return imm.hideSoftInputFromWindow(layout.getWindowToken(), 0);// 强制隐藏键盘
                            }
                        });

                        //设置 输入event之间延迟时间seekBar的监听方法：
                        monkeyintervaltime_sb.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
                            // throttleMillis changes only when the drag ends, while the text and
                            // command follow every progress step. A release at 0 stores 1, so the
                            // divisor never becomes zero through the seek bar.
                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                                throttleMillis = monkeyintervaltime_sb.getProgress();
                                if (throttleMillis <= 0) {
                                    throttleMillis = monkeyintervaltime_sb.getProgress() + 1;
                                }
                            }
                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                // Progress 0 is shown and used as 1 ms, matching the clamp in
                                // onStopTrackingTouch.
                                if (progress <= 0) {
                                    progress = 1;
                                }
                                //实时设置 事件间隔 text：
                                monkeyrunintervaltime_textview.setText("\u4e8b\u4ef6\u95f4\u9694\uff08" + progress + "\u6beb\u79d2\uff09");
                                //实时设置 运行的Monkey命令输入框 的内容：
                                String cmd = "monkey" + " -p " + packageName + PerfService.defaultMonkeycmd + "--throttle "
                                        + progress + " " + (int) (runMinutes * 60 * 1000 / Integer.valueOf(progress));
                                // With progress 500 and 20 minutes, 1,200,000 / 500 = 2400 events;
                                // any custom text in the edit box is replaced by this generated
                                // command.
                                cmdEdit.setText(cmd);
                            }
                        });

                        // 设置 Monkey 按钮（增加 运行时长）的click监听方法。
                        increaseButton.setOnClickListener(new OnClickListener() {
                            public void onClick(View v) {
                                // A single click stops at 1500; from 1500 the value stays 1500 and
                                // the labels and command are still refreshed.
                                if (runMinutes < 1500) {
                                    runMinutes = runMinutes + 1;
                                }
                                timeText.setText(String.valueOf(runMinutes));
                                runTimeText.setText("\u8fd0\u884c\u65f6\u957f\uff08" + runMinutes + "\u5206\u949f\uff09");
                                //实时设置cmdEdit
                                String cmd = "monkey" + " -p " + packageName + PerfService.defaultMonkeycmd + "--throttle "
                                        + throttleMillis + " " + (int) (runMinutes * 60 * 1000 / throttleMillis);
                                // Rebuilt from the static values, so a custom command typed into
                                // the box is overwritten by any click on the run-time buttons.
                                cmdEdit.setText(cmd);
                            }
                        });

                        // 增加 运行时长按钮 的 OnTouch监听，用于判断时长按停的时候，关闭repeatTimer
                        increaseButton.setOnTouchListener(new OnTouchListener() {
                            // Lifting or cancelling the touch stops any repeat timer started by a
                            // long press, which ends auto-increment when the finger leaves.
                            public boolean onTouch(View v, MotionEvent event) {
                                switch (event.getAction()) {
                                    // 手指抬起事件
                                    case MotionEvent.ACTION_UP:
                                    case MotionEvent.ACTION_CANCEL:
                                        if (repeatTimer != null) {
                                            repeatTimer.cancel();
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                // Returning false lets the button still handle the event, so click
                                // and long-click detection keep working.
                                return false;
                            }
                        });

                        // 增加 运行时长按钮 的 OnLongClick监听
                        increaseButton.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View v) {
                                // The task runs on the Timer's own thread and only changes the
                                // static counter there; view updates are posted to the UI thread.
                                TimerTask repeatTask = new TimerTask() {
                                    public void run() {
                                        runMinutes = runMinutes + 1;
                                        if (runMinutes >= 1500) {
                                            runMinutes = 1500;
                                        }
                                        // Views may only be touched on the UI thread, so the label
                                        // update is posted through timeText.
                                        timeText.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                timeText.setText(String
                                                        .valueOf(runMinutes));
                                                runTimeText.setText("\u8fd0\u884c\u65f6\u957f\uff08"
                                                        + runMinutes + "\u5206\u949f\uff09");
                                            }
                                        });
                                    }
                                };
                                // Cancelling first keeps at most one repeating timer alive.
                                if (repeatTimer != null) {
                                    repeatTimer.cancel();
                                }
                                repeatTimer = new java.util.Timer();
                                // The first step comes after 50 ms and then one every 100 ms,
                                // about ten minutes per second held; going from 20 to 1500 takes
                                // 148 steps, about 15 seconds.
                                repeatTimer.schedule(repeatTask, 50, 100);
                                // The long click is not consumed, so when the finger lifts the
                                // click listener also runs, adding one more minute and rebuilding
                                // the command.
                                return false;
                            }
                        });

                        // 设置 Monkey 按钮(减小 运行时长）的click监听方法。
                        reduceButton.setOnClickListener(new OnClickListener() {
                            public void onClick(View v) {
                                // Going below 1 wraps to 5: from 1, subtracting gives 0, which
                                // becomes 5.
                                runMinutes = runMinutes - 1;
                                if (runMinutes <= 0) {
                                    runMinutes = 5;
                                }
                                timeText.setText(String.valueOf(runMinutes));
                                runTimeText.setText("\u8fd0\u884c\u65f6\u957f\uff08" + runMinutes + "\u5206\u949f\uff09");
                                String cmd = "monkey" + " -p " + packageName + PerfService.defaultMonkeycmd + "--throttle "
                                        + throttleMillis + " " + (int) (runMinutes * 60 * 1000 / throttleMillis);
                                cmdEdit.setText(cmd);
                            }
                        });


                        //设置减小按钮的OnTouch监听
                        reduceButton.setOnTouchListener(new OnTouchListener() {
                            public boolean onTouch(View v, MotionEvent event) {
                                switch (event.getAction()) {
                                    // 手指抬起事件
                                    case MotionEvent.ACTION_UP:
                                    case MotionEvent.ACTION_CANCEL:
                                        if (repeatTimer != null) {
                                            repeatTimer.cancel();
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                return false;
                            }
                        });

                        //设置减小按钮的OnLongClick监听
                        reduceButton.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View v) {
                                TimerTask repeatTask = new TimerTask() {
                                    public void run() {
                                        // Same wrap as the single click: each tick lowers by one,
                                        // and reaching 0 resets to 5, so holding the button cycles
                                        // 5, 4, 3, 2, 1, 5.
                                        runMinutes = runMinutes - 1;
                                        if (runMinutes <= 0) {
                                            runMinutes = 5;
                                        }
                                        timeText.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                timeText.setText(String
                                                        .valueOf(runMinutes));
                                                runTimeText.setText("\u8fd0\u884c\u65f6\u957f\uff08"
                                                        + runMinutes + "\u5206\u949f\uff09");
                                            }
                                        });
                                    }
                                };
                                if (repeatTimer != null) {
                                    repeatTimer.cancel();
                                }
                                repeatTimer = new java.util.Timer();
                                repeatTimer.schedule(repeatTask, 50, 100);
                                return false;
                            }
                        });

                        // 设置 Monkey 按钮（不开始测试）设置click监听方法
                        noButton.setOnClickListener(new OnClickListener() {
                            public void onClick(View v) {
                                // Cancelling only closes the dialog; changes already made to the
                                // static run time, interval and PerfService flags stay.
                                alertDialog.cancel();
                            }
                        });

                        //设置 OK按钮 监听事件onClick方法：
                        sureButton.setOnClickListener(new View.OnClickListener() {
                            //OK按钮被点击后，执行的方法
                            @Override
                            public void onClick(View v) {
                                // The address must be non-empty and pass EmailSender.emailFormat;
                                // otherwise a toast is shown and nothing is saved or started.
                                final String newEmail = emailText.getText().toString().trim();
                                if (newEmail == null || "".equals(newEmail) || !EmailSender.emailFormat(newEmail)) {
                                    AppLogger.getLogger().e("email\u4e3a\u7a7a\u6216\u683c\u5f0f\u4e0d\u6b63\u786e,\u4e0d\u80fd\u8fd0\u884cmonkey");
                                    FloatingPanel.showToast("email\u4e3a\u7a7a\u6216\u683c\u5f0f\u4e0d\u6b63\u786e\uff0c\u8bf7\u5148\u586b\u5199\u6b63\u786e\u7684\u90ae\u7bb1\uff01");
                                } else {
                                    //emailText的值与sp中取的值不一样则修改服务端
                                    if (!newEmail.equals(userEmail)) {
                                        //新monkey对话框emailText中存入sp.
                                        SharedPreferences.Editor editor = prefs.edit();
                                        // The new email is committed locally first, and the server
                                        // copy is then updated on a background thread; a failed
                                        // upload is only logged.
                                        editor.putString("email", newEmail);
                                        editor.commit();
                                        //修改服务端userEmail
                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // This runs off the UI thread because
                                                // CloudConfigManager sends the update to the server.
                                                CloudConfigManager deliever = new CloudConfigManager(
                                                        context, LoginApplication.username);
                                                boolean isUpdate = deliever.updateConfigBytype("email", newEmail);
                                                if (isUpdate == false) {
                                                    AppLogger.getLogger().e("\u8fd0\u884cmonkey\u524d\uff0c\u90ae\u7bb1\u5730\u5740\u88ab\u4fee\u6539\u8fc7\uff0c\u4e0a\u4f20\u670d\u52a1\u7aef\u5931\u8d25");
                                                }
                                            }
                                        }).start();
                                    }

                                    // 手动入参：是否勾选“错误发送日志”CheckBox：
                                    if (sendLogEmailBox.isChecked()) {
                                        // The four flags are copied from the checkboxes regardless
                                        // of what the listeners already set, so PerfService ends
                                        // up matching the visible boxes.
                                        PerfService.sendlogemail_cb_value = 1;
                                    } else {
                                        PerfService.sendlogemail_cb_value = 0;
                                    }

                                    if (restartAppAfterCrashBox.isChecked()) {
                                        PerfService.restartappaftercrashvalue = 1;
                                    } else {
                                        PerfService.restartappaftercrashvalue = 0;
                                    }

                                    if (networkAutoReconnectBox.isChecked()) {
                                        PerfService.networkautoreconnectvalue = 1;
                                    } else {
                                        PerfService.networkautoreconnectvalue = 0;
                                    }

                                    if (userDefinedCmdBox.isChecked()) {
                                        PerfService.monkeycmduserdefinedvalue = 1;
                                    } else {
                                        PerfService.monkeycmduserdefinedvalue = 0;
                                    }

                                    //给PerfService中的 配置Monkey命令字符串 赋值:
                                    String cmdText = cmdEdit.getText().toString().trim();
                                    // The trimmed command text is handed to PerfService whether or
                                    // not the custom-command box is checked.
                                    PerfService.monkeycmduserdefinedtxt = cmdText;

                                    //新monkey对话框数据存入sp：
                                    SharedPreferences.Editor editor = prefs.edit();
                                    // Settings are saved under separate keys; the "monkey" entry
                                    // read when the dialog opens is only uploaded here, not
                                    // stored.
                                    editor.putInt("restartappaftercrash", PerfService.restartappaftercrashvalue);
                                    editor.putInt("networkautoreconnect", PerfService.networkautoreconnectvalue);
                                    editor.putInt("sendlogemail_cb", PerfService.sendlogemail_cb_value);
                                    editor.putInt("monkeycmduserdefined", PerfService.monkeycmduserdefinedvalue);
                                    //配置Monkey命令字符串 存入sp：
                                    editor.putString("monkeycmduserdefinededit", cmdText);
                                    //sp中存 timeText（xx）与 throttleMillis
                                    editor.putLong("monkeytime", runMinutes);
                                    // runMinutes and throttleMillis are static, so these saved
                                    // values are also what the next empty-preferences opening will
                                    // show.
                                    editor.putLong("monkeyintervaltime", throttleMillis);
                                    editor.commit();


                                    // 若monkey设置与服务端取下的不同，则上传自定义Monkey相关的命令到服务端。
                                    if (monkeySettingChanged()) {
                                        // Uploads happen only when some value differs from the
                                        // parsed baseline; with no earlier parse the baseline is
                                        // null and every comparison counts as changed.
                                        HashMap<String, String> params = new HashMap<String, String>();
                                        //将map转为JSONObject上传服务端
                                        params.put("executetime", String.valueOf(runMinutes));
                                        // The key spelling "throotle" must match the one read back
                                        // by JsonUtil when the dialog opens.
                                        params.put("throotle", String.valueOf(throttleMillis));
                                        params.put("restartappaftercrashcb", String.valueOf(PerfService.restartappaftercrashvalue));
                                        params.put("networkautoreconnectcb", String.valueOf(PerfService.networkautoreconnectvalue));
                                        params.put("sendlogemailcb", String.valueOf(PerfService.sendlogemail_cb_value));
                                        params.put("monkeycmduserdefinedcb", String.valueOf(PerfService.monkeycmduserdefinedvalue));
                                        params.put("monkeycmduserdefinedtxt", cmdText);

                                        // The map of strings becomes a fastjson object, so every
                                        // value travels as a string, for example
                                        // "executetime":"20".
                                        final JSONObject obj = (JSONObject) JSONObject.toJSON(params);
                                        AppLogger.getLogger().i("moneky\u8bbe\u7f6e\u6570\u636e\u6709\u53d8\u52a8\uff0c\u53d8\u52a8\u540e\u7684JSON\u503c\u4e3a:" + obj.toJSONString().toString());
                                        // The final obj is captured so the background thread sends
                                        // exactly the values built above.
                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                CloudConfigManager deliever = new CloudConfigManager(context, LoginApplication.username);
                                                boolean isUpdate = deliever.updateConfigBytype("monkey", obj.toJSONString().toString());
                                                if (isUpdate == false) {
                                                    AppLogger.getLogger().e("monkey\u6570\u636e\u6709\u53d8\u66f4\uff0c\u4e0a\u4f20\u66f4\u65b0monkey\u6570\u636e\u5230\u670d\u52a1\u7aef\u5931\u8d25");
                                                }
                                            }
                                        }).start();
                                    }


                                    //发起Monkey命令：
                                    PerfService.monkeyexcute = true;
                                    // monkeyexcute is set before the panel is removed, and both
                                    // happen even when packageName turns out to be empty below.
                                    FloatingPanel.removeView();
                                    // 延迟500ms
                                    try {
                                        // This sleep blocks the thread running the click handler
                                        // for 500 ms before the start broadcast is sent.
                                        Thread.sleep(500);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    // With no package name a toast is shown and the dialog stays
                                    // open, but monkeyexcute has already been set.
                                    if (packageName != null && !"".equals(packageName)) {
                                        //sendbroadcast，使monkey开始执行.
                                        Intent monkeyIntent = new Intent();
                                        monkeyIntent.setAction("com.alibaba.easytest.monkey.start");
                                        // Starting Monkey is left to whatever receiver listens for
                                        // this action; this class only sends it.
                                        context.sendBroadcast(monkeyIntent);

                                        // The dialog closes only after a successful broadcast.
                                        alertDialog.cancel();
                                    } else {
                                        AppLogger.getLogger().e("packageName\u4e3a\u7a7a\u6216null,\u4e0d\u80fd\u8fd0\u884cmonkey");
                                        FloatingPanel.showToast("\u76d1\u63a7\u7684\u7a0b\u5e8f\u5df2\u7ecfcrash\uff0c\u4e0d\u518d\u6267\u884cmonkey");
                                    }
                                }
                            }
                        });
                    }
                } else {
                    AppLogger.getLogger().e("\u624b\u673a\u672aroot,\u4e0d\u80fd\u6267\u884cmonkey");
                    FloatingPanel.showToast("\u624b\u673a\u672aroot\uff0c\u8bf7\u5148root\u624b\u673a\u624d\u80fd\u6267\u884cmonkey");
                    // A non-activity context such as a service needs FLAG_ACTIVITY_NEW_TASK to
                    // start an activity.
                    Intent intent = new Intent(context, RootnotifyActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                    FloatingPanel.inifloatingview();
                }
                // Re-enables the Monkey button one second after the click on every path, which
                // gives the one-second debounce started at the top.
                monkeyButton.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        monkeyButton.setClickable(true);
                    }
                }, 1000);
            }
        });
    }



    //判断输入的用户数据（比如时长，间隔时间等等）有没有变：
    public boolean monkeySettingChanged() {
        // Compares the dialog's current state with the strings parsed from the last stored JSON.
        // Any difference, including a null baseline, returns true. It reads cmdEdit and the
        // checkboxes, so it may only be called after floatViewOperate has bound them in a dialog.
        boolean hasChanged = false;
        // Numbers are compared as text: runMinutes 20 equals executetime "20", but a stored "020"
        // would count as changed.
        if (!(String.valueOf(runMinutes).equals(executeTimeText))) {
            hasChanged = true;
        }
        if (!(String.valueOf(throttleMillis).equals(throttleText))) {
            hasChanged = true;
        }
        // The trimmed edit text is compared even when the custom box is unchecked, so a generated
        // command that differs from the stored custom text counts as a change.
        if (!(cmdEdit.getText().toString().trim().equals(userDefinedCmdText))) {
            hasChanged = true;
        }

        // Local variables shadow the fields here, so the fields must be reached through this. to
        // read the parsed baseline.
        String userDefinedCmdCb = userDefinedCmdBox.isChecked() ? "1" : "0";
        if (!userDefinedCmdCb.equals(this.userDefinedCmdCb)) {
            hasChanged = true;
        }

        String restartAppAfterCrashCb = restartAppAfterCrashBox.isChecked() ? "1" : "0";
        if (!restartAppAfterCrashCb.equals(this.restartAppAfterCrashCb)) {
            hasChanged = true;
        }
        String networkAutoReconnectCb = networkAutoReconnectBox.isChecked() ? "1" : "0";
        if (!networkAutoReconnectCb.equals(this.networkAutoReconnectCb)) {
            hasChanged = true;
        }

        String sendLogEmailCb = sendLogEmailBox.isChecked() ? "1" : "0";
        if (!sendLogEmailCb.equals(this.sendLogEmailCb)) {
            hasChanged = true;
        }
        return hasChanged;
    }

    @Override
    public void getParams(HashMap map) {
        // Both values are read by key and cast to String. A missing "packageName" leaves it null,
        // and the OK button then refuses to send the start broadcast.
        packageName = (String) map.get("packageName");
        userName = (String) map.get("username");
    }
}
