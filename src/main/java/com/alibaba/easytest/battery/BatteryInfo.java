package com.alibaba.easytest.battery;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.health.HealthStats;
import android.os.health.SystemHealthManager;
import android.os.health.TimerStat;
import android.os.health.UidHealthStats;

import com.alibaba.easytest.Util.AppLogger;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Per-app battery use from the system's per-uid health stats (Android 7 and later; reading
 * another app's stats needs the BATTERY_STATS permission, granted with "pm grant"). Where the
 * system gives no stats every figure is 0. Power figures are charge since the stats were last
 * reset: differences between two readings give the use in between.
 */
public class BatteryInfo {

	private static final double MAMS_PER_MAH = 3600.0 * 1000;

	private Context context;

	public BatteryInfo(Context context) {
		this.context = context;
	}

	/**
	 * The app's use in mAh: ApkPowerUse (all parts), ApkCPUPowerUse, ApkTrafficPowerUse (mobile
	 * radio), ApkKeepwifiPowerUse (Wi-Fi), ApkWakelockPowerUse and ApkSensorPowerUse (0: the
	 * system does not price them per app); wakeLockTotalCount and wakeLockTotalTime (s) of its
	 * partial wake locks.
	 */
	public JSONObject getAppUsagePower(String packageName) {
		HealthStats stats = null;
		try {
			ApplicationInfo app = context.getPackageManager().getApplicationInfo(packageName, 0);
			HealthStats[] snapshot = takeSnapshots(new int[] { app.uid });
			stats = snapshot == null ? null : snapshot[0];
		} catch (PackageManager.NameNotFoundException e) {
			AppLogger.getLogger().e("battery: no package " + packageName);
		}
		double cpu = measurement(stats, UidHealthStats.MEASUREMENT_CPU_POWER_MAMS) / MAMS_PER_MAH;
		double mobile = measurement(stats, UidHealthStats.MEASUREMENT_MOBILE_POWER_MAMS) / MAMS_PER_MAH;
		double wifi = measurement(stats, UidHealthStats.MEASUREMENT_WIFI_POWER_MAMS) / MAMS_PER_MAH;
		int wakeLockCount = 0;
		long wakeLockTime = 0;
		if (stats != null && stats.hasTimers(UidHealthStats.TIMERS_WAKELOCKS_PARTIAL)) {
			for (TimerStat timer : stats.getTimers(UidHealthStats.TIMERS_WAKELOCKS_PARTIAL).values()) {
				wakeLockCount += timer.getCount();
				wakeLockTime += timer.getTime();
			}
		}
		JSONObject usage = new JSONObject();
		try {
			usage.put("ApkPowerUse", totalMams(stats) / MAMS_PER_MAH);
			usage.put("ApkCPUPowerUse", cpu);
			usage.put("ApkWakelockPowerUse", 0.0);
			usage.put("ApkTrafficPowerUse", mobile);
			usage.put("ApkKeepwifiPowerUse", wifi);
			usage.put("ApkSensorPowerUse", 0.0);
			usage.put("wakeLockTotalCount", wakeLockCount);
			usage.put("wakeLockTotalTime", wakeLockTime / 1000);
		} catch (JSONException e) {
			AppLogger.getLogger().e("battery: " + e.getMessage());
		}
		return usage;
	}

	/**
	 * One entry per installed app (apps sharing a uid count once) that used charge, the largest
	 * first, each with its share of the total. Empty where the system gives no stats.
	 */
	public List<BatteryUsageEntry> getBatteryStats() {
		List<BatteryUsageEntry> entries = new ArrayList<BatteryUsageEntry>();
		PackageManager pm = context.getPackageManager();
		Map<Integer, String> labels = new LinkedHashMap<Integer, String>();
		for (ApplicationInfo app : pm.getInstalledApplications(0)) {
			if (!labels.containsKey(app.uid)) {
				labels.put(app.uid, String.valueOf(app.loadLabel(pm)));
			}
		}
		int[] uids = new int[labels.size()];
		int i = 0;
		for (Integer uid : labels.keySet()) {
			uids[i++] = uid;
		}
		HealthStats[] snapshots = takeSnapshots(uids);
		if (snapshots == null) {
			return entries;
		}
		double total = 0;
		i = 0;
		for (String label : labels.values()) {
			double mams = totalMams(snapshots[i++]);
			if (mams > 0) {
				entries.add(new BatteryUsageEntry(label, mams / 1000));
				total += mams / 1000;
			}
		}
		for (BatteryUsageEntry entry : entries) {
			entry.setPercentOfTotal(entry.getValue() * 100 / total);
		}
		Collections.sort(entries, new Comparator<BatteryUsageEntry>() {
			@Override
			public int compare(BatteryUsageEntry a, BatteryUsageEntry b) {
				return Double.compare(b.getValue(), a.getValue());
			}
		});
		return entries;
	}

	/** The uids' health stats, or null where the system does not give them. */
	private HealthStats[] takeSnapshots(int[] uids) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N || uids.length == 0) {
			return null;
		}
		try {
			SystemHealthManager health = (SystemHealthManager) context
					.getSystemService(Context.SYSTEM_HEALTH_SERVICE);
			return health == null ? null : health.takeUidSnapshots(uids);
		} catch (RuntimeException e) {
			// SecurityException without BATTERY_STATS
			AppLogger.getLogger().e("battery stats not available: " + e);
			return null;
		}
	}

	/** CPU, mobile radio, Wi-Fi and Bluetooth charge in mA·ms. */
	private static double totalMams(HealthStats stats) {
		return measurement(stats, UidHealthStats.MEASUREMENT_CPU_POWER_MAMS)
				+ measurement(stats, UidHealthStats.MEASUREMENT_MOBILE_POWER_MAMS)
				+ measurement(stats, UidHealthStats.MEASUREMENT_WIFI_POWER_MAMS)
				+ measurement(stats, UidHealthStats.MEASUREMENT_BLUETOOTH_POWER_MAMS);
	}

	private static double measurement(HealthStats stats, int key) {
		return stats != null && stats.hasMeasurement(key) ? stats.getMeasurement(key) : 0;
	}
}
