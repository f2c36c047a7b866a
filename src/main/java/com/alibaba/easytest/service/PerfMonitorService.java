/*
 * Samples CPU, memory, traffic and battery figures for one target process on a "perf"
 * HandlerThread. It raises alarms against thresholds and uploads samples in batches of five. The
 * constructor posts thresholdRunnable before perfRunnable, so the stored thresholds are loaded
 * before the first sample. Each perfRunnable tick builds a PerfMetrics record with buildRecord,
 * feeds perfTracker, and calls notifyAlarm, which sets alarmStatus and messages mainHandler. On
 * one-second ticks, recordAndUpload then stores the record and batches it. batteryReceiver updates
 * batteryLevel on the main thread while the worker reads it. quit stops the looper and unregisters
 * the receiver.
 */
package com.alibaba.easytest.service;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;

import com.ali.user.aliuserlogindemo.LoginApplication;
import com.alibaba.easytest.Util.PerfGradient;
import com.alibaba.easytest.Util.ProcessUtil2;
import com.alibaba.easytest.Util.ResourceCompare;
import com.alibaba.easytest.battery.BatteryInfo;
import com.alibaba.easytest.battery.BatteryUsageEntry;
import com.alibaba.easytest.device.AlarmSoundPlayer;
import com.alibaba.easytest.device.CpuMonitor;
import com.alibaba.easytest.device.MemoryMonitor;
import com.alibaba.easytest.device.NetworkUtil2;
import com.alibaba.easytest.device.PerfMetrics;
import com.alibaba.easytest.device.ProcessHelper;
import com.alibaba.easytest.device.TrafficMonitor;
import com.alibaba.easytest.http.SocketClient;
import com.alibaba.easytest.storage.PerfDatabase;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONException;

/**
 * 监控cpu,内存,流量.
 */
