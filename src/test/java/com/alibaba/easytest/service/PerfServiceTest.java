/*
 * Runs PerfService under Robolectric, targeting this JVM's own pid, and drives its two floating
 * views held on LoginApplication: the collapsed icon floatinghideView and the full panel
 * floatingView. ShadowPss pins the target's PSS, so every memory figure the service reports should
 * read 256.0. setUp starts a BackendServer and fills the shared state: static LoginApplication
 * flags, the user's SharedPreferences, a connected Wi-Fi network and a running-process list. Each
 * test calls start() before touching the panel; tearDown destroys the service and stops the
 * server. The service's samplers only advance when the main looper's clock runs, so checks go
 * through waitFor, which steps that clock while it polls.
 */
package com.alibaba.easytest.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Debug;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.health.SystemHealthManager;
import android.os.health.TimerStat;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ali.user.aliuserlogindemo.LoginApplication;
import com.alibaba.easytest.R;
import com.alibaba.easytest.device.DeviceMonitorTest;
import com.alibaba.easytest.perfcontrol.FeedbackActivity;
import com.alibaba.easytest.perfcontrol.PersonalSettingsActivity;
import com.alibaba.easytest.perfcontrol.RootnotifyActivity;
import com.alibaba.easytest.perfcontrol.SecuritySelectActivity;
import com.alibaba.easytest.perfcontrol.Securityh5Activity;
import com.alibaba.easytest.perfcontrol.WarningThresholdActivity;
import com.alibaba.easytest.perfcontrol.perfBatteryTestReportActivity;
import com.alibaba.easytest.storage.PerfDatabase;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

import backend.BackendServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowSystemHealthManager;
import org.robolectric.shadows.ShadowToast;

