/*
 * Lets the user edit the device hosts file and write it back through root shell commands. onCreate
 * reads /system/etc/hosts into the EditText and starts in edit mode. Save, rollback and initialise
 * each run on a new thread: they build a remount/echo/chmod command list and post a Message to
 * HostsMessageHandler, which toasts the outcome and switches the buttons between edit and view
 * states. lasttime_hosts holds the text that rollback writes back. The activity also registers
 * FinishActivityBroadcast for "createFloatingWindow" and unregisters it in onDestroy.
 */
package com.alibaba.easytest.perfcontrol;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.easytest.R;
import com.alibaba.easytest.Util.FileHelper;
import com.alibaba.easytest.http.RootCommands;
import com.alibaba.easytest.http.ShellExecutor;
import com.taobao.statistic.CT;
import com.taobao.statistic.TBS;

import java.util.ArrayList;
import java.util.List;

public class ModifyHostsActivity extends TBSActivity {
	/**
	 * Rollback target: the hosts text read at start, or the editor text captured when modify or
	 * initialise is pressed.
	 */
	String lasttime_hosts="";
	String append_hosts = "";// 需要追加的内容

	FileHelper fileserver = new FileHelper();
	private FinishActivityBroadcast broadcastReceiver = new FinishActivityBroadcast(
			this);

	/**
	 * Built during construction on the UI thread, so handleMessage runs there and may touch the
	 * views.
	 */
	private HostsMessageHandler handler = new HostsMessageHandler();

	EditText edit_hosts = null;
	Button btn_modify = null;
	Button btn_save = null;
	Button btn_rollback = null;
	Button btn_initial = null;
	private Context modifyhostscontext;

