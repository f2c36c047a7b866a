/*
 * Tests the settings screens that store a value in the "tester" prefs and push it to the backend
 * profile. setUp sends the device GET and loads the cloud setting first, so the user's profile is
 * in place before any screen writes. Each test acts on a screen, checks the prefs right after the
 * click or pause, and then uses awaitProfile to wait until the server shows the same value. The
 * brand prompt test also covers the signed-out case by collecting uncaught exceptions from any
 * thread the click starts.
 */
package com.alibaba.easytest.perfcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ali.user.aliuserlogindemo.LoginApplication;
import com.alibaba.easytest.R;
import com.alibaba.easytest.http.CloudConfigManager;
import com.alibaba.easytest.http.HttpPoster;
import com.alibaba.easytest.service.UrlConfig;

import backend.BackendServer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * JOBS 9 and 19: the screens that change a user setting save it in the user's prefs and send it
 * to the backend (CloudConfigManager.updateConfigBytype). The user is known to the backend and
 * its profile read at start, as the main screen does.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingScreensTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private BackendServer server;
	private LoginApplication app;
	private SharedPreferences prefs;

	@Before
	public void setUp() throws Exception {
		server = BackendServer.start(80, 20006, tmp.newFolder());
		app = (LoginApplication) RuntimeEnvironment.getApplication();
		LoginApplication.username = "tester";
		// The GET carries clientId and username, and getCloudSetting must return true before the
		// prefs handle is taken.
		HttpPoster.doHttpGet(UrlConfig.getupphonefoinfoUrl() + "clientId=device-1&username=tester");
		assertTrue(new CloudConfigManager(app, "tester").getCloudSetting("tester"));
		prefs = app.getSharedPreferences("tester", 0);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Polls the server profile every 50 ms, up to 200 times, until key holds value, then asserts.
	 * A value that never arrives fails with the last one seen. value must not be null, since
	 * equals is called on it.
	 */
	private void awaitProfile(String key, String value) throws InterruptedException {
		for (int i = 0; i < 200 && !value.equals(server.profile("tester").get(key)); i++) {
			Thread.sleep(50);
		}
		assertEquals(value, server.profile("tester").get(key));
	}

	@Test
	public void thresholdsFollowTheSeekbarsAndBellAndAreSavedOnPause() throws Exception {
		ActivityController<WarningThresholdActivity> screen = Robolectric.buildActivity(WarningThresholdActivity.class)
				.setup();
		WarningThresholdActivity a = screen.get();
		CheckBox bell = (CheckBox) a.findViewById(R.id.alarmbell_switch);
		// The box is forced off first so that the click turns it on, whatever state the screen
		// loaded.
		bell.setChecked(false);
		bell.performClick();
		assertTrue(app.getAlarmBellSwitchStatus());
		assertTrue(a.findViewById(R.id.alarmbell_duration_seekbar).isEnabled());
		((SeekBar) a.findViewById(R.id.alarmbell_duration_seekbar)).setProgress(10);
		((SeekBar) a.findViewById(R.id.app_cpu_seekbar)).setProgress(80);
		((SeekBar) a.findViewById(R.id.app_memory_seekbar)).setProgress(512);
		((SeekBar) a.findViewById(R.id.app_upstream_traffic_seekbar)).setProgress(100);
		((SeekBar) a.findViewById(R.id.app_downstream_traffic_seekbar)).setProgress(200);
		// Each setProgress call updates the application's value at once, before any pause, and the
		// progress is kept as is: 512 on the memory bar reads back as 512.
		assertEquals(10, app.getAlarmBellDuration());
		assertEquals(80, app.getProccpuremote());
		assertEquals(512, app.getProcmemoremote());
		assertEquals(100, app.getProctxremote());
		assertEquals(200, app.getProcrxremote());
		assertEquals("80%", ((TextView) a.findViewById(R.id.app_cpu_tip)).getText().toString());
		assertTrue(((TextView) a.findViewById(R.id.app_memory_tip)).getText().toString().startsWith("512M "));

		// The JSON is written on pause. The assertion compares whole strings, so key order and
		// formatting must match exactly in both the prefs and the profile.
		screen.pause();
		String expected = "{\"bellSwitch\":true,\"duration\":10,\"cpu\":80,\"mem\":512,\"sent\":100,\"recv\":200}";
		assertEquals(expected, prefs.getString("threshhold", null));
		awaitProfile("threshhold", expected);
	}

	@Test
	public void brandPromptsRecordTheirTagflagAndKnowCloses() throws Exception {
		// Each row holds the prompt class, the record button id, the know button id, a fragment
		// the tagflag JSON must contain, and whether recording finishes the screen.
		Object[][] prompts = {
				{ HuaweinotifyActivity.class, R.id.notifyhuaweirecord, R.id.notifyhuaweiknow, "\"huawei\":1", true },
				{ MeizunotifyActivity.class, R.id.notifymeizurecord, R.id.notifymeizuknow, "\"meizu\":1", true },
				// Mui keeps its dialog open after recording; only "know" closes it
				{ MuinotifyActivity.class, R.id.notifymuirecord, R.id.notifymuiknow, "\"xiaomi\":1", false } };
		for (Object[] p : prompts) {
			@SuppressWarnings("unchecked")
			Activity prompt = Robolectric.buildActivity((Class<? extends Activity>) p[0]).setup().get();
			prompt.findViewById((Integer) p[1]).performClick();
			String tagflag = prefs.getString("tagflag", "");
			assertTrue(tagflag, tagflag.startsWith("{") && tagflag.contains((String) p[3]));
			assertEquals(p[4], prompt.isFinishing());
			awaitProfile("tagflag", tagflag);
			// A second instance is built because the first may already be finishing. Its know
			// button must finish it for every brand.
			Activity again = Robolectric.buildActivity((Class<? extends Activity>) p[0]).setup().get();
			again.findViewById((Integer) p[2]).performClick();
			assertTrue(again.isFinishing());
		}

		// nobody signed in: the Huawei prompt records nothing and its worker does not die
		LoginApplication.username = null;
		// Uncaught exceptions from any thread are collected instead of ending the thread silently,
		// so a worker that throws shows up in the final assertion.
		final List<Throwable> died = new ArrayList<Throwable>();
		Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> died.add(e));
		try {
			// The threads alive before the click are noted, so only threads started afterwards are
			// joined, each for up to five seconds, before died is checked.
			Set<Thread> before = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
			Activity huawei = Robolectric.buildActivity(HuaweinotifyActivity.class).setup().get();
			huawei.findViewById(R.id.notifyhuaweirecord).performClick();
			for (Thread t : Thread.getAllStackTraces().keySet()) {
				if (!before.contains(t)) {
					t.join(5000);
				}
			}
			assertTrue(huawei.isFinishing());
		} finally {
			// The previous handler is restored even if an assertion fails, so later tests keep the
			// normal handling.
			Thread.setDefaultUncaughtExceptionHandler(old);
		}
		// Comparing against an empty list makes a failure print every exception that was
		// collected.
		assertEquals(new ArrayList<Throwable>(), died);
	}

	@Test
	public void emailSettingIsSavedSentAndOpensTheMainScreen() throws Exception {
		NotifySettingActivity a = Robolectric.buildActivity(NotifySettingActivity.class).setup().get();
		// The first click, with the field still empty, shows a prompt and leaves the screen open.
		a.findViewById(R.id.notifymailbutton).performClick();
		assertEquals("请输入您的工作邮箱", ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());

		((EditText) a.findViewById(R.id.notifymail)).setText(" Tester@Mail.example ");
		a.findViewById(R.id.notifymailbutton).performClick();
		assertEquals("tester@mail.example", prefs.getString("email", null));
		Intent main = shadowOf(a).getNextStartedActivity();
		assertEquals(MainchatActivity.class.getName(), main.getComponent().getClassName());
		// The main screen is started as a new task and the settings screen finishes.
		assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		assertTrue(a.isFinishing());
		awaitProfile("email", "tester@mail.example");
	}

	@Test
	public void rootNoticeClosesAndPersonalSettingsAreShownAndSaved() throws Exception {
		RootnotifyActivity notice = Robolectric.buildActivity(RootnotifyActivity.class).setup().get();
		notice.findViewById(R.id.notifyrootknow).performClick();
		assertTrue(notice.isFinishing());

		// Seeding "0" and "off" shows how values map to boxes: "0" displays as a checked
		// transparent box and "off" as an unchecked logcat box. After one click each, they save as
		// "1" and "on".
		prefs.edit().putString("transparent", "0").putString("logcatsetting", "off")
				.putString("email", "old@mail.example").commit();
		PersonalSettingsActivity a = Robolectric.buildActivity(PersonalSettingsActivity.class).setup().get();
		CheckBox transparent = (CheckBox) a.findViewById(R.id.settings_transparent);
		CheckBox logcat = (CheckBox) a.findViewById(R.id.settings_logcat);
		EditText email = (EditText) a.findViewById(R.id.settings_email);
		assertTrue(transparent.isChecked());
		assertFalse(logcat.isChecked());
		assertEquals("old@mail.example", email.getText().toString());

		transparent.performClick();
		logcat.performClick();
		email.setText("new@mail.example");
		// Save writes all three values to the prefs before finishing. The test waits for the email
		// to reach the server, then checks the other two values there without waiting.
		a.findViewById(R.id.settings_save).performClick();
		assertTrue(a.isFinishing());
		assertEquals("1", prefs.getString("transparent", null));
		assertEquals("on", prefs.getString("logcatsetting", null));
		assertEquals("new@mail.example", prefs.getString("email", null));
		awaitProfile("email", "new@mail.example");
		assertEquals("1", server.profile("tester").get("transparent"));
		assertEquals("on", server.profile("tester").get("logcatsetting"));
	}
}
