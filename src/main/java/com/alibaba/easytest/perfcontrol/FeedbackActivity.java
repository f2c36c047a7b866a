/*
 * Feedback screen that shows the account, device, tested app and tool version, read from the
 * SharedPreferences named after LoginApplication.username. The user can attach a jpg or png picked
 * through a content chooser. On submit it writes logcat lines that contain this process's pid to a
 * file, builds an HTML table of all fields, and mails it on a background thread, then finishes.
 * onActivityResult sets picPath, which the submit handler reads to choose between sending two
 * attachments or the log alone. onCreate registers a receiver that finishes the screen on the
 * createFloatingWindow broadcast, and onDestroy unregisters it.
 */
package com.alibaba.easytest.perfcontrol;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ali.user.aliuserlogindemo.LoginApplication;
import com.alibaba.easytest.R;
import com.alibaba.easytest.Util.ProcessUtil2;
import com.alibaba.easytest.Util.BitmapUtil;
import com.alibaba.easytest.Util.EmailSender;
import com.alibaba.easytest.Util.JsonUtil;
import com.alibaba.easytest.Util.AppLogger;
import com.alibaba.easytest.http.RootCommands;
import com.taobao.statistic.CT;
import com.taobao.statistic.TBS;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

/**	反馈上传界面
 *	具体流程：获取PID->获取日志->新线程发邮件(可带图片)->销毁Activity->吐司提示。
 */

public class FeedbackActivity extends TBSActivity {

