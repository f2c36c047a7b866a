/*
 * Handles the panel's screenshot button. A tap reads the username and email from preferences; on a
 * rooted device with an SD card it hides the panel and runs screenshotTask on a new thread,
 * otherwise it opens RootnotifyActivity and resets the panel. The task runs root screencap into a
 * timestamped PNG under /data/local/tmp and tries once more if the file is empty. On success it
 * sends 2001 to the handler, converts and media-scans the file, sends it by chat and email when
 * those settings are non-empty, and broadcasts a screenshot action; on failure it sends 2002.
 */
package com.alibaba.easytest.service;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;

import com.alibaba.easytest.R;
import com.alibaba.easytest.Util.AppLogger;
import com.alibaba.easytest.Util.BitmapUtil;
import com.alibaba.easytest.Util.ChatPicSender;
import com.alibaba.easytest.Util.EmailSender;
import com.alibaba.easytest.Util.StorageUtil;
import com.alibaba.easytest.perfcontrol.RootnotifyActivity;
import com.alibaba.easytest.http.RootCommands;
import com.taobao.statistic.TBS;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

/**
 * 处理截图功能的类
 */
public class ScreenshotFloatView implements ServiceFloatViewInterface {
	/**
	 * Each run of the task overwrites this with a fresh path before reading it, so the default is
	 * not used for capture.
	 */
	private String screenshotPath = "/sdcard";
	/**
	 * Set from preferences on each click before the task thread starts, so the task sees the
	 * values from the latest tap.
	 */
	private String username;
	private String email;
	private FloatingPanel floatView;
	private SharedPreferences prefs;
	private Context context;
	private Handler handler;
	private Runnable screenshotTask = new Runnable() {
		public void run() {
			try {
				// The one-second pause comes after the panel is removed, so the panel is less
				// likely to appear in the capture.
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// The directory is made world-writable through root so that both the app and the root
			// screencap process can write into it; the sticky bit keeps other apps from replacing
			// files they don't own, such as the tcpdump binary.
			File tempdir = new File("/data/local/tmp/");
			if (!tempdir.exists()) {
				tempdir.mkdirs();
				RootCommands.runRootCommandInThread("chmod 1777 " + "/data/local/tmp/");
			}
			// A millisecond timestamp gives each tap its own file name.
			screenshotPath = "/data/local/tmp/" + System.currentTimeMillis() + ".png";

			File screenshotfile = new File(screenshotPath);
			if (!screenshotfile.exists()) {
				RootCommands.runRootCommand("chmod 1777 " + "/data/local/tmp/");
				try {
					screenshotfile.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// Opens the new file's permissions so that both the root screencap process and the app
			// can write and read it.
			RootCommands.runRootCommandInThread("chmod 777 " + screenshotPath);

			String commandline = "/system/bin/screencap -p  " + screenshotPath;
			boolean rootflag = RootCommands.runRootCommand(commandline);

			screenshotfile = new File(screenshotPath);
			Message msg = new Message();
			if (screenshotfile.exists()) {
				// 截图文件为空时再试一次
				if (screenshotfile.length() == 0) {
					rootflag = RootCommands.runRootCommand(commandline);
				}
				// Success needs both a true result from the root command and a non-empty file; an
				// existing but empty file still counts as failure.
				if (rootflag && screenshotfile.length() > 0) {
					// Success is reported before the slower conversion, scanning and sending
					// steps, so the handler learns of it early.
					msg.what = 2001;
					handler.sendMessage(msg);

					BitmapUtil.convertToBitmap(screenshotPath);
					// 将文件加入到相册中
					scanFileToGallery(screenshotPath);
					// 将文件发送到聊天窗口
					if (username != null && !"".equals(username)) {
						ChatPicSender.sendPicMsgtoUser(username, screenshotPath);
					}
					// 将截屏文件作为邮件发送
					if (email != null && !"".equals(email)) {
						String emailBody = "<br> Hi " + username + "，<br>您有一张手机截图，请注意查收附件.";
						try {
							String title = "【通知】您有一张手机截图，请注意查收附件";
							EmailSender.postfileEmail(screenshotPath, title, email, emailBody);
						} catch (ClientProtocolException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					Intent intent = new Intent();
					intent.setAction("com.alibaba.easytest.sreenshot");
					// The broadcast goes out only after the chat and email sends return, because
					// they run on this same thread.
					context.sendBroadcast(intent);

				} else {
					msg.what = 2002;
					handler.sendMessage(msg);
				}
			} else {
				msg.what = 2002;
				handler.sendMessage(msg);
			}
		}
	};

	public ScreenshotFloatView(Context context, FloatingPanel floatView, SharedPreferences prefs, Handler handler) {
		this.context = context;
		this.floatView = floatView;
		this.prefs = prefs;
		this.handler = handler;
	}

	private void scanFileToGallery(String filePath) {
		MediaScannerConnection.scanFile(context, new String[] { filePath }, null, new MediaScannerConnection.OnScanCompletedListener() {
			public void onScanCompleted(String path, Uri uri) {
				AppLogger.getLogger().i("TAG", "Finished scanning " + path);
			}
		});
	}

	@Override
	public void floatViewOperate(final FloatingPanel floatView, final Context context) {
		// 截屏操作
		Button captureView = (Button) floatView.getFloatingView().findViewById(R.id.screenshot);
		captureView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// Empty-string defaults make the task skip the chat and email steps when nothing
				// is configured.
				username = prefs.getString("username", "");
				email = prefs.getString("email", "");
				TBS.Ext.commitEvent("screenshot_panel", null);
				// 首先判断机器是否root和存在SD卡
				if (RootCommands.isRoot() && StorageUtil.ExistSDCard()) {
					// Only this branch removes the panel and starts capturing; the other branch
					// resets the panel instead.
					floatView.removeView();
					new Thread(screenshotTask).start();
				} else {
					Intent intent = new Intent(context, RootnotifyActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(intent);
					floatView.inifloatingview();
				}
			}
		});
	}

	@Override
	public void getParams(HashMap param) {
	}
}
