package com.alibaba.easytest.perfcontrol;

import static com.ali.user.LoginTests.typeAndPress;
import static com.ali.user.LoginTests.waitFor;
import static com.ali.user.LoginTests.waitForStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.widget.ListView;

import com.ali.user.LoginTests;
import com.ali.user.aliuserlogindemo.LoginApplication;
import com.ali.user.mobile.ui.custom.activity.LoginActivity;
import com.alibaba.easytest.R;

import backend.BackendServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's start: SplashActivity with LoginApplication. The end-to-end test is the start as a
 * person runs it (README, "Starting the app"): mvn -B test -Dtest=AppStartTest#startSignInAndMainScreen
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	private static final long HOUR = 3600 * 1000L;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private final Application app = RuntimeEnvironment.getApplication();
	private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
	private BackendServer backend;

	@After
	public void tearDown() throws Exception {
		for (ActivityController<? extends Activity> screen : screens) {
			screen.pause().stop().destroy();
		}
		if (backend != null) {
			backend.stop();
		}
		LoginTests.resetLocalBroadcasts();
	}

	@Test
	public void loginUnder24HoursOldOpensTheMainScreenAfter3Seconds() {
		lastLogin("bob", System.currentTimeMillis() - 23 * HOUR);
		SplashActivity splash = splash();

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
		assertNull(shadowOf(app).getNextStartedActivity());
		assertFalse(splash.isFinishing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		Intent main = shadowOf(app).getNextStartedActivity();
		assertEquals(MainchatActivity.class.getName(), main.getComponent().getClassName());
		assertEquals("bob", LoginApplication.username);
		assertTrue(LoginApplication.loginsession);
		assertTrue(splash.isFinishing());
	}

	@Test
	public void noEarlierLoginOrOneOlderThan24HoursOpensTheLoginScreen() {
		splash();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		waitForStarted(app, LoginActivity.class.getName());
		assertFalse(LoginApplication.loginsession);

		lastLogin("bob", System.currentTimeMillis() - 25 * HOUR);
		LoginApplication.loginsession = true;
		splash();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		waitForStarted(app, LoginActivity.class.getName());
		assertFalse(LoginApplication.loginsession);
	}

	/** Splash, login screen, sign-in, main screen with the installed apps. */
	@Test
	public void startSignInAndMainScreen() throws Exception {
		backend = BackendServer.start(80, 20006, tmp.newFolder("backend"));
		install("com.example.shop", "Shop");
		splash();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

		Intent loginIntent = waitForStarted(app, LoginActivity.class.getName());
		LoginActivity login = start(LoginActivity.class, loginIntent);
		typeAndPress(login, "grace@example.com", "pw-grace", R.id.loginButton);

		Intent mainIntent = waitForStarted(app, MainchatActivity.class.getName());
		assertEquals("grace@example.com", LoginApplication.username);
		waitFor(login::isFinishing);
		MainchatActivity main = start(MainchatActivity.class, mainIntent);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300)); // onResume's list load
		ListView apps = main.findViewById(R.id.listview);
		assertEquals(1, apps.getAdapter().getCount());

		// the next start within 24 h goes straight to the main screen
		splash();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(MainchatActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	private void lastLogin(String username, long time) {
		app.getSharedPreferences("users", Context.MODE_PRIVATE).edit().putString("username", username)
				.putLong("logintime", time).commit();
	}

	private SplashActivity splash() {
		return start(SplashActivity.class, new Intent(app, SplashActivity.class));
	}

	private <T extends Activity> T start(Class<T> type, Intent intent) {
		ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
		screens.add(screen);
		return screen.get();
	}

	private void install(String pkg, String label) {
		ApplicationInfo ai = new ApplicationInfo();
		ai.packageName = pkg;
		ai.processName = pkg;
		ai.nonLocalizedLabel = label;
		PackageInfo pi = new PackageInfo();
		pi.packageName = pkg;
		pi.versionName = "1.0";
		pi.applicationInfo = ai;
		shadowOf(app.getPackageManager()).installPackage(pi);
	}
}