/**
 * JOBS 8, 10-16, 21: PerfService started with MainchatActivity's extras, its floating panel and
 * the tools on it. The target is this JVM (its /proc entries); the backend stand-in takes the TCP
 * records.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PerfServiceTest.ShadowPss.class)
public class PerfServiceTest {

	/**
	 * PKG and JOB are matched in stored rows, started intents and TCP records. USER also names the
	 * SharedPreferences file the service reads.
	 */
	private static final String PKG = "com.example.shop", LABEL = "Shop", JOB = "4711", USER = "tester";
	/**
	 * The pid of the running test JVM, so the service samples /proc entries that exist. Both the
	 * prefs and the start intent carry it as a string.
	 */
	private static final int PID = (int) ProcessHandle.current().pid();
	/** PSS of the target as the phone reports it: 256 MB. */
	private static final int PSS_KB = 256 * 1024;

	/** Robolectric has no ActivityManager.getProcessMemoryInfo; the phone gives the target's PSS. */
	@Implements(ActivityManager.class)
	public static class ShadowPss extends ShadowActivityManager {
		/**
		 * Returns a single MemoryInfo whatever pids are asked for, with the whole PSS in otherPss.
		 * Converted to MB, 262144 kB / 1024 gives the 256.0 the assertions expect.
		 */
		@Implementation
		protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
			Debug.MemoryInfo info = new Debug.MemoryInfo();
			info.otherPss = PSS_KB;
			return new Debug.MemoryInfo[] { info };
		}
	}

	/**
	 * A fresh folder for each test, holding the backend's data.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Collects what the service sends; tcpRecords(JOB) reads the records back.
	 */
	private BackendServer backend;
	private LoginApplication app;
	private SharedPreferences prefs;
	/**
	 * Assigned only by start(). captureFileFillsTcpdatas never calls start(), which is why
	 * tearDown checks for null.
	 */
	private ServiceController<PerfService> service;

	@Before
	public void setUp() throws Exception {
		// Listens on ports 80 and 20006 with its data in a new temporary folder; tearDown stops
		// it.
		backend = BackendServer.start(80, 20006, tmp.newFolder("backend"));
		app = (LoginApplication) RuntimeEnvironment.getApplication();
		// These are static and live for the whole JVM, so every test resets them. A flagNet of 0
		// means no weak network is set, and samplingShowsAlarmsStoresAndSends shows that a value
		// of 1 holds back sending.
		LoginApplication.username = USER;
		LoginApplication.flagNet = 0;
		LoginApplication.pidflag = false;
		app.setPackageNameA(PKG);
		// what MainchatActivity and the cloud settings leave in the user's prefs
		prefs = app.getSharedPreferences(USER, Context.MODE_PRIVATE);
		// commit writes synchronously, so the values are in place before start() runs.
		// logcatsetting "on" is what lets logcatRecordIsPosted see its record.
		prefs.edit().putString("packageName", PKG).putString("processName", LABEL).putString("pid", "" + PID)
				.putString("jobid", JOB).putString("username", USER).putString("email", "tester@mail.example")
				.putString("logcatsetting", "on").commit();
		// Registers Wi-Fi as connected and also makes it the active network, so both kinds of
		// lookup report a live connection.
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		shadowOf(cm).setActiveNetworkInfo(wifi);
		// Lists the target as a running process under PKG with this JVM's pid.
		ActivityManager.RunningAppProcessInfo target = new ActivityManager.RunningAppProcessInfo(PKG, PID, null);
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Arrays.asList(target));
	}

	@After
	public void tearDown() {
		// Null when the test never started the service.
		if (service != null) {
			service.destroy();
		}
		backend.stop();
	}

	/**
	 * Uses the same keys as the prefs. The uid 10123 is the one batteryTestEndsInItsReport
	 * installs the target under. create() is followed by a single startCommand with startId 1.
	 */
	private void start() {
		Intent intent = new Intent(app, PerfService.class).putExtra("uid", 10123).putExtra("pid", "" + PID)
				.putExtra("packageName", PKG).putExtra("processName", LABEL).putExtra("jobid", JOB)
				.putExtra("username", USER);
		service = Robolectric.buildService(PerfService.class, intent).create().startCommand(0, 1);
	}

	/** JOB 8: samples shown, alarm on, off and on, stored, and sent only while no weak network is on. */
	@Test
	public void samplingShowsAlarmsStoresAndSends() throws Exception {
		// thresholds from the cloud, partly set: CPU 1000 %, memory 100 MB, the bell once per alarm
		prefs.edit().putString("threshhold", "{\"cpu\":\"1000\",\"mem\":\"100\",\"duration\":\"1\"}").commit();
		// A flagNet of 1 marks a weak network as on; it is reset to 0 near the end so the held
		// samples can go out.
		LoginApplication.flagNet = 1;
		start();
		View open = app.floatinghideView.findViewById(R.id.open);
		assertTrue("the panel starts as its icon", open.isShown());
		// The 100 MB memory threshold is below the 256 MB PSS, so the collapsed icon should switch
		// to the alarm drawable.
		waitFor("memory alarm icon", () -> resId(open.getBackground()) == R.drawable.m_alarm);
		// The memory threshold parsed from the prefs JSON is exposed as 100.
		assertEquals(100, app.getProcmemoremote());
		// Reaches the service's SoundPool by reflection through the perfHandlerThread and
		// alarmPlayer fields, using their declared names.
		Object soundPool = field(field(field(service.get(), "perfHandlerThread"), "alarmPlayer"), "soundPool");
		ShadowSoundPool bell = Shadow.extract(soundPool);
		bell.notifyResourceLoaded(R.raw.a, true); // each ring loads the sound; it plays once loaded
		// With duration 1 in the thresholds, one alarm is expected to give exactly one playback.
		assertEquals("the bell rang once", 1, bell.getResourcePlaybacks(R.raw.a).size());

		// At 1000 MB the 256 MB PSS sits under the threshold, so the icon must go back to apkicon.
		app.setProcmemoremote(1000);
		waitFor("alarm off", () -> resId(open.getBackground()) == R.drawable.apkicon);

		open.performClick();
		View panel = app.floatingView;
		assertTrue(panel.isShown());
		TextView memory = panel.findViewById(R.id.current_memory);
		// Only the prefix is checked: the MB figure followed by "(" and whatever the panel
		// appends.
		waitFor("figures on the panel", () -> memory.getText().toString().startsWith("256.0("));
		assertEquals(LABEL, ((TextView) panel.findViewById(R.id.packagename)).getText().toString());
		// No traffic is expected. Dropping ".0" lets both "0/0" and "0.0/0.0" pass.
		assertEquals("0/0", ((TextView) panel.findViewById(R.id.current_network)).getText().toString().replace(".0", ""));
		ImageView memIcon = panel.findViewById(R.id.memdes);
		assertEquals(R.drawable.info_mem, resId(memIcon.getDrawable()));

		// Back down to 100 MB, below 256, so the open panel's memory icon should change to its
		// question variant.
		app.setProcmemoremote(100);
		waitFor("memory alarm on the open panel", () -> resId(memIcon.getDrawable()) == R.drawable.info_mem_ques);
		bell.clearPlayed();
		bell.notifyResourceLoaded(R.raw.a, true);
		assertEquals("the bell rang again after the alarm was off", 2, bell.getResourcePlaybacks(R.raw.a).size());

		// Samples pile up in the Perf table; rows() reopens the database on every poll.
		waitFor("five samples stored", () -> rows().size() >= 5);
		assertEquals("256.0", rows().get(0).get("processMem"));
		assertEquals(PKG, rows().get(0).get("packageName"));
		// Rows are being stored while flagNet is 1, yet no batch of five may have reached the
		// backend.
		assertTrue("nothing sent while a weak network is on", batches().isEmpty());
		LoginApplication.flagNet = 0;
		// Once flagNet is 0 the held samples may be sent; batches() counts only records whose
		// Count is "5".
		waitFor("a batch of five on the TCP port", () -> !batches().isEmpty());
		String batch = batches().get(0);
		// Splitting on the uidMem entry gives one more piece than there are matches, so length - 1
		// counts them: five samples give 6 pieces.
		assertEquals(5, batch.split("\"uidMem\":\"256.0\"").length - 1);
		assertTrue(batch, batch.contains("\"packageName\":\"" + PKG + "\"") && batch.contains("\"jobid\":\"" + JOB + "\""));
	}

	/** JOB 21: LogcatService2 (started by PerfService) posts its record when the setting is on. */
	@Test
	public void logcatRecordIsPosted() throws Exception {
		start();
		// The whole record must match exactly: Count holds "jobid=4711", jobid is an unquoted
		// number and logstr is empty.
		String record = "{\"Count\":\"jobid=" + JOB + "\",\"jobid\":" + JOB + ",\"logstr\":\"\"}";
		waitFor("logcat record", () -> backend.tcpRecords(JOB).contains(record));
	}

	/** JOBS 11-16, 19: the panel's own controls and the tools that need no root. */
	@Test
	public void panelButtonsDoTheirJobs() throws Exception {
		start();
		View open = app.floatinghideView.findViewById(R.id.open);
		View panel = app.floatingView;
		open.performClick();
		// Going by these assertions, flagview is 0 while the panel is open and 1 while it is
		// collapsed.
		assertTrue(panel.isShown() && !open.isShown() && app.flagview == 0);
		View tools = panel.findViewById(R.id.tools);
		// Each click on the pull-up button toggles the tools area between VISIBLE and GONE.
		panel.findViewById(R.id.imgbtn_pullup).performClick();
		assertEquals(View.VISIBLE, tools.getVisibility());
		panel.findViewById(R.id.imgbtn_pullup).performClick();
		assertEquals(View.GONE, tools.getVisibility());
		panel.findViewById(R.id.hide).performClick();
		assertTrue(open.isShown() && !panel.isShown() && app.flagview == 1);

		// Pairs each button id with the activity it should start. Back has null because it only
		// collapses the panel and starts nothing.
		Object[][] screens = { { R.id.feedbackitem, FeedbackActivity.class }, { R.id.apkperfermance, SecuritySelectActivity.class },
				{ R.id.h5perfermance, Securityh5Activity.class }, { R.id.wornset, WarningThresholdActivity.class },
				{ R.id.personalsettings, PersonalSettingsActivity.class }, { R.id.back, null } };
		for (Object[] screen : screens) {
			// Every button collapses the panel, so it is reopened before each click.
			open.performClick();
			panel.findViewById((Integer) screen[0]).performClick();
			assertTrue("collapsed after " + screen[1], open.isShown() && !panel.isShown());
			// getNextStartedActivity also removes the intent from the queue, so each round sees
			// only what its own click started.
			Intent started = shadowOf(app).getNextStartedActivity();
			assertEquals(screen[1] == null ? null : ((Class<?>) screen[1]).getName(),
					started == null ? null : started.getComponent().getClassName());
			// The security-select screen must also receive the package and the job id as extras.
			if (screen[1] == SecuritySelectActivity.class) {
				assertEquals(PKG, started.getStringExtra("packagename"));
				assertEquals(JOB, started.getStringExtra("jobid"));
			}
		}

		open.performClick();
		// Clicks the three info icons in order; each must show an AlertDialog with the title at
		// the same index.
		int[] descriptions = { R.id.cpudes, R.id.memdes, R.id.netdes };
		String[] titles = { "Cpu数值计算说明", "Mem数值计算说明", "Out/In数值计算说明" };
		for (int i = 0; i < 3; i++) {
			panel.findViewById(descriptions[i]).performClick();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertTrue(dialog.isShowing());
			assertEquals(titles[i], shadowOf(dialog).getTitle().toString());
		}

		// JOB 16: Wi-Fi (and mobile data where the system lets apps) off, then on again
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		// Starts with Wi-Fi on so that the first click has something to turn off.
		wifi.setWifiEnabled(true);
		ImageView offline = panel.findViewById(R.id.offline);
		offline.performClick();
		assertFalse(wifi.isWifiEnabled());
		assertEquals(R.drawable.network0, resId(offline.getDrawable()));
		// Times the second click in real time: it must return in under 2 s even though the network
		// is coming back.
		long clicked = System.nanoTime();
		offline.performClick();
		assertTrue("the UI thread is not held while the network comes back", System.nanoTime() - clicked < 2_000_000_000L);
		assertTrue(wifi.isWifiEnabled());
		// Four seconds of looper time let the delayed icon update run; network1 marks the network
		// as restored.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertEquals(R.drawable.network1, resId(offline.getDrawable()));
	}

	/** JOBS 10-14: with no root (no Android su here) every root tool ends in its notice. */
	@Test
	public void rootToolsEndInTheirNoRootPath() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		start();
		View open = app.floatinghideView.findViewById(R.id.open);
		View panel = app.floatingView;
		// Each of these four tools must start RootnotifyActivity and collapse the panel.
		int[] rootTools = { R.id.logcatitem, R.id.screenshot, R.id.monkey, R.id.badnet };
		for (int id : rootTools) {
			open.performClick();
			panel.findViewById(id).performClick();
			Intent started = shadowOf(app).getNextStartedActivity();
			assertEquals(RootnotifyActivity.class.getName(), started.getComponent().getClassName());
			assertTrue(open.isShown() && !panel.isShown());
		}
		// The bad-network tool must leave flagNet at the 0 set in setUp.
		assertEquals("no weak network was set", 0, LoginApplication.flagNet);
		open.performClick();
		// tcpdump is expected to show a toast instead, and no packets may appear in Tcpdatas.
		panel.findViewById(R.id.tcpdump).performClick();
		assertEquals("手机未root，tcpdump功能需要手机root才能使用", ShadowToast.getTextOfLatestToast());
		assertTrue(PerfService.Tcpdatas.isEmpty());
	}

	/** JOB 15: the battery test runs from the panel; its end opens the report with the figures. */
	@Test
	public void batteryTestEndsInItsReport() throws Exception {
		// Installs the target under uid 10123, the uid the start intent passes, so health stats
		// can be found for it.
		PackageInfo target = new PackageInfo();
		target.packageName = PKG;
		target.applicationInfo = new ApplicationInfo();
		target.applicationInfo.packageName = PKG;
		target.applicationInfo.uid = 10123;
		shadowOf(app.getPackageManager()).installPackage(target);
		ShadowSystemHealthManager health = Shadow.extract(app.getSystemService(SystemHealthManager.class));
		// Starting health stats for that uid: one timer with count 1 and time 1000.
		health.addHealthStatsForUid(10123, DeviceMonitorTest.stats(0, 0, new TimerStat(1, 1000)));
		start();
		View open = app.floatinghideView.findViewById(R.id.open);
		View panel = app.floatingView;
		open.performClick();
		ImageView rateTest = panel.findViewById(R.id.rate_test);
		rateTest.performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The setup dialog shows the default of 720 minutes, the same value expected under
		// remotetime in the prefs at the end.
		assertEquals("设定时长(720分钟)", ((TextView) dialog.findViewById(R.id.batterytestdiscription2)).getText().toString());
		// Confirming must close the setup dialog, open a notice dialog containing
		// notifyremoteknow, and show the start toast.
		dialog.findViewById(R.id.pertbatterytestok).performClick();
		assertFalse(dialog.isShowing());
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.notifyremoteknow) != null);
		assertEquals("静默测试开始!", ShadowToast.getTextOfLatestToast());
		// As used here, status 2 means running, and the maximum memory figure already reads 256.0
		// from the pinned PSS.
		waitFor("test running with figures", () -> app.getperfBattaryTestStatus() == 2
				&& "256.0".equals(app.getperfBattaryTestMaxMonery()));
		assertEquals(R.drawable.rate_test_visit, resId(rateTest.getDrawable()));

		panel.findViewById(R.id.back).performClick(); // collapsed when the timer ends
		// Drops the activities started so far, so the check below sees only the report.
		shadowOf(app).clearNextStartedActivities();
		// Read from the service's batteryTestTask field. Running its timerTask directly ends the
		// test without waiting out the 720 minutes.
		BatteryTestPanel batteryTest = (BatteryTestPanel) field(service.get(), "batteryTestTask");
		// 6 s more of partial wake locks during the test
		health.addHealthStatsForUid(10123, DeviceMonitorTest.stats(0, 0, new TimerStat(1, 1000), new TimerStat(2, 6000)));
		batteryTest.timerTask.run();
		waitFor("report opened", () -> shadowOf(app).peekNextStartedActivity() != null);
		assertEquals(perfBatteryTestReportActivity.class.getName(),
				shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		// Status 0 means the test has ended. The duration is hours with 时, two-digit minutes with
		// 分 and two-digit seconds with 秒, here under one minute.
		assertEquals(0, app.getperfBattaryTestStatus());
		assertTrue(app.getperfBattaryTestDuration(), app.getperfBattaryTestDuration().matches("0时00分\\d\\d秒"));
		assertEquals("0", app.getperfBattaryTestTotalBatteryUse());
		// The average memory is formatted with two decimals: 256.00.
		assertEquals("256.00", app.getperfBattaryTestAvgMonery());
		assertEquals("6", app.getperfWakeLockTotalTime()); // the report shows it as "6秒"
		assertEquals("2", app.getperfWakeLockTotalCount());
		assertEquals("720", prefs.getString("remotetime", ""));
		// The rate-test icon returns to its idle drawable.
		assertEquals(R.drawable.rate_test, resId(rateTest.getDrawable()));
	}

	/** JOB 12: where a capture ends, the pcap is read into PerfService.Tcpdatas. */
	@Test
	public void captureFileFillsTcpdatas() throws Exception {
		// Room for a little-endian pcap file: a 24-byte global header plus two records of a
		// 16-byte record header and a 54-byte frame, 24 + 2 * 70 = 164 bytes.
		ByteBuffer pcap = ByteBuffer.allocate(24 + 2 * 70).order(ByteOrder.LITTLE_ENDIAN);
		// Global header fields in order: magic, version 2.4, two zero fields, snapshot length
		// 65535 and link type 1.
		pcap.putInt(0xa1b2c3d4).putShort((short) 2).putShort((short) 4).putInt(0).putInt(0).putInt(65535).putInt(1);
		for (int i = 0; i < 2; i++) {
			// Record header: seconds, 0 microseconds, and a captured and original length of 54
			// each.
			pcap.putInt(1700000000 + i).putInt(0).putInt(54).putInt(54);
			ByteBuffer frame = ByteBuffer.allocate(54); // Ethernet, IPv4, TCP SYN with no payload
			// The frame is 14 bytes of Ethernet (zero MACs, type 0x0800), 20 of IPv4 (total length
			// 40, TTL 64, protocol 6) and 20 of TCP from port 40000 to 443 (offset byte 0x50).
			// That gives 14 + 20 + 20 = 54, with destination 198.51.100.(7 + i).
			frame.put(new byte[12]).putShort((short) 0x0800).put((byte) 0x45).put((byte) 0).putShort((short) 40)
					.putInt(0).put((byte) 64).put((byte) 6).putShort((short) 0)
					.put(new byte[] { (byte) 192, 0, 2, 10 }).put(new byte[] { (byte) 198, 51, 100, (byte) (7 + i) })
					.putShort((short) 40000).putShort((short) 443).putInt(1000).putInt(0).put((byte) 0x50).put((byte) 0x02)
					.putShort((short) 65535).putInt(0);
			pcap.put(frame.array());
		}
		File file = tmp.newFile("tcpdumpresult.pcap");
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(pcap.array());
		}
		// The null entry must be replaced, since the wait below requires exactly 2 entries.
		PerfService.Tcpdatas.add(null); // a previous capture's packets are replaced
		// Built directly with the prefs, a main-looper Handler and the label; the service is not
		// started in this test.
		TcpdumpFloatViewOperation tcpdump = new TcpdumpFloatViewOperation(prefs, new Handler(Looper.getMainLooper()), LABEL);
		// The result is polled with waitFor rather than checked straight after the call.
		tcpdump.analyzeCapture(app, file.getPath());
		try {
			waitFor("packets parsed", () -> PerfService.Tcpdatas.size() == 2);
			assertEquals("192.0.2.10", PerfService.Tcpdatas.get(0).getSrcIp());
			// The second packet has i = 1, so its destination ends in 7 + 1 = 8.
			assertEquals("198.51.100.8", PerfService.Tcpdatas.get(1).getDstIp());
		} finally {
			// Stops the analyzer and empties the static list, so later tests in this JVM start
			// with an empty Tcpdatas.
			tcpdump.analyzer.stop();
			PerfService.Tcpdatas.clear();
		}
	}

	/**
	 * Opens and closes a new PerfDatabase on every call. GetObjectsList gives null for an empty
	 * table, as PerfDatabaseTest shows, and that becomes an empty list here.
	 */
	private List<HashMap<String, String>> rows() {
		PerfDatabase db = new PerfDatabase(app);
		ArrayList<HashMap<String, String>> rows = db.GetObjectsList("select * from Perf");
		db.close();
		return rows == null ? new ArrayList<HashMap<String, String>>() : rows;
	}

	/**
	 * From everything the backend holds under JOB, keeps only the records whose Count is "5", the
	 * batches of five samples.
	 */
	private List<String> batches() {
		List<String> batches = new ArrayList<String>();
		for (String record : backend.tcpRecords(JOB)) {
			if (record.startsWith("{\"Count\":\"5\"")) {
				batches.add(record);
			}
		}
		return batches;
	}

	/**
	 * The resource id the Drawable was created from, read from its Robolectric shadow; used to
	 * tell the icons apart.
	 */
	private static int resId(Drawable drawable) {
		return shadowOf(drawable).getCreatedFromResId();
	}

	/**
	 * Looks only at fields declared on the owner's own class; an inherited field makes
	 * getDeclaredField throw NoSuchFieldException.
	 */
	private static Object field(Object owner, String name) throws Exception {
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	/**
	 * Lets the service's clock run (its samplers post themselves with delays, on Robolectric's
	 * clock) and runs the main looper (the panel's messages) until the condition holds, at most
	 * 20 s.
	 */
	private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		// The deadline is wall-clock time. Each round sleeps 25 ms for the service's own threads
		// and steps the main looper 100 ms, so 20 s allows at most about 800 rounds.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out: " + what, System.currentTimeMillis() < end);
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
	}
}
