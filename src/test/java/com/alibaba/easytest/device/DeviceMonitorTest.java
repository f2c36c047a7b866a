/*
 * Exercises the device monitors under Robolectric. CPU and memory are read from the real /proc of
 * the JVM running the test. Installed packages, running processes, traffic counters and per-uid
 * health stats are fed through Robolectric shadows before the monitor, helper or battery class
 * under test reads them back. The static stats helper builds HealthStats the way the system hands
 * them out, by writing measurements and timers to a Parcel and parsing it again. install registers
 * a PackageInfo with the shadow package manager; each test calls these before it creates the class
 * it checks.
 */
package com.alibaba.easytest.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Parcel;
import android.os.health.HealthStats;
import android.os.health.HealthStatsWriter;
import android.os.health.SystemHealthManager;
import android.os.health.TimerStat;
import android.os.health.UidHealthStats;

import com.alibaba.easytest.battery.BatteryInfo;
import com.alibaba.easytest.battery.BatteryUsageEntry;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSystemHealthManager;
import org.robolectric.shadows.ShadowTrafficStats;

@RunWith(RobolectricTestRunner.class)
public class DeviceMonitorTest {

	/** JOBS 8: CPU and memory of a real process (this JVM) read from /proc. */
	@Test
	public void cpuAndMemoryOfThisProcessFromProc() throws Exception {
		// The monitor is pointed at this JVM's own pid, so its per-process figures come from a
		// process that is known to be alive and can be made busy.
		CpuMonitor cpu = new CpuMonitor((int) ProcessHandle.current().pid());
		assertTrue("first call only takes the starting point", cpu.getCpuRatioInfo().isEmpty());
		// About 0.4 s (400,000,000 ns) of busy work gives the process measurable CPU time between
		// the two samples; spin is read again in the assertion message below, so the loop's result
		// is used.
		long end = System.nanoTime() + 400000000L;
		double spin = 0;
		while (System.nanoTime() < end) {
			spin += Math.sqrt(spin + 1);
		}
		// The second call returns two percentages as strings: index 0 for this process and index 1
		// for the whole device, each expected in the range (0, 100].
		ArrayList<String> ratios = cpu.getCpuRatioInfo();
		assertEquals(2, ratios.size());
		double process = Double.parseDouble(ratios.get(0));
		double total = Double.parseDouble(ratios.get(1));
		assertTrue("busy process " + ratios + spin, process > 0 && process <= 100);
		assertTrue("device " + ratios, total > 0 && total <= 100);

		// The first line of /proc/meminfo is the MemTotal line in kB, and stripping every
		// non-digit leaves the number: "MemTotal: 16384000 kB" becomes 16384000, and 16384000 /
		// 1024 = 16000 MB is what getTotalMemory must return within 0.01.
		String memTotal = Files.readAllLines(Paths.get("/proc/meminfo")).get(0);
		long kb = Long.parseLong(memTotal.replaceAll("\\D+", ""));
		assertEquals(kb / 1024f, new MemoryMonitor(1).getTotalMemory(), 0.01);
	}

	/** PerfService's brand prompts ask for the ROM; a device without getprop is simply not MIUI. */
	@Test
	public void romChecksWithoutGetprop() {
		// Both ROM checks must come back false here, not fail.
		assertFalse(SystemUtils.isMUI());
		assertFalse(SystemUtils.isHUAWEI());
	}

	/** JOBS 4 and 5: installed user and system apps, and the pid of a started one. */
	@Test
	public void processHelperListsInstalledPackages() {
		Application app = RuntimeEnvironment.getApplication();
		// One user app (flags 0) and one system app (FLAG_SYSTEM) are installed, so each listing
		// can be checked to keep only its own kind.
		install("com.example.shop", "Shop", "2.1", 10123, 0);
		install("com.example.settings", "Settings", "1.0", 1000, ApplicationInfo.FLAG_SYSTEM);
		ProcessHelper helper = new ProcessHelper();

		// The user listing must hold only the flags-0 package, with the label, version name and
		// uid taken from the installed PackageInfo, and a non-null icon.
		List<ProcessInfo> user = helper.getActiveProcessFromPackages(app, true);
		assertEquals(1, user.size());
		ProcessInfo shop = user.get(0);
		assertEquals("com.example.shop", shop.getPackageName());
		assertEquals("Shop", shop.getProcessName());
		assertEquals("2.1", shop.getVersion());
		assertEquals(10123, shop.getUid());
		assertTrue(shop.getIcon() != null);

		List<ProcessInfo> system = helper.getSystemProcessFromPackages(app, false);
		assertEquals(1, system.size());
		assertEquals("Settings", system.get(0).getProcessName());

		// A running process for the shop package, with pid 4321 and the same uid 10123, lets the
		// helper join running processes to packages; settings has no running process, so its pid
		// lookup gives -1.
		ActivityManager.RunningAppProcessInfo running = new ActivityManager.RunningAppProcessInfo(
				"com.example.shop", 4321, null);
		running.uid = 10123;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
				.setProcesses(Arrays.asList(running));
		assertEquals(4321, helper.getActiveProcess(app, false).get(0).getPid());
		assertEquals(4321, ProcessHelper.getProcessPid(app, "com.example.shop"));
		assertEquals(-1, ProcessHelper.getProcessPid(app, "com.example.settings"));
	}