public class PerfMonitorService {
	public static final String ACTION_INTENT_PIC = "com.alibaba.easytest.pic";
	public static final String Marker = "perfGet";
	private final int maxSamples = 5;
	private String jobId;
	private String username;
	private String packageName;
	private String programName;
	private String processName;
	private int pid;
	private ProcessHelper deviceInfo;
	private CpuMonitor cpuMonitor;
	private MemoryMonitor memoryMonitor;
	private TrafficMonitor trafficMonitor;
	private Context context;
	private HandlerThread workerThread = null;
	/**
	 * Set to "1" or "0" by notifyAlarm for the latest sample. toJsonString reads it for the
	 * "alarm" field, so notifyAlarm must run before a record is serialized.
	 */
	private String alarmStatus = "0";
	private String batteryLevel = "100"; // 当前电量
	private String procCpu = "0"; // 应用CPU使用率(百分比)
	private String sumCpu = "0"; // 总CPU使用率(百分比)
	private LoginApplication app;
	private SharedPreferences prefs;
	/**
	 * Holds up to five serialized samples under keys value1 to value5. Its size decides when
	 * recordAndUpload sends a batch.
	 */
	private Hashtable<String, String> valueMap = new Hashtable<String, String>();
	private ArrayList<HashMap<String, String>> perfList = new ArrayList<HashMap<String, String>>();
	private PerfGradient perfTracker = new PerfGradient();
	/**
	 * Next batch slot, from 1 to 5. It is reset to 1 after each send.
	 */
	private int valueIndex = 1;
	private Handler mainHandler = null;
	/**
	 * Counts bell plays during one unbroken run of alarm samples. notifyAlarm resets it to 1 when
	 * a sample raises no alarm.
	 */
	private int alarmCount = 1;
	private String jsonBuffer = "";
	/**
	 * Reads the "threshhold" preference as a JSON object and passes each non-empty field to the
	 * application as a threshold. A "mem" value larger than total memory is capped: mem 8000 with
	 * total 4000 stores 4000. A non-numeric value makes Long.valueOf or Integer.valueOf throw, and
	 * nothing here catches it. It runs once, at construction.
	 */
	private Runnable thresholdRunnable = new Runnable() {

		public void run() {

			if (prefs != null) {
				String temp = "";
				JSONObject json = null;
				temp = prefs.getString("threshhold", "");
				if (!"".equals(temp)) {
					json = new JSONObject();
					json = JSONObject.parseObject(temp);
					if (!TextUtils.isEmpty(json.getString("cpu"))) {
						app.setProccpuremote(Long.valueOf(json.getString("cpu")));

					}
					if (!TextUtils.isEmpty(json.getString("mem"))) {
						long totalmem = (long) memoryMonitor.getTotalMemory();
						long rem = Long.valueOf(json.getString("mem"));
						if (rem <= totalmem) {
							app.setProcmemoremote(Long.valueOf(json.getString("mem")));
						} else {
							app.setProcmemoremote(totalmem);

						}

					}
					if (!TextUtils.isEmpty(json.getString("sent"))) {
						app.setProctxremote(Long.valueOf(json.getString("sent")));
					}
					if (!TextUtils.isEmpty(json.getString("recv"))) {
						app.setProcrxremote(Long.valueOf(json.getString("recv")));
					}
					if (!TextUtils.isEmpty(json.getString("bellSwitch"))) {
						app.setAlarmBellSwitchStatus(Boolean.valueOf(json.getString("bellSwitch")));
					}
					if (!TextUtils.isEmpty(json.getString("duration"))) {
						app.setAlarmBellDuration(Integer.valueOf(json.getString("duration")));
					}
				}
			}

		}
	};
	private Handler handler;
	/**
	 * Each tick takes one sample. When LoginApplication.pidflag is set, it samples without
	 * checking the process. Otherwise it first asks ProcessUtil2.processExit. Both sampling
	 * branches reschedule after 5000 ms when battery-test status is non-zero, and skip storing and
	 * uploading in that case. With status 0 they call recordAndUpload and reschedule after 1000
	 * ms.
	 */
	private Runnable perfRunnable = new Runnable() {

		public void run() {
			if (LoginApplication.pidflag) {
				double curTx = trafficMonitor.getUidTxBytes();
				double curRx = trafficMonitor.getUidRxBytes();
				double txincrement = gettwoflow(curTx);
				double rxincrement = gettwoflow(curRx);
				String powerLeft = readBatteryLevel();
				PerfMetrics record = buildRecord(txincrement, rxincrement, powerLeft);
				perfTracker.addgradperf(record);
				String status = notifyAlarm(txincrement, rxincrement, powerLeft, record);
				record.setAlarm(status);
				if (app.getperfBattaryTestStatus() != 0) {
					handler.postDelayed(this, 5 * 1000);
				} else {
					try {

						recordAndUpload(Integer.toString(valueIndex), record);
					} catch (UnknownHostException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					handler.postDelayed(this, 1 * 1000);
				}
			} else {

				// When the check returns false, message 2 is sent with the current time and the
				// pid, and the runnable is not reposted, so sampling ends. The message is dropped
				// if setmMainHandler was never called.
				if (!ProcessUtil2.processExit(context, packageName, pid)) {
					Message msg = new Message();
					msg.what = 2;
					msg.obj = System.currentTimeMillis();
					msg.arg1 = pid;
					if (mainHandler != null) {
						mainHandler.sendMessage(msg);
					}

				} else {
					double curTx = trafficMonitor.getUidTxBytes();
					double curRx = trafficMonitor.getUidRxBytes();
					double txincrement = gettwoflow(curTx);
					double rxincrement = gettwoflow(curRx);
					String powerLeft = readBatteryLevel();
					PerfMetrics record = buildRecord(txincrement, rxincrement, powerLeft);
					perfTracker.addgradperf(record);
					String status = notifyAlarm(txincrement, rxincrement, powerLeft, record);
					record.setAlarm(status);
					if (app.getperfBattaryTestStatus() != 0) {
						handler.postDelayed(this, 5 * 1000);
					} else {
						try {

							recordAndUpload(Integer.toString(valueIndex), record);
						} catch (UnknownHostException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
						handler.postDelayed(this, 1 * 1000);
					}
				}
			}

		}
	};
	private AlarmSoundPlayer alarmPlayer;
	private static String  activityPrefix = "com.alibaba.mobileim.ui.";
	/**
	 * Converts the broadcast level to a percentage: level 45 on scale 50 stores "90". When
	 * charging is reported, the receiver unregisters itself but still records the level from that
	 * broadcast.
	 */
	BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
				int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS,
						BatteryManager.BATTERY_STATUS_UNKNOWN);
				// 开始充电后不再监听电量变化
				if (status == BatteryManager.BATTERY_STATUS_CHARGING) {
					PerfMonitorService.this.context.unregisterReceiver(this);
				}
			}
			int rawlevel = intent.getIntExtra("level", 0);
			int scale = intent.getIntExtra("scale", 100);
			int temp = rawlevel * 100 / scale;
			batteryLevel = String.valueOf(temp);
		}
	};

	/**
	 * 获得有效的uid，初始化性能类
	 * 
	 * @param context
	 * @param params
	 */
	public PerfMonitorService(Context context, Hashtable<String, String> params) {
		// 取appuid
		pid = Integer.parseInt(params.get("pid").trim());
		// params must hold numeric "pid" and "uid" strings. The uid sets whose traffic
		// TrafficMonitor counts, while the pid drives the CPU and memory monitors.
		int appuid = Integer.parseInt(params.get("uid").trim());
		cpuMonitor = new CpuMonitor(pid);
		memoryMonitor = new MemoryMonitor(pid);
		trafficMonitor = new TrafficMonitor(appuid);
		deviceInfo = new ProcessHelper();
		// reset uses trafficMonitor, so it must stay after the monitors are created.
		reset();
		jobId = params.get("jobid");
		username = params.get("username");
		packageName = params.get("packageName");
		processName = params.get("processName");
		this.context = context;
		this.prefs = this.context
				.getSharedPreferences(LoginApplication.username, 0);
		alarmPlayer = new AlarmSoundPlayer(this.context);
		// The context must be the LoginApplication instance, or this cast throws.
		app = (LoginApplication) this.context;
		programName = ProcessUtil2.getProgramNameByPackageName(this.context,
				packageName);
		workerThread = new HandlerThread("perf");
		workerThread.start();
		handler = new Handler(workerThread.getLooper());
		handler.post(thresholdRunnable);
		handler.post(perfRunnable);
		IntentFilter batteryFilter = new IntentFilter(
				Intent.ACTION_BATTERY_CHANGED);
		// Registered with the given context. quit unregisters it using that same context.
		this.context.registerReceiver(batteryReceiver, batteryFilter);
	}

	/**
	 * Until this is called, the alarm message 1 and the process-gone message 2 are built but not
	 * sent.
	 */
	public void setmMainHandler(Handler handler) {
		this.mainHandler = handler;
	}

	/**
	 * Overrides the battery level used by the next samples. The next battery broadcast overwrites
	 * it, unless the receiver has already unregistered after charging began.
	 */
	public void setcurpower(String curpower) {

		batteryLevel = curpower;
	}

	public String getcurpower() {

		return batteryLevel;
	}

	/**
	 * The valueIndex parameter is only tested for emptiness; keys come from the field of the same
	 * name. Every non-null sample is added to perfList and inserted into PerfDatabase. Calls 1 to
	 * 4 add "value1" to "value4" and append each JSON string plus a comma to jsonBuffer. Call 5
	 * finds four entries, adds value5 and sends {"Count":"5","data":[v1,v2,v3,v4,v5]}.
	 */
	private synchronized void recordAndUpload(String valueIndex,
			PerfMetrics dpRecord) throws UnknownHostException, IOException {
		if (dpRecord != null) {
			HashMap<String, String> dataMap = toMap(dpRecord);
			perfList.add(dataMap);
			new PerfDatabase(context).insert(dpRecord);
		}
		if (!TextUtils.isEmpty(valueIndex) && dpRecord != null) {
			if (valueMap != null) {
				if (valueMap.size() == 4) {
					String jsonString = toJsonString(dpRecord);
					String key = "value" + this.valueIndex;
					valueMap.put(key, jsonString);
					valueMap.put("count", "5");
					jsonBuffer = "{\"Count\":\""
							+ valueMap.get("count")
							+ "\",\"data\":["
							+ jsonBuffer
							+ valueMap.get(key)
							+ "]}";
					perfList.clear();
					
					// The batch is sent only on Wi-Fi with flagNet 0. Send errors are ignored. The
					// cleanup below runs either way, so an unsent batch is discarded.
					if (NetworkUtil2.isWifiConnected(context)) {
					if ((LoginApplication.flagNet == 0)) {
						try {
							SocketClient socketclient = new SocketClient();
							if (socketclient != null) {
								socketclient.dotcppost(jsonBuffer);
							}
						} catch (UnknownHostException e) {
						} catch (IOException e) {
						}

					}
					}
					valueMap.clear();
					this.valueIndex = 1;
					jsonBuffer = "";

				} else {
					String jsonString = toJsonString(dpRecord);
					String key = "value" + this.valueIndex;
					valueMap.put(key, jsonString);
					jsonBuffer = jsonBuffer + valueMap.get(key) + ",";
					this.valueIndex = this.valueIndex + 1;
				}
			}

		}

	}

	private String readBatteryLevel() {
		return batteryLevel;
	}

	/**
	 * 重置流量计数值
	 * 
	 */
	public void reset() {
		trafficMonitor.reset();
	}

	/**
	 * 根据当前活动收集性能数据
	 * 
	 * @param txincrement
	 * @param rxincrement
	 * @param powerLeft
	 */
	private PerfMetrics buildRecord(double txincrement, double rxincrement,
			String powerLeft) {
		// updateCpuRatio runs before the record is filled, so the record gets this tick's CPU
		// figures, or the previous ones if the monitor returned nothing.
		String curActivity = getTopActivityName();
		updateCpuRatio();
		PerfMetrics record = new PerfMetrics();

		record.setCuractivity(curActivity);
		record.setProcessName(processName);
		record.setOsversion(String.valueOf(deviceInfo.getSDKVersion())
				+ deviceInfo.getPhoneType());
		record.setPackageName(packageName);
		record.setPerftime(deviceInfo.getdatetime());
		record.setProcessmem(memoryMonitor.getPidMemorySize(context) + "");
		// Minus signs are removed from the text, so a computed -12.5 is stored as "12.5".
		record.setProcesstrafficreceive(String.format("%s", String.valueOf(rxincrement)).replace("-", ""));
		record.setProcesstrafficsend(String.format("%s", String.valueOf(txincrement)).replace("-", ""));
		record.setTxincrement(perfTracker.getTxincrement()+"");
		record.setRxincrement(perfTracker.getRxincrement()+"");
		record.setSumcpu(sumCpu);
		record.setProcesscpu(procCpu);
		// The CPU-runtime field is filled with the same total-CPU value as sumcpu.
		record.setSumcpurunime(sumCpu);
		record.setSummem(memoryMonitor.getFreeMemorySize(context) + "");
		record.setSumpower(powerLeft);
		record.setsdcardmem(memoryMonitor.getSDCardMemory() + "");
		// If a traffic total throws, the error is printed and that field is left as the new
		// PerfMetrics holds it. The record is still returned.
		try {
			record.setSumtrafficreceive(String.format("%s",
					trafficMonitor.getTrafficReceive()).replace("-", ""));
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			record.setSumtrafficsend(String.format("%s",
					String.format("%s", trafficMonitor.getTrafficSend())
							.replace("-", "")));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return record;
	}

	/**
	 * Sends message 1 with the sample and alarm level to mainHandler. Samples taken before
	 * setmMainHandler has been called are not sent. The returned
	 * status is also kept in alarmStatus, which toJsonString reads for the same record.
	 */
	private String notifyAlarm(double txincrement, double rxincrement,
			String batteryLevel, PerfMetrics record) {
		Message msg = new Message();
		msg.what = 1;
		Bundle b = new Bundle();
		b.putString("pow", batteryLevel);
		b.putString("proctx", txincrement + "");
		b.putString("procrx", rxincrement + "");
		b.putString("procmemo", record.getProcessmem());
		b.putString("freememo", record.getSummem());
		b.putString("totalmemo", memoryMonitor.getTotalMemory() + "");
		b.putString("proccpu", record.getProcesscpu());
		b.putString("totalcpu", record.getSumcpu());
		b.putString("txincrement", perfTracker.getTxincrement() + "");
		b.putString("rxincrement", perfTracker.getRxincrement() + "");
		
		
		
		String cpuincrement = String.valueOf(perfTracker.getCpuincrement());
		String memoincrement = String.valueOf(perfTracker.getMemoincrement());
		// Positive increments get an explicit sign, so 3.0 becomes "+3.0". Zero or negative values
		// keep their plain text.
		String cpuincrements = perfTracker.getCpuincrement()>0 ? "+"+perfTracker.getCpuincrement(): cpuincrement;
		String memoincrements = perfTracker.getMemoincrement()>0 ? "+"+perfTracker.getMemoincrement(): memoincrement;
		b.putString("cpuincrement", cpuincrements);
		b.putString("memoincrement",  memoincrements);
		int ShowAlarmValue = 0;
		int object = ResourceCompare.Compare(record, context);
		// Any non-zero result from ResourceCompare.Compare counts as an alarm. Results 1 to 5
		// become the alarmvalue sent to mainHandler. Any other non-zero result sets alarmStatus
		// "1" but sends alarmvalue 0.
		if (object != 0) {
			alarmStatus = "1";
			app.setAlarmStatus(true);
			try {
				boolean alarmBellSwitchStatus = app.getAlarmBellSwitchStatus();
				int tempalarmBellSwitchStatus = app
						.getTempBellSwitchStatus();
				int alarmBellDuration = app.getAlarmBellDuration();
				
				switch (object) {
				case 1:
					ShowAlarmValue = 1;
					break;

				case 2:
					ShowAlarmValue = 2;
					break;

				case 3:
					ShowAlarmValue = 3;
					break;

				case 4:
					ShowAlarmValue = 4;
					break;

				case 5:
					ShowAlarmValue = 5;
					break;

				default:
					break;
				}
				
					// With temporary status 0, the bell sounds only when the bell switch is on,
					// and only for the first alarmBellDuration samples of a continuous alarm run.
					// With duration 3, samples 1 to 3 ring and later ones stay silent. Status 1
					// rings on every alarm sample, and any other value never rings.
					if (tempalarmBellSwitchStatus == 0) {
					    if (alarmBellSwitchStatus ) {
						if (alarmCount <= alarmBellDuration) {
							alarmPlayer.alarmsound();
							alarmCount++;
						}
					}
				} else if (tempalarmBellSwitchStatus == 1) {
					alarmPlayer.alarmsound();
				}
				
				
				
			} catch (IOException e1) {
				e1.printStackTrace();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

		} else {
			alarmCount = 1;
			app.setAlarmStatus(false);
			alarmStatus = "0";

		}

		b.putInt("alarmvalue", ShowAlarmValue);
		msg.setData(b);

		if (mainHandler != null) {
			mainHandler.sendMessage(msg);
		}

		return alarmStatus;
	}

	private String getTopActivityName() {
		ActivityManager am = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		// getRunningTasks(1) returns at most the front task, whose topActivity class name becomes
		// the sample's curactivity.
		List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
		// 没有可见的任务时(如仅服务在运行)无法得到顶部Activity
		return tasks.isEmpty() ? "" : tasks.get(0).topActivity.getClassName();

	}

	/**
	 * Builds one sample as JSON by plain concatenation, with no escaping of values. activityPrefix
	 * is removed from the activity name, so com.alibaba.mobileim.ui.ChatActivity becomes
	 * "ChatActivity". It also reads battery statistics here and adds per-app power fields.
	 */
	private String toJsonString(PerfMetrics dpRecord) {

		StringBuilder jsonString = new StringBuilder(550);
		jsonString.append("{");
		jsonString.append("\"packageName\":\"" + dpRecord.getPackageName()
				+ "\",");
		jsonString.append("\"processName\":\"" + dpRecord.getProcessName()
				+ "\",");
		jsonString
				.append("\"osVersion\":\"" + dpRecord.getOsversuib() + "\",");

		jsonString.append("\"curactivity\":\""
				+ dpRecord.getCuractivity()
						.replace(activityPrefix, "")
				+ "\",");

		jsonString.append("\"perfTime\":\"" + dpRecord.getPerftime() + "\",");
		jsonString.append("\"sumCpu\":\"" + dpRecord.getSumcpu() + "\",");
		jsonString.append("\"uidCpu\":\"" + dpRecord.getProcesscpu() + "\",");
		jsonString.append("\"sumMem\":\"" + dpRecord.getSummem() + "\",");
		jsonString.append("\"uidMem\":\"" + dpRecord.getProcessmem() + "\",");
		jsonString.append("\"sumTrafficSend\":\"" + dpRecord.getSumtrafficsend()
				+ "\",");
		jsonString.append("\"sumTrafficReceive\":\""
				+ dpRecord.getSumtrafficreceive() + "\",");
		jsonString.append("\"uidTrafficSend\":\""
				+ dpRecord.getProcesstrafficsend() + "\",");
		jsonString.append("\"uidTrafficReceive\":\""
				+ dpRecord.getProcesstrafficreceive() + "\",");
		jsonString.append("\"sumPower\":\"" + dpRecord.getSumpower() + "\",");
		
		BatteryInfo batteryInfo = new BatteryInfo(context);
		org.json.JSONObject PUsages = new org.json.JSONObject();
		PUsages = batteryInfo.getAppUsagePower(packageName);
		double currentApkPower = 0;
		double currentApkPowerInPercent = 0;
		List<BatteryUsageEntry> BatteryStats = batteryInfo.getBatteryStats();
		// An entry whose name equals programName gives ApkPowerUse as its value divided by 3600
		// and its percent of total. If several entries match, the last one wins. Both stay 0 when
		// programName is null, empty or not found.
		for (BatteryUsageEntry usageEntry : BatteryStats) {
			if (programName != null) {
				if (!programName.isEmpty()) {
					if (programName.equals(usageEntry.getName())) {
						currentApkPower = (double) usageEntry.getValue() / 60 / 60;
						currentApkPowerInPercent = usageEntry.getPercentOfTotal();
					}
				}
			}

		}
		try {

			jsonString.append("\"ApkPowerUse\":\"" + String.valueOf(currentApkPower) + "\",");
			jsonString.append("\"ApkPowerUsePercent\":\"" + String.valueOf(currentApkPowerInPercent) + "\",");
			// getDouble throws JSONException when a key is missing. The fields already added stay,
			// the ones after it in this block are skipped, and the object is still completed
			// below.
			jsonString.append("\"ApkCPUPowerUse\":\"" + String.valueOf(PUsages.getDouble("ApkCPUPowerUse")) + "\",");
			jsonString.append("\"ApkWakelockPowerUse\":\"" + String.valueOf(PUsages.getDouble("ApkWakelockPowerUse")) + "\",");
			jsonString.append("\"ApkTrafficPowerUse\":\"" + String.valueOf(PUsages.getDouble("ApkTrafficPowerUse")) + "\",");
			jsonString.append("\"ApkKeepwifiPowerUse\":\"" + String.valueOf(PUsages.getDouble("ApkKeepwifiPowerUse")) + "\",");
			jsonString.append("\"ApkSensorPowerUse\":\"" + String.valueOf(PUsages.getDouble("ApkSensorPowerUse")) + "\",");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		jsonString.append("\"sumCpurunTime\":\"" + dpRecord.getSumcpurunime()
				+ "\",");
		jsonString.append("\"sdCardMemory\":\"" + dpRecord.getsdcardmem()
				+ "\",");
		jsonString.append("\"username\":\"" + username + "\",");
		jsonString.append("\"jobid\":\"" + jobId + "\",");
		jsonString.append("\"alarm\":\"" + alarmStatus + "\",");
		jsonString.append("\"scene\":\"perfwebapp\"");
		jsonString.append("}");
		return jsonString.toString();
	}

	/**
	 * Holds the same per-sample fields as toJsonString but leaves out the power, username, jobid
	 * and alarm fields. recordAndUpload keeps these maps in perfList and clears it when a batch is
	 * sent.
	 */
	private HashMap<String, String> toMap(PerfMetrics dpRecord) {

		HashMap<String, String> jsonString = new HashMap<String, String>();

		jsonString.put("packageName", dpRecord.getPackageName());
		jsonString.put("processName", dpRecord.getProcessName());
		jsonString.put("osVersion", dpRecord.getOsversuib());
		jsonString.put(
				"curactivity",
				dpRecord.getCuractivity()
						.replace(activityPrefix, ""));
		jsonString.put("perfTime", dpRecord.getPerftime());
		jsonString.put("sumCpu", dpRecord.getSumcpu());
		jsonString.put("uidCpu", dpRecord.getProcesscpu());
		jsonString.put("sumMem", dpRecord.getSummem());
		jsonString.put("uidMem", dpRecord.getProcessmem());
		jsonString.put("sumTrafficSend", dpRecord.getSumtrafficsend());
		jsonString.put("sumTrafficReceive", dpRecord.getSumtrafficreceive());
		jsonString.put("uidTrafficSend", dpRecord.getProcesstrafficsend());
		jsonString.put("uidTrafficReceive", dpRecord.getProcesstrafficreceive());
		jsonString.put("sumPower", dpRecord.getSumpower());
		jsonString.put("sumCpurunTime", dpRecord.getSumcpurunime());
		jsonString.put("sdCardMemory", dpRecord.getsdcardmem());
		jsonString.put("scene", "perfwebapp");
		return jsonString;
	}

	public void quit() {
		if ((workerThread != null) && (workerThread.getLooper() != null)) {
			// Looper.quit drops any queued tick, so the removeCallbacks calls below only tidy the
			// handler's queue.
			workerThread.getLooper().quit();
		}
		if (handler != null) {
			handler.removeCallbacks(perfRunnable);
			handler.removeCallbacks(thresholdRunnable);
		}
		try {
			context.unregisterReceiver(batteryReceiver);
		} catch (IllegalArgumentException e) {
			// Already unregistered once charging was reported.
		}
	}

	/**
	 * new BigDecimal(double) keeps the exact binary value before rounding half up to two places.
	 * So 3.14159 gives 3.14, but 1.005, stored as 1.00499999..., gives 1.0.
	 */
	public double gettwoflow(double flow) {

		BigDecimal bd = new BigDecimal(flow);
		BigDecimal newflow = bd.setScale(2, BigDecimal.ROUND_HALF_UP);
		return newflow.doubleValue();
	}

	private void updateCpuRatio() {
		// The first list entry is the process CPU and the second is total CPU. A non-empty list
		// must hold at least two entries, while an empty list keeps the previous values.
		ArrayList<String> cpuRatioInfo = cpuMonitor.getCpuRatioInfo();
		if (!cpuRatioInfo.isEmpty()) {
			procCpu = cpuRatioInfo.get(0);
			sumCpu = cpuRatioInfo.get(1);
		}
	}
}