	@SuppressLint("ResourceAsColor") @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_modifyhosts);
		this.setNeedTBS(true);
		createPage("修改hosts页面");

		modifyhostscontext = getApplicationContext();
		edit_hosts = (EditText) findViewById(R.id.edit_hosts);
		btn_modify = (Button) findViewById(R.id.btn_modify_hosts);
		btn_save = (Button) findViewById(R.id.btn_save_hosts);
		btn_rollback = (Button) findViewById(R.id.btn_rollback_hosts);
		btn_initial = (Button) findViewById(R.id.btn_initial_hosts);
		TextView back = (TextView) findViewById(R.id.title_back);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		Button others = (Button) findViewById(R.id.title_button);
		others.setVisibility(View.INVISIBLE);
		TextView textMenu = (TextView) findViewById(R.id.title_text);
		textMenu.setText(R.string.title_activity_modifyhosts);

		/**
		 * 首先，从/system/etc/hosts读取当前手机中的hosts文件，并将当前的hosts文件内容显示在EditText上
		 */
		lasttime_hosts = fileserver.read("/system/etc/hosts");
		edit_hosts.setText(lasttime_hosts);
		edit_hosts.setSelection(edit_hosts.length()); // 将光标移至文字末尾
		/**
		 * 隐藏修改按钮，显示保存按钮，禁用回滚按钮
		 */
		btn_modify.setVisibility(View.INVISIBLE);
		btn_save.setVisibility(View.VISIBLE);
		// Rollback stays disabled until a save succeeds (the handler's arg1 100 case turns it on).
		btn_rollback.setEnabled(false);

		// 点击空白处时隐藏软键盘
		LinearLayout b=(LinearLayout) findViewById(R.id.activity_modifyhosts);
		b.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent e) {
				InputMethodManager imm = (InputMethodManager)
						modifyhostscontext.getSystemService(Context.INPUT_METHOD_SERVICE);
				// The return value says whether the keyboard was hidden, and it also decides
				// whether this touch counts as consumed.
				return imm.hideSoftInputFromWindow(b.getWindowToken(), 0);
			}

		});
		// 修改Button的Listener
		btn_modify.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View btn_modify_view) {
				// Captures the shown text, normally the last saved content, as the rollback target
				// before editing resumes.
				String temp_modify = edit_hosts.getText().toString();
				if(!temp_modify.equals(lasttime_hosts)) 
					lasttime_hosts = temp_modify;
				edit_hosts.setEnabled(true);
				edit_hosts.setSelection(edit_hosts.length());
				btn_modify.setVisibility(View.INVISIBLE);
				btn_save.setVisibility(View.VISIBLE);
				btn_rollback.setEnabled(false);
				btn_rollback.setBackgroundColor(getResources().getColor(R.color.gray));
			}

		});
		// 保存Button的Listener
		btn_save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View btn_modify_view) {
				// 保存按钮点击导航信息打点
				TBS.Adv.ctrlClicked("修改hosts页面", CT.Button, "保存hosts");
				// The shell work runs off the UI thread, and its result comes back through
				// handler.
				new Thread(save_run).start();
			}
		});
		// 回滚Button的Listener
		btn_rollback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View btn_modify_view) {
				// 回滚按钮点击导航信息打点
				TBS.Adv.ctrlClicked("修改hosts页面", CT.Button, "回滚hosts");
				new Thread(rollback_run).start();
			}
		});
		// 初始化Button的Listener
		btn_initial.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View btn_modify_view) {
				// Keeps the current editor text first, so a rollback after initialising restores
				// it.
				lasttime_hosts = edit_hosts.getText().toString();
				new Thread(initial_run).start();
			}
		});
		registerReceiver(broadcastReceiver, new IntentFilter(
				"createFloatingWindow"));

	}

	private void showToast(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
	}

	// 用单引号包裹，避免内容被shell解释
	private static String shellQuote(String s) {
		// Closes the quote, emits an escaped quote and reopens it, so a'b becomes 'a'\''b'. A null
		// becomes the text null through String.valueOf.
		return "'" + String.valueOf(s).replace("'", "'\\''") + "'";
	}

	/**
	 * 处理hosts保存、回滚、初始化的执行结果
	 */
	class HostsMessageHandler extends Handler {
		@SuppressLint("ResourceAsColor") @Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// what 500 means there is no root. Otherwise what carries the shell result, with 0
			// treated as success, and arg1 names the operation: 100 save, 200 rollback, 300
			// initialise.
			if(msg.what==500){
				showToast("您的手机没有root权限，请先root！");
			}
			else if (msg.what == 0 && msg.arg1 == 100) {
				showToast("hosts保存成功！");
				
				edit_hosts.setEnabled(false);

				btn_modify.setVisibility(View.VISIBLE);
				btn_save.setVisibility(View.INVISIBLE);
				btn_rollback.setEnabled(true);
				Drawable d = getResources().getDrawable(R.color.green);
				btn_rollback.setBackgroundDrawable(d);
				btn_initial.setEnabled(true);
				Drawable d1 = getResources().getDrawable(R.color.green);
				btn_initial.setBackgroundDrawable(d1);
			} else if (msg.what == 0 && msg.arg1 == 200) {
				showToast("hosts回滚成功！");
				edit_hosts.setEnabled(false);
				// Shows the restored text, replacing any edits made after the last capture.
				edit_hosts.setText(lasttime_hosts);

				btn_modify.setVisibility(View.VISIBLE);
				btn_save.setVisibility(View.INVISIBLE);
				btn_rollback.setEnabled(false);
				Drawable d = getResources().getDrawable(R.color.gray);
				btn_rollback.setBackgroundDrawable(d);
			} else if (msg.what == 0 && msg.arg1 == 300) {
				showToast("hosts初始化成功！");
				// Only the editor and the modify/save buttons change here; lasttime_hosts keeps
				// the pre-initialise text for a later rollback.
				edit_hosts.setText(R.string.initial_hosts_content);
				edit_hosts.setEnabled(false);

				btn_modify.setVisibility(View.VISIBLE);
				btn_save.setVisibility(View.INVISIBLE);
			} else if (msg.what != 0 && msg.arg1 == 100) {
				showToast("hosts添加失败，请重试!");
			} else if (msg.what != 0 && msg.arg1 == 200) {
				showToast("hosts恢复失败，请重试！");
			} else if (msg.what != 0 && msg.arg1 == 300) {
				showToast("hosts初始化失败，请重试！");
			}
		}
	}

	// 保存hosts的线程
	Runnable save_run = new Runnable() {
		@Override
		public void run() {
			// The whole editor text replaces the file, and echo adds a trailing newline.
			append_hosts = edit_hosts.getText().toString();
			Message save_message = new Message();
			if (RootCommands.isRoot()) {
				// Order matters: /system is remounted writable before echo writes the file, and
				// chmod then sets mode 644.
				List<String> list = new ArrayList<String>();
				// 不能直接修改原来的文件内容，因为默认是只读方式，需要修改读写状态
				list.add("mount -o rw,remount /system");
				// 借助echo来操作文件
				list.add("echo " + shellQuote(append_hosts) + " > /etc/hosts");
				// 设置为仅所有者可写，其他用户只读
				list.add("chmod 644 /etc/hosts");
				// execCommand's result code becomes what, which the handler treats as success only
				// when it is 0.
				save_message.what = ShellExecutor.execCommand(list, true).result;
				save_message.arg1 = 100;
				handler.sendMessage(save_message);
			} else {
				// arg1 stays 0 here, so the handler matches only its what == 500 branch.
				save_message.what = 500;
				handler.sendMessage(save_message);
			}
		}
	};

	// 回滚hosts的线程
	Runnable rollback_run = new Runnable() {
		@Override
		public void run() {
			// 回滚的内容来自lasttime_hosts
			Message rollback_message = new Message();
			if (RootCommands.isRoot()) {
				List<String> list = new ArrayList<String>();

				list.add("mount -o rw,remount /system");
				// Writes lasttime_hosts rather than the editor text, so the file returns to the
				// last captured content.
				list.add("echo " + shellQuote(lasttime_hosts) + " > /etc/hosts");
				// Save, rollback and initial all set 644.
				list.add("chmod 644 /etc/hosts");
				rollback_message.what = ShellExecutor.execCommand(list, true).result;
				rollback_message.arg1 = 200;
				handler.sendMessage(rollback_message);
			} else {
				rollback_message.what = 500;
				handler.sendMessage(rollback_message);
			}
		}
	};

	Runnable initial_run = new Runnable() {
		@Override
		public void run() {
			Message initial_message = new Message();
			if(RootCommands.isRoot()){
				List<String> list = new ArrayList<String>();
				list.add("mount -o rw,remount /system");
				// Leaves the file with a single commented-out localhost line, so it has no active
				// mappings.
				list.add("echo \"# 127.0.0.1 localhost\" > /etc/hosts");
				list.add("chmod 644 /etc/hosts");
				initial_message.what = ShellExecutor.execCommand(list, true).result;
				initial_message.arg1 = 300;
				handler.sendMessage(initial_message);
			}
			else{
				initial_message.what = 500;
				handler.sendMessage(initial_message);
			}
		}
	};

	@Override
	protected void onDestroy() {
		// Pairs with the registerReceiver call in onCreate before the activity is torn down.
		if (broadcastReceiver != null) {
			unregisterReceiver(broadcastReceiver);
		}
		super.onDestroy();
	}
}