	/** JOBS 8: the device's sent and received traffic count from the last reset, in KB. */
	@Test
	public void totalTrafficCountsFromTheReset() throws Exception {
		// Counters start at 10 KB received and 4 KB sent, and reset records them as the baseline;
		// they then rise to 30 KB and 9 KB, so the monitor must report 30 - 10 = 20 KB received
		// and 9 - 4 = 5 KB sent.
		ShadowTrafficStats.setTotalRxBytes(10 * 1024);
		ShadowTrafficStats.setTotalTxBytes(4 * 1024);
		TrafficMonitor traffic = new TrafficMonitor(10123);
		traffic.reset();
		ShadowTrafficStats.setTotalRxBytes(30 * 1024);
		ShadowTrafficStats.setTotalTxBytes(9 * 1024);
		assertEquals(20.0, traffic.getTrafficReceive(), 0);
		assertEquals(5.0, traffic.getTrafficSend(), 0);
	}

	/** JOBS 15: the battery test's per-app figures come from the system's per-uid stats. */
	@Test
	public void batteryUseFromPerUidStats() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		install("com.example.shop", "Shop", "2.1", 10123, 0);
		install("com.example.news", "News", "1.0", 10124, 0);
		// Health stats are registered per uid in the shadow SystemHealthManager, which BatteryInfo
		// then queries for the installed apps.
		ShadowSystemHealthManager health = Shadow.extract(app.getSystemService(SystemHealthManager.class));
		// mA·ms: 2 mAh CPU + 1 mAh mobile radio; two partial wake locks
		health.addHealthStatsForUid(10123, stats(7200000, 3600000, new TimerStat(3, 1500), new TimerStat(2, 500)));
		// News uses 3600000 mA·ms, 1 mAh of CPU, against Shop's 3 mAh, so Shop sorts first with 3
		// / (3 + 1) = 75 % of the total.
		health.addHealthStatsForUid(10124, stats(3600000, 0));

		BatteryInfo battery = new BatteryInfo(app);
		JSONObject shop = battery.getAppUsagePower("com.example.shop");
		// ApkPowerUse must be the sum of CPU and traffic charge, 2 + 1 = 3 mAh, each converted
		// from mA·ms by dividing by 3600000.
		assertEquals(3.0, shop.getDouble("ApkPowerUse"), 1e-9);
		assertEquals(2.0, shop.getDouble("ApkCPUPowerUse"), 1e-9);
		assertEquals(1.0, shop.getDouble("ApkTrafficPowerUse"), 1e-9);
		assertEquals(0.0, shop.getDouble("ApkSensorPowerUse"), 1e-9);
		assertEquals(5, shop.getInt("wakeLockTotalCount"));
		assertEquals(2, shop.getLong("wakeLockTotalTime")); // seconds

		List<BatteryUsageEntry> entries = battery.getBatteryStats();
		assertEquals("Shop", entries.get(0).getName());
		// getValue is expected in mA·s: dividing by 60 twice turns 10800 back into the 3 mAh
		// computed for Shop.
		assertEquals(3.0, entries.get(0).getValue() / 60 / 60, 1e-9);
		assertEquals(75.0, entries.get(0).getPercentOfTotal(), 1e-9);
		assertEquals("News", entries.get(1).getName());
		assertEquals(2, entries.size());

		// A package that is not installed still yields a JSON report, with zero power use, not an
		// error.
		JSONObject unknown = battery.getAppUsagePower("com.example.absent");
		assertEquals(0.0, unknown.getDouble("ApkPowerUse"), 0);
	}

	/** A uid's health stats as the system gives them: CPU and mobile radio charge, partial wake locks. */
	public static HealthStats stats(long cpuMams, long mobileMams, TimerStat... wakeLocks) {
		// The writer is keyed by UidHealthStats.CONSTANTS, so the parsed HealthStats answers to
		// the same measurement and timer keys that BatteryInfo reads.
		HealthStatsWriter writer = new HealthStatsWriter(UidHealthStats.CONSTANTS);
		writer.addMeasurement(UidHealthStats.MEASUREMENT_CPU_POWER_MAMS, cpuMams);
		writer.addMeasurement(UidHealthStats.MEASUREMENT_MOBILE_POWER_MAMS, mobileMams);
		for (int i = 0; i < wakeLocks.length; i++) {
			// Each timer gets its own name (lock0, lock1, ...), so several wake locks stay
			// separate entries under the partial wake lock key.
			writer.addTimers(UidHealthStats.TIMERS_WAKELOCKS_PARTIAL, "lock" + i, wakeLocks[i]);
		}
		// HealthStats is built here from a Parcel, so the writer flattens into one and the read
		// position is rewound to 0; without the rewind, parsing would start after the written
		// data.
		Parcel parcel = Parcel.obtain();
		writer.flattenToParcel(parcel);
		parcel.setDataPosition(0);
		return new HealthStats(parcel);
	}

	/**
	 * Registers a package whose process name equals its package name and whose label is a
	 * non-localized string, so the label reads back without any resources.
	 */
	private static void install(String name, String label, String version, int uid, int flags) {
		PackageInfo info = new PackageInfo();
		info.packageName = name;
		info.versionName = version;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = name;
		info.applicationInfo.processName = name;
		info.applicationInfo.nonLocalizedLabel = label;
		info.applicationInfo.uid = uid;
		info.applicationInfo.flags = flags;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
	}
}
