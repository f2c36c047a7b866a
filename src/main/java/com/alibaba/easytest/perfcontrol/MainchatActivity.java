/*
 * Lists running user processes and system processes in two tabs. When the user taps one, it
 * resolves the app's uid and pid, saves package, process and pid in per-user SharedPreferences,
 * and starts PerfService with those values as extras. Slow work runs on HandlerThreads: one loads
 * the system list and later fetches a job id, one runs the upgrade check, and one flushes iptables
 * rules. The pid comes from waitForAppStart when the process is already running; otherwise a
 * thread queries ps, then top, and posts message 1 back to the main-looper `handler`. After
 * monitoring starts the activity finishes, and a separate thread sends the job's web link by chat
 * and email.
 */
package com.alibaba.easytest.perfcontrol;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.v4.util.LruCache;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.ali.user.aliuserlogindemo.LoginApplication;
import com.alibaba.easytest.R;
import com.alibaba.easytest.Util.AppLogger;
import com.alibaba.easytest.Util.BitmapUtil;
import com.alibaba.easytest.Util.ChatPicSender;
import com.alibaba.easytest.Util.EmailSender;
import com.alibaba.easytest.http.CloudConfigManager;
import com.alibaba.easytest.http.HttpPoster;
import com.alibaba.easytest.http.RootCommands;
import com.alibaba.easytest.device.MemoryMonitor;
import com.alibaba.easytest.device.NetworkUtil2;
import com.alibaba.easytest.device.ProcessHelper;
import com.alibaba.easytest.device.ProcessInfo;
import com.alibaba.easytest.service.PerfService;
import com.alibaba.easytest.service.UrlConfig;
import com.alibaba.easytest.upgrade.UpdateChecker;
import com.taobao.statistic.CT;
import com.taobao.statistic.TBS;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collection;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

@SuppressLint("NewApi")
public class MainchatActivity extends TBSActivity {
	public Context mycontext;
	private String username;
	/**
	 * appsvalues (user processes) is filled on the main thread in onCreate. systemvalues is filled
	 * later on the huaming thread, so the system tab has no data until getsystemappstask finishes.
	 */
	private ProcessInfo[] appsvalues, systemvalues;
	/**
	 * Each HandlerThread is started in onCreate before a Handler is built from its looper, because
	 * getLooper waits for a started thread. All of them are quit in onDestroy.
	 */
	private HandlerThread myhandlerhttpThread = new HandlerThread("upgrade");
	private HandlerThread myhandlerhuamingThread = new HandlerThread("huamingupload");
	private HandlerThread badnethandlerThread = new HandlerThread("badnet");
	private HandlerThread bootserviceThread = new HandlerThread("bootservice");
	private Handler myhandlerhttp, myhandlerhuaming, badnetHandler, bootservice;
	/**
	 * A pid string where "0" means not found. It is written by the pid lookup thread and read by
	 * handler and tastinitPerf2.
	 */
	String apppid = "0";
	/**
	 * Set only by waitForAppStart. It stays 0 when no running process matched the chosen package.
	 */
	private int perfpid;
	int appuid;
	/**
	 * One Intent is reused for every PerfService start, so extras put on it replace earlier values
	 * under the same keys.
	 */
	private Intent monitor = new Intent();
	/**
	 * Preferences file named after the logged-in user, opened in onCreate. Every read of sp,
	 * including jobid, appversion and email, depends on that having run first.
	 */
	private SharedPreferences sp;
	private String packageName, processName;
	public LoginApplication myapp;
	private Dialog progress;
	/**
	 * Created in iconcache. It holds the selected app's icon under "appicon" and is handed to the
	 * application object as mCache.
	 */
	public LruCache<String, Bitmap> mMemoryCache;
	public EditText xiaoer;
	public String clientid;
	/**
	 * Read from the "comefrom" intent extra. When true, the upgrade check, the job id request and
	 * the memory initialisation tasks are skipped.
	 */
	public boolean comeFromMainPanel = false;