	private Context context;
	public ProgressDialog m_pDialog;
	public int DIALOG_DOWNLOAD_PROGRESS = 0;
	private SharedPreferences sp;
	private String packageName = "";
	private String applicationName = null;
	/**
	 * Empty until an accepted image is chosen. alert() can set it to null, and the submit check
	 * treats null the same as empty, sending only the log.
	 */
	private String picPath = "";
	/**
	 * Rewritten on every submit and attached to every mail, with or without a picture.
	 */
	private String logPath = Environment.getExternalStorageDirectory() + "/easylog.txt";
	private String account = "";
	private String email = "";
	private String cellphone_model="";
	private String android_system="";
	private String easytest_version="";
	/**
	 * Display text that onCreate replaces when RootCommands.isRoot() is true. It is shown next to
	 * the system version and added to the mail body.
	 */
	private String isRoot="未Root";
	TextView text_account = null;
	TextView text_email = null;
	TextView text_cellphone_model = null;
	TextView text_applicationName = null;
	TextView text_android_system = null;
	TextView text_easytest_version = null;
	String title = "";
	String description_temp = "";
	String email_content = "";
	//收到广播时结束当前Activity
	private FinishActivityBroadcast broadcastReceiver = new FinishActivityBroadcast(FeedbackActivity.this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback);
		setNeedTBS(true);
		createPage("反馈页面");
		// Starts as the application context. The try block below replaces it with the tested app's
		// package context when that package exists, and the touch listener later reads whichever
		// value it holds.
		context = this.getApplicationContext();
		iniUsernameJob();
		TextView title_back = (TextView) findViewById(R.id.title_back);
		title_back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		final EditText titleEdit = (EditText) findViewById(R.id.edit_bugtitle);
		titleEdit.setFocusable(true);
		titleEdit.setFocusableInTouchMode(true);
		// Asks for the soft keyboard on the title field from a timer thread 300 ms after creation,
		// so the request is made after onCreate has returned.
		Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			public void run() {
				InputMethodManager inputManager = (InputMethodManager) titleEdit.getContext()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.showSoftInput(titleEdit, 0);
			}
		}, 300);

		final LinearLayout layout = (LinearLayout) findViewById(R.id.activity_feedback);
		layout.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				InputMethodManager inputManager = (InputMethodManager) context
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				// The result of hiding the keyboard is returned as whether the touch was consumed.
				return inputManager.hideSoftInputFromWindow(
						layout.getWindowToken(), 0);
			}

		});

		((Button) findViewById(R.id.title_button)).setVisibility(View.INVISIBLE);
		((TextView) findViewById(R.id.title_text)).setText(R.string.feed_back);
		// 获取当前应用程序PID和应用名和设备信息
		sp = getSharedPreferences(LoginApplication.username, MODE_PRIVATE);
		packageName = sp.getString("packageName", "");
		try {
			// With a missing or empty packageName this throws NameNotFoundException.
			// applicationName then stays null, and the mail table shows it as "null" through
			// htmlText.
			context = createPackageContext(packageName, Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
			applicationName = ProcessUtil2.getProgramNameByPackageName(context, packageName);
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}

		// 得到展现数据
		account = sp.getString("username", "");
		email = sp.getString("email", "");
		// Brand and model joined by a space, for example BRAND "Xiaomi" and MODEL "MI 6" give
		// "Xiaomi MI 6".
		cellphone_model=android.os.Build.BRAND+ ' ' +android.os.Build.MODEL;
		android_system=android.os.Build.VERSION.RELEASE;
		easytest_version=sp.getString("version","");

		// 得到内容
				text_account = (TextView) findViewById(R.id.text_mobileaccount1);
				text_account.setText(account);
				text_email = (TextView) findViewById(R.id.text_mobileaccount2);
				text_email.setText(email);
				text_cellphone_model = (TextView) findViewById(R.id.text_mobilecellphone_model);
				text_cellphone_model.setText(cellphone_model);
				text_applicationName = (TextView) findViewById(R.id.text_mobileapplicationName);
				text_applicationName.setText(applicationName);
				text_android_system = (TextView) findViewById(R.id.text_mobileandroid_system);
				if (RootCommands.isRoot()){
					isRoot="已root";
					
				}
				text_android_system.setText(android_system+"，"+isRoot);
				text_easytest_version = (TextView) findViewById(R.id.text_mobileeasytest_version);
				text_easytest_version.setText(easytest_version);

		ImageButton imgbtn_attachment = (ImageButton) findViewById(R.id.imgbtn_attachment);

		// 打开图片附件
		imgbtn_attachment.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// 用户上传图片
				Intent intent = new Intent();
				intent.setType("image/*"); // 开启Pictures画面Type设定为image
				intent.setAction(Intent.ACTION_GET_CONTENT); // 使用Intent.ACTION_GET_CONTENT这个Action
				// Request code 1 is passed, but onActivityResult only checks resultCode.
				startActivityForResult(intent, 1); // 取得相片后返回本画面
			}
		});


		Button submit = (Button) findViewById(R.id.submit);
		submit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				TBS.Adv.ctrlClicked("反馈页面", CT.Button, "提交反馈");
				EditText descriptionEdit = (EditText) findViewById(R.id.edit_description);
				// Trimmed, so a title made only of spaces counts as empty and blocks the send
				// below.
				title = titleEdit.getText().toString().trim();
				description_temp = descriptionEdit.getText().toString().trim();

				// 获取日志
			    int pid;    //--- PROCESS ID ---
			  
				try {
					// The pid filter below is a substring match. For pid 123, lines that contain
					// 1234 or a timestamp with 123 are kept as well.
					pid = android.os.Process.myPid();
					
					
					// waitFor blocks until the old file is removed before it is recreated, so the
					// append below never extends a dump from an earlier submit.
					Runtime.getRuntime().exec("rm -f " + logPath).waitFor();
					// Created before logcat runs, so the log attachment exists even when logcat can't run.
					new FileWriter(logPath).close();
					// -d dumps the current log buffer and exits, so readLine reaches end of
					// stream. -v time prefixes each line with a timestamp.
					Process process = Runtime.getRuntime().exec("logcat -d -v time");

					BufferedReader bufferedReader = new BufferedReader(
							new InputStreamReader(process.getInputStream()));
					String line;
					
					FileWriter fileOut = null;
					try {
						// Append mode adds to the empty file created just above.
						fileOut = new FileWriter(logPath,true);
						while ((line = bufferedReader.readLine()) != null) {
							// Only lines that contain the pid are kept. A failed line write is
							// logged and skipped so the remaining lines are still copied.
							if (!line.contains(String.valueOf(pid))) {
								continue;
							}
							try {
								fileOut.write(line+"\n");
							} catch (Exception e2) {
								AppLogger.getLogger().i("Feedback", "写文件异常:"+e2.getMessage());
							}
						}
					} finally {
						// Destroys the process first. The writer is still closed even if closing
						// the reader throws.
						process.destroy();
						try {
							bufferedReader.close();
						} finally {
							if (fileOut != null) {
								fileOut.close();
							}
						}
					}
					
					
				} catch (Exception e1) {
				// Any failure while collecting the log is only recorded. Submission continues with
				// whatever the log file holds, possibly nothing.
				AppLogger.getLogger().i("Feedback", "获取日志异常"+e1.getMessage());

				}
				// The body is built before validation. Every user-supplied value goes through
				// htmlText, so markup in the title or description is shown as text inside the
				// table cells.
				email_content = "<html><table border=1 style='width:800px'><tr>";
				email_content += "<td style='width:120px'>"+"问题标题"+"</td><td>";
				email_content += htmlText(title);
				email_content += "</td></tr><tr><td>"+"问题描述"+"</td><td>";
				email_content += htmlText(description_temp);
				email_content += "</td></tr><tr><td>"+"账号信息"+"</td><td>";
				email_content += htmlText(account);
				email_content += "，";
				email_content += htmlText(email);
				email_content += "</td></tr><tr><td>"+"机型品牌"+"</td><td>";
				email_content += htmlText(cellphone_model);
				email_content += "</td></tr><tr><td>"+"被测应用"+"</td><td>";
				email_content +=htmlText(applicationName);
				email_content += "；";
				email_content +=htmlText(packageName);
				email_content +="</td></tr><tr><td>"+"系统信息"+"</td><td>";
				email_content +=htmlText(android_system);
				email_content += "，";
				email_content +=isRoot;
				email_content +="</td></tr><tr><td>"+"易测版本"+"</td><td>";
				email_content +=htmlText(easytest_version);
				email_content +="</td></tr><tr><td>"+"本地sp数据"+"</td><td><p style='word-break: break-all'>";
				// Dumps every key and value stored in the per-user preferences, formatted by
				// JsonUtil, into the last row.
				email_content += htmlText(JsonUtil.format(sp.getAll().toString()));
				email_content +="</p></td></tr></table></html>";

				// On either failed check a toast is shown and the handler returns. Nothing is sent
				// and the screen stays open for correction.
				if (account == null || "".equals(account)) {
					showToast("用户名为空无法上传，请去主面板输入用户名");
					return;
				}
				if (title == null || "".equals(title)) {
					showToast("标题不能为空，请输入标题");
					return;
				}

				// A non-empty picPath means an accepted image exists and both files are attached.
				// Otherwise only the log is sent.
				if (picPath != null && !"".equals(picPath)) {
					// The send runs off the UI thread and reads the title and email_content
					// fields. Any exception is only printed, so the user still sees the success
					// toast.
					new Thread() {
						@Override
						public void run() {
							try {
								// 将图片和日志两个附件提交至邮箱
								EmailSender.postTwoAnnexEmail(picPath, logPath, "易测问题反馈：" + title,
										"feedback-list@mail.example", email_content);

							} catch (ClientProtocolException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}.start();

				} else {
					new Thread() {
						@Override
						public void run() {
							try {
								// 没有图片时只将日志附件提交至邮箱
								EmailSender.postfileEmail( logPath,"易测问题反馈：" + title,
										"feedback-list@mail.example", email_content);
								

							} catch (ClientProtocolException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}.start();
				}

				// Finishes without waiting for the send thread. The toast is still shown after
				// finish().
				finish();
				showToast("反馈已收录，谢谢！");

			}

		});
		//注册广播事件
		this.registerReceiver(broadcastReceiver, new IntentFilter("createFloatingWindow"));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) { // data是返回的数据
		// Any result other than RESULT_OK, such as a cancelled picker, leaves picPath and the
		// preview unchanged.
		if (resultCode == RESULT_OK) {
			Uri uri = imageReturnedIntent.getData(); // 获得用户选择的图片的URI
			ContentResolver resolver = getContentResolver();
			try {
				// 使用压缩后的图片
				BitmapFactory.Options options = new BitmapFactory.Options();
				// RGB_565 uses 2 bytes per pixel instead of the 4 of ARGB_8888, halving the
				// decoded bitmap's memory.
				options.inPreferredConfig = Bitmap.Config.RGB_565;
				InputStream in = resolver.openInputStream(uri);
				Bitmap originalBitmap;
				try {
					originalBitmap = BitmapFactory.decodeStream(in, null, options);
				} finally {
					if (in != null) {
						in.close();
					}
				}
				Bitmap bitmap = BitmapUtil.comp(originalBitmap);
				// 压缩后的图片 结束

				ImageView imageView = (ImageView) findViewById(R.id.bug_imageView);
				String[] proj = { MediaStore.Images.Media.DATA };

				// 查询图片的实际文件路径
				Cursor actualimagecursor = managedQuery(uri, proj, null, null, null);
				if (actualimagecursor != null) {
					int actual_image_column_index = actualimagecursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
					actualimagecursor.moveToFirst();
					String img_path = actualimagecursor.getString(actual_image_column_index);
					
					//仅允许jpg、png通过
					if(img_path.endsWith("jpg")||img_path.endsWith("png")){
					    picPath = img_path;
					    imageView.setImageBitmap(bitmap);
					    }else{
					    	alert();
					    }
					
				} else {
					alert();
				}
			} catch (FileNotFoundException e) {
				// Errors are logged only. picPath keeps its previous value, so an earlier accepted
				// image is still sent.
				AppLogger.getLogger().e("Exception", e.getMessage());
			} catch (Exception e) {
				Log.e("FeedbackActivity", e.getMessage());
			}
		}
		super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
	}

	// 提示选择的不是有效图片
	private void alert() {
		// Only the confirm button clears picPath. After an invalid pick the previously accepted
		// image stays selected until the user confirms.
		Dialog dialog = new AlertDialog.Builder(FeedbackActivity.this).setTitle("提示").setMessage("您选择的不是有效的图片")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						picPath = null;
					}
				}).create();
		dialog.show();
	}

	private void showToast(String content) {
		Toast.makeText(this, content, Toast.LENGTH_LONG).show();
	}

	private static String htmlText(String text) {
		// Null becomes the literal "null". Otherwise HTML special characters are escaped, for
		// example "a<b" becomes "a&lt;b".
		return text == null ? "null" : TextUtils.htmlEncode(text);
	}

	// 从user配置中读取用户名
	public void iniUsernameJob() {
		SharedPreferences userPreference = getSharedPreferences("user", MODE_PRIVATE);
		// Only fills account while it is null. account is initialised to "", and onCreate later
		// overwrites it from the per-user preferences.
		if (userPreference != null && account == null) {
			account = userPreference.getString("username", "");
		}

	}
	

	@Override
	protected void onDestroy() {
		if (broadcastReceiver != null) {
			// The receiver is created with the field, so it is non-null here and matches the
			// registration made in onCreate.
			unregisterReceiver(broadcastReceiver);
		}
		super.onDestroy();
	}

	// singleTop模式下再次启动时回调
	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}
}