	public void saveMetrics() { // 获取显示的窗口化大小并存储sp
		SharedPreferences.Editor editor = sp.edit();
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager manager = this.getWindowManager();
		manager.getDefaultDisplay().getMetrics(metrics);
		int width = metrics.widthPixels; // 获取窗口宽度
		int height = metrics.heightPixels; // 获取窗口高度
		editor.putInt("width", width);
		// The height is stored under the key "heigh", so any reader must use that exact string.
		editor.putInt("heigh", height);
		editor.commit();
	}

	/**
	 * Runs on the main thread and handles only what == 1, the message the pid lookup thread sends
	 * from the list click.
	 */
	private Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// Safe to dismiss here: progress is assigned in the same main-thread click
				// callback that starts the lookup thread. This message cannot be handled until
				// that callback returns.
				progress.dismiss();
				apppid = msg.getData().getString("pid");
				String jobid = sp.getString("jobid", "0");
				SharedPreferences.Editor editor = sp.edit();
				editor.putString("packageName", packageName);
				editor.putString("processName", processName);
				editor.putString("pid", apppid);
				editor.commit();
				if (monitor != null) {
					monitor.putExtra("uid", appuid);
					monitor.putExtra("pid", apppid);
					// apppid was set just above, and tastinitPerf2 reads it, so this thread must
					// start after that assignment. It runs on its own thread because the
					// activity has finished by now and its worker looper has quit.
					if (!comeFromMainPanel) {
						new Thread(tastinitPerf2).start();
					}
					monitor.putExtra("packageName", packageName);
					monitor.putExtra("processName", processName);
					AppLogger.getLogger().i("点击启动监控应用后的jobid为" + jobid);
					monitor.putExtra("jobid", jobid);
					monitor.putExtra("username", username);
					// Stopping before starting shuts down a running PerfService, so the
					// startService below begins it again with the new extras.
					stopService(monitor);
				}
				startService(monitor);
				break;
			}
		}

	};

	@Override
	@SuppressLint("WorldWriteableFiles")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_chat);
		mycontext = this.getApplicationContext();
		myapp = new LoginApplication();
		// The system process list loads in the background while the user process list is read
		// synchronously just below.
		myhandlerhuamingThread.start();
		myhandlerhuaming = new Handler(myhandlerhuamingThread.getLooper());
		myhandlerhuaming.post(getsystemappstask);
		ProcessHelper ph = new ProcessHelper();
		// Reading user processes on the main thread means the first tab has data by the time
		// taskloadapps runs from onResume.
		appsvalues = ph.getActiveProcessFromPackages(mycontext, true).toArray(new ProcessInfo[0]);
		username = LoginApplication.username;
		this.setNeedTBS(true);
		this.createPage("选择程序页面");
		// Only for a logged-in session: a thread submits the client id, then fetches cloud
		// settings, and the result is only logged here.
		if (LoginApplication.loginsession) {
			new Thread(new Runnable() {
				public void run() {
					CloudConfigManager cloudManager = new CloudConfigManager(LoginApplication.context, username);
					String msg = cloudManager.submitClientid(username);
					if ((msg == null) || (msg == "false") || msg.isEmpty() || ("".equals(msg))) {
						String.valueOf(System.currentTimeMillis());
					}
					boolean ret = false;
					ret = cloudManager.getCloudSetting(username);
					AppLogger.getLogger().i("获取云端化返回接口：" + ret);
				}
			}).start();
		}

		sp = mycontext.getSharedPreferences(LoginApplication.username, Context.MODE_PRIVATE);
		// When no id is stored, the current time in milliseconds is used as a string. It is not
		// written back, so each launch without a stored id gets a new value.
		clientid = sp.getString("clientId", String.valueOf(System.currentTimeMillis()));
		monitor.setClass(this, PerfService.class);
		final int colorFocus = Color.parseColor("#4ab94a"); //焦点颜色
		final int colorClear = Color.parseColor("#c6c4c4"); //未选中颜色
		final View line3 = this.findViewById(R.id.line3);
		final View line4 = this.findViewById(R.id.line4);
		final RadioGroup mainTabBar = (RadioGroup) findViewById(R.id.tabradiogroup);
		final RadioButton radioProcess = (RadioButton) findViewById(R.id.radio_process), radioSystem = (RadioButton) findViewById(R.id.radio_system);
		// Switching tabs swaps the button backgrounds and underline colours and reloads the list:
		// radio_process uses loadApps(1), radio_system uses loadApps(0).
		mainTabBar.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (checkedId) {
				case R.id.radio_process:
					radioProcess.setBackgroundResource(R.drawable.atab_user_focus);
					radioSystem.setBackgroundResource(R.drawable.atab_sys);
					line4.setBackgroundColor(colorClear);
					line3.setBackgroundColor(colorFocus);
					loadApps(1);
					break;
				case R.id.radio_system:
					radioProcess.setBackgroundResource(R.drawable.atab_user);
					radioSystem.setBackgroundResource(R.drawable.atab_sys_focus);
					line3.setBackgroundColor(colorClear);
					line4.setBackgroundColor(colorFocus);
					loadApps(0);
					break;
				}
			}
		});
		saveMetrics();
		comeFromMainPanel = getIntent().getBooleanExtra("comefrom", false);
		bootserviceThread.start(); // 启动时初始化bootservice
		bootservice = new Handler(bootserviceThread.getLooper());
		// The upgrade request runs only for a launch that did not come from the main panel;
		// otherwise myhandlerhttp stays null.
		if (!comeFromMainPanel) {
			myhandlerhttpThread.start();
			myhandlerhttp = new Handler(myhandlerhttpThread.getLooper());
			myhandlerhttp.post(taskhttp);
		}
		// Must run before any list click, because the click handler puts the icon into
		// mMemoryCache.
		iconcache(); // 缓存程序icon
		badnethandlerThread.start();
		badnetHandler = new Handler(badnethandlerThread.getLooper());
	}

	/**
	 * The system-alert window type lets the dialog show from the application context passed at the
	 * click, even though the activity finishes right after. The content view is set only after
	 * show(), once the AlertDialog window has been built. It cannot be cancelled and is closed
	 * only by message 1 in handler.
	 */
	private Dialog createLoadingDialog(Context context) {
		AlertDialog progress = new AlertDialog.Builder(context).create();// 创建对话框
		progress.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		progress.show();
		final Window window = progress.getWindow();
		window.setContentView(R.layout.mainprogress);
		ImageView img = (ImageView) window.findViewById(R.id.img);// 获取加载图标
		Animation hyperspaceJumpAnimation = AnimationUtils.loadAnimation(context, R.anim.loading_animation);// 加载动画
		img.startAnimation(hyperspaceJumpAnimation);// 使用ImageView显示动画
		progress.setCancelable(false);
		return progress;
	}

	@Override
	protected void onResume() {
		// Runs on every resume: after 200 ms the list is reset to user processes, whichever tab
		// was last shown.
		handler.postDelayed(taskloadapps, 200); // 加载app列表
		super.onResume();
	}

	private void showToast(String msg) {
		Toast.makeText(MainchatActivity.this, msg, Toast.LENGTH_LONG).show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {// 初始化主菜单
		// Item id 1 finishes the activity and id 2 opens ModifyHostsActivity, as handled in
		// onOptionsItemSelected.
		menu.add(0, 1, 0, "退出").setIcon(android.R.drawable.ic_menu_delete);
		menu.add(0, 2, 0, R.string.title_activity_modifyhosts);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == 1) {
			finish();
		} else if (item.getItemId() == 2) {
			startActivity(new Intent(this, ModifyHostsActivity.class));
		}
		return true;
	}

	@Override
	protected void onDestroy() {
		// Pending runnables are removed before each looper is quit. The null checks cover
		// myhandlerhttp, which is never created when coming from the main panel.
		if (myhandlerhttp != null) {
			myhandlerhttp.removeCallbacks(taskhttp);
		}
		if (myhandlerhuaming != null) {
			myhandlerhuaming.removeCallbacks(tastinitPerf);
			myhandlerhuaming.removeCallbacks(task2http);
		}
		if (badnetHandler != null) {
			badnetHandler.removeCallbacks(taskbadnet);
		}

		if (myhandlerhttpThread != null) {
			myhandlerhttpThread.quit();
		}
		if (myhandlerhuamingThread != null) {
			myhandlerhuamingThread.quit();
		}
		if (badnethandlerThread != null) {
			badnethandlerThread.quit();
		}
		if (bootservice != null) {
			bootservice.removeCallbacks(bootserviceThread);
			bootserviceThread.quit();
		}
		super.onDestroy();
	}

	/**
	 * Runs on the upgrade thread and checks for upgrades only over Wi-Fi.
	 */
	private Runnable taskhttp = new Runnable() {
		public void run() {
			try {
				if (NetworkUtil2.isWifiConnected(mycontext)) {
					updatemanage(); // 升级
				} else {
					showToast(getResources().getString(R.string.nonetwork));
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * 升级操作
	 * @throws UnsupportedEncodingException 
	 */
	public boolean updatemanage() throws UnsupportedEncodingException {
		String version = "0.0";
		try {
			version = getVersionName();
		} catch (Exception e) {
			e.printStackTrace();
		}
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("version", version);
		editor.commit();

		try {
			String url = UrlConfig.getupgradeUrl() + version + "&username=" + URLEncoder.encode(username, "utf-8");
			AppLogger.getLogger().i("url" + url);
			String jsonresult = null;
			if (LoginApplication.flagNet == 0) {
				try {
					jsonresult = HttpPoster.doHttpGet(url);
				} catch (Exception e) {
					showToast("当前为弱网限速模式，请关闭后重试");

				}
			} else {
				showToast("当前为弱网限速模式，请关闭后重试");
			}
			if (jsonresult != null && jsonresult.contains("\"code\":\"200\"")) {
				int verPos = jsonresult.indexOf("version");
				String updateurl = jsonresult.substring(jsonresult.indexOf("http"), verPos - 3);
				int msgposleft = jsonresult.indexOf("msg");
				int msgposright = jsonresult.indexOf("version");
				String msgpercolar = jsonresult.substring(msgposleft + 6, jsonresult.length() - 2);
				UpdateChecker up = new UpdateChecker(MainchatActivity.this);
				up.checkUpdateInfo(updateurl, msgpercolar); // 升级检查
			}
		} catch (Exception e) {
			AppLogger.getLogger().i("升级出现异常" + e.getMessage());
		}
		return false;
	}

	private String getVersionName() throws Exception {
		PackageManager packageManager = getPackageManager();
		PackageInfo packInfo = packageManager.getPackageInfo(getPackageName(), 0);
		return packInfo.versionName;
	}

	/**
	 * 获取app列表
	 * @param flag 1表示用户程序,0表示系统程序
	 */
	public void loadApps(int flag) {
		final ListView listView = (ListView) findViewById(R.id.listview);
		ArrayAdapter<ProcessInfo> adapter = null;
		if (appsvalues != null) {
			if (flag == 1) {
				adapter = new MySimpleArrayAdapter(this, appsvalues);
			} else if (systemvalues != null) {
				adapter = new MySimpleArrayAdapter(this, systemvalues);
			}
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				// Order in the click: flush iptables, record the selection, look up the pid, cache
				// the icon, post the job id request, launch the app, pause, then start monitoring
				// or a pid lookup.
				public void onItemClick(AdapterView<?> parent, final View v, int position, long id) {
					TBS.Adv.ctrlClicked("选择程序页面", CT.ListItem, "选择app");
					listView.setFocusable(true);
					badnetHandler.post(taskbadnet); // 清除弱网
					ProcessInfo item = (ProcessInfo) parent.getItemAtPosition(position);
					packageName = item.getPackageName();
					processName = item.getProcessName();
					appuid = item.getUid();
					// The returned ProcessInfo is ignored; the call matters for setting perfpid.
					waitForAppStart(packageName);
					Drawable d = item.getIcon();
					Bitmap bitmap = BitmapUtil.drawableToBitmap(d);
					mMemoryCache.put("appicon", bitmap);
					// This local shadows the myapp field and is the application object that
					// receives the icon cache and, later, the package name.
					LoginApplication myapp = (LoginApplication) getApplicationContext();
					myapp.mCache = mMemoryCache;

					myhandlerhuaming.post(task2http);
					Intent launchIntent = getPackageManager().getLaunchIntentForPackage(packageName);
					// null for apps with no launcher activity; they are monitored without being opened
					if (launchIntent != null) {
						startActivity(launchIntent);
					}

					// The jobid read after this pause comes from sp. task2http writes it on the
					// worker thread, so the value seen depends on whether that request has
					// finished by now.
					try {
						Thread.sleep(1500);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}

					String jobid = sp.getString("jobid", "0");
					SharedPreferences.Editor editor = sp.edit();
					// A uid above 0 is required before anything is stored or started; otherwise
					// only a toast is shown.
					if (appuid > 0) {
						// A pid already known from waitForAppStart starts PerfService immediately.
						// Otherwise a thread looks up the pid and handler starts the service when
						// message 1 arrives.
						if (perfpid > 0) {
							editor.putString("packageName", packageName);
							editor.putString("processName", processName);
							editor.putString("pid", perfpid + "");
							editor.commit();
							if (monitor != null) {
								monitor.putExtra("uid", appuid);
								monitor.putExtra("pid", perfpid + "");
								if (!comeFromMainPanel) {
									myhandlerhuaming.post(tastinitPerf);
								}
								monitor.putExtra("packageName", packageName);
								monitor.putExtra("processName", processName);
								AppLogger.getLogger().i("点击启动监控应用后的jobid为" + jobid);
								monitor.putExtra("jobid", jobid);
								monitor.putExtra("username", username);
								stopService(monitor);
							}
							startService(monitor);
						} else {
							Thread thread = new Thread(new Runnable() {
								public void run() {
									Message msg = new Message();
									Bundle data = new Bundle();
									// ps is tried first; top is consulted only when ps yields "0".
									apppid = ProcessHelper.getProcessidByPs(packageName);
									if (apppid.equals("0")) {
										apppid = ProcessHelper.getProcessidByTop(packageName);
									}
									data.putString("pid", apppid);
									msg.setData(data);
									msg.what = 1;
									handler.sendMessage(msg);
								}
							});
							thread.start();
							LoginApplication.pidflag = true;
							progress = createLoadingDialog(mycontext);
						}
						myapp.setPackageNameA(packageName);
						new Thread(new Runnable() {
							public void run() {
								sendwwandemail();
							}
						}).start();
					} else {
						AppLogger.getLogger().i("获取runningApp的uid小于0");
						showToast("uid获取失败，易测service启动失败，请重新再次打开");
					}
					// Runs on every path, including the uid failure. Later work continues in the
					// started threads and handler.
					finish();
				}
			});
		}
	}

	/**
	 * Called on its own thread after a selection. Note the two usernames: the chat and email
	 * greeting uses the "username" stored in sp, while the job id request encodes the field
	 * this.username.
	 */
	public void sendwwandemail() {
		String email = sp.getString("email", "");
		String jobid = sp.getString("jobid", "0");
		String username = sp.getString("username", "");
		String version = sp.getString("appversion", "2");
		// A job id fetched here is used only within this call and is not saved to sp.
		if (jobid.equals("0")) {
			try {
				jobid = HttpPoster.doHttpGet(UrlConfig.getmainserverUrl() + "GetJobId.do?username="
						+ URLEncoder.encode(this.username, "UTF-8") + "&clientId=" + clientid + "&appversion="
						+ version);
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
		}
		if ((jobid != null) && !jobid.equals("0")) {
			if ((username != null) && !"".equals(username)) {
				String URLinfo = "除了在手机端操作并查看数据，您也可以使用Web浏览器来查看被测Apk的数据(目前仅支持chrome浏览器)"
						+ UrlConfig.getstartEasyURL(jobid) + "&detail=plotview";
				String msg = "Hi " + username + ":\r\n" + URLinfo;
				ChatPicSender.sendMsgToUser(username, msg);
				if ((email != null) && !("".equals(email))) {
					// The email body uses <br> where the chat text uses \r\n, for an HTML-rendered
					// message.
					String emcon = "Hi " + username + ":<br>" + URLinfo;
					try {
						EmailSender.postEmail("欢迎使用无线易测", email, emcon);
					} catch (ClientProtocolException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
		// Reports the job id together with the package and process to the server. processName is
		// URL-encoded but packageName is not, and the reply is not used.
		try {
			String strret = HttpPoster.doHttpGet(UrlConfig.getmainserverUrl() + "GetJobId.do?jobid=" + jobid
					+ "&packageName=" + packageName + "&processName=" + URLEncoder.encode(processName, "UTF-8"));
			if (strret != null) {
				"".equals(strret);
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Binds ProcessInfo rows to app_row, with the process name as the title and the package name
	 * as the second line.
	 */
	private class MySimpleArrayAdapter extends ArrayAdapter<ProcessInfo> {
		private final Context context;
		ProcessInfo[] apps;

		public MySimpleArrayAdapter(Context context, ProcessInfo[] appsvalues) {
			super(context, R.layout.app_row, appsvalues);
			this.context = context;
			this.apps = appsvalues;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View rowView = convertView;
			// New rows are inflated once and tagged with a ViewHolder; recycled rows reuse the
			// tagged holder instead of calling findViewById again.
			if (rowView == null) {
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				rowView = inflater.inflate(R.layout.app_row, parent, false);
				ViewHolder viewHolder = new ViewHolder();
				viewHolder.title = (TextView) rowView.findViewById(R.id.title);
				viewHolder.secondLine = (TextView) rowView.findViewById(R.id.secondLine);
				viewHolder.icon = (ImageView) rowView.findViewById(R.id.icon);
				rowView.setTag(viewHolder);
			}

			ViewHolder holder = (ViewHolder) rowView.getTag();

			ProcessInfo item = apps[position];
			holder.title.setText(item.getProcessName());
			holder.secondLine.setText(item.getPackageName());
			Drawable d_temp = item.getIcon();
			Bitmap d = BitmapUtil.drawableToBitmap(d_temp);
			// Each bind converts the icon to a bitmap and scales it to 120 by 120 pixels.
			Drawable bd = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(d, 120, 120, true));
			holder.icon.setImageDrawable(bd);

			return rowView;
		}

		class ViewHolder {
			public TextView title;
			public TextView secondLine;
			public ImageView icon;
		}
	}

	/**
	 * Runs on the huaming thread with perfpid. It stores the device max memory and the process
	 * total memory on the application object.
	 */
	private Runnable tastinitPerf = new Runnable() {

		@Override
		public void run() {
			MemoryMonitor memMonitormain = new MemoryMonitor(perfpid);
			long mainmem = (long) MemoryMonitor.getMaxMem(mycontext);
			LoginApplication myapp = (LoginApplication) getApplicationContext();
			myapp.setProcmemoremote(mainmem);
			long totalmem = (long) memMonitormain.getTotalMemory();
			myapp.summemoremote = totalmem;
		}
	};

	private Runnable tastinitPerf2 = new Runnable() {
		@Override
		public void run() {
			// Parses apppid, which the lookup thread set before sending message 1; a pid that was
			// not found gives 0.
			int pid = Integer.valueOf(apppid);
			Log.e("xxxxx", "pid为：" + pid);
			MemoryMonitor memMonitormain = new MemoryMonitor(pid);
			long mainmem = (long) MemoryMonitor.getMaxMem(mycontext);
			LoginApplication myapp = (LoginApplication) getApplicationContext();
			myapp.setProcmemoremote(mainmem);
			long totalmem = (long) memMonitormain.getTotalMemory();
			myapp.summemoremote = totalmem;
		}
	};

	/**
	 * Runs on the huaming thread. It skips everything when coming from the main panel, when
	 * username is null or when Wi-Fi is off, in which case the stored jobid keeps its old value.
	 */
	private Runnable task2http = new Runnable() {
		public void run() {
			if (!comeFromMainPanel) {
				String tempuser = username;
				try {
					if (tempuser != null) {
						String sver = "2";
						try {
							// Uses the target app's versionName, falling back to "2" if the
							// package is not installed.
							sver = mycontext.getPackageManager().getPackageInfo(packageName, 0).versionName;
						} catch (PackageManager.NameNotFoundException e) {
							e.printStackTrace();
						}

						if (NetworkUtil2.isWifiConnected(mycontext)) {
							String url = "";
							String jobid = "0";
							if (LoginApplication.flagNet == 0) {
								url = UrlConfig.getmainserverUrl() + "GetJobId.do?username="
										+ URLEncoder.encode(username, "UTF-8") + "&clientId=" + clientid
										+ "&appversion=" + sver;
								jobid = HttpPoster.doHttpGet(url);
								// A null or empty reply, or one containing "IO", is retried once.
								// If the retry fails the same way, the job id becomes "0".
								if ((jobid == null) || (jobid.equals("")) || jobid.contains("IO")) {
									url = UrlConfig.getmainserverUrl() + "GetJobId.do?username="
											+ URLEncoder.encode(username, "UTF-8") + "&clientId=" + clientid
											+ "&appversion=" + sver;
									jobid = HttpPoster.doHttpGet(url);
								}
								if ((jobid == null) || (jobid.equals("")) || (jobid.contains("IO"))) {
									jobid = "0";
								}
							} else {
								showToast("当前为弱网限速模式，请关闭后重试");
								jobid = "0";
							}

							SharedPreferences.Editor editor = sp.edit();
							editor.putString("appversion", sver);
							editor.putString("jobid", jobid);
							editor.commit();
						}
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		}
	};

	/**
	 * Loads system processes on the huaming thread, then refreshes the list on the main thread
	 * only if the system tab is selected, so a tab opened before the data arrived gets filled.
	 */
	private Runnable getsystemappstask = new Runnable() {
		public void run() {
			ProcessHelper ph = new ProcessHelper();
			systemvalues = ph.getSystemProcessFromPackages(mycontext, true).toArray(new ProcessInfo[0]);
			handler.post(new Runnable() {
				public void run() {
					RadioGroup tabs = (RadioGroup) findViewById(R.id.tabradiogroup);
					if (tabs != null && tabs.getCheckedRadioButtonId() == R.id.radio_system) {
						loadApps(0);
					}
				}
			});
		}
	};

	private Runnable taskbadnet = new Runnable() {
		public void run() {
			// Flushes all iptables rules as root when root is available, and does nothing
			// otherwise.
			if (RootCommands.isRoot()) {
				RootCommands.runRootCommandInThread("iptables -F"); // 清除弱网设置
			}
		}
	};

	public void iconcache() { // 使用缓存显示listview的icon
		// For example, a 256 MB heap is 262144 KB, which gives 13107. The anonymous subclass
		// overrides nothing, so LruCache's default sizeOf counts each entry as 1 and the limit
		// works as an entry count.
		final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);// 获取最大内存(KB)
		final int cacheSize = maxMemory / 20; // 最大内存KB数的1/20
		mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
		};
	}

	/**
	 * Posted from onResume with a 200 ms delay.
	 */
	private Runnable taskloadapps = new Runnable() { // 程序启动后加载用户程序
		public void run() {
			loadApps(1);
		}
	};

	private Runnable taskloadappssys = new Runnable() {

		public void run() {
			loadApps(0);
		}
	};

	/**
	 * Scans the active processes once for the first one whose package matches, sets perfpid from
	 * it and returns it. It returns null and leaves perfpid unchanged when none match.
	 */
	private ProcessInfo waitForAppStart(final String packageName) { // 查找已启动程序的进程
		ProcessInfo curentPackage = null;
		ProcessHelper ph = new ProcessHelper();
		Collection<ProcessInfo> apps = ph.getActiveProcess(mycontext, false);

		for (ProcessInfo p : apps) {
			if (p.getPackageName().equals(packageName)) {
				curentPackage = p;
				perfpid = p.getPid();
				AppLogger.getLogger().i("进程pid为" + perfpid);
				break;
			}
		}

		return curentPackage;
	}
}
