/*
 * Drives the app's start sequence through Robolectric. SplashActivity waits three seconds, then
 * opens either the main screen or the login screen, depending on the user name and login time
 * stored in the "users" preferences. The tests set that state with lastLogin and open every screen
 * through start, so tearDown can pause, stop and destroy it. They move the main looper's clock
 * with idleFor instead of sleeping. The end-to-end test adds a local backend server and walks
 * through sign-in, the e-mail step and the main screen's app list.
 */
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
import android.widget.EditText;
import android.widget.ListView;

import com.ali.user.LoginTests;
import com.ali.user.aliuserlogindemo.LoginApplication;
import com.ali.user.mobile.ui.custom.activity.LoginActivity;
import com.ali.user.mobile.ui.widget.AUAutoCompleteTextView;
import com.ali.user.mobile.ui.widget.AUInputBox;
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

	/**
	 * One hour in milliseconds, used to place the last login 23 or 25 hours back, on either side
	 * of the 24-hour limit.
	 */
	private static final long HOUR = 3600 * 1000L;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Every controller built by start is kept here so tearDown can end each screen's lifecycle,
	 * whichever test created it.
	 */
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
		// A login 23 hours old lies inside the 24-hour window, so the stored user must be signed
		// in without the login screen.
		lastLogin("bob", System.currentTimeMillis() - 23 * HOUR);
		SplashActivity splash = splash();

		// At 2900 ms nothing has been started and the splash is still open; the next 100 ms
		// crosses the 3000 ms delay, after which the main screen's intent must be there.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
		assertNull(shadowOf(app).getNextStartedActivity());
		assertFalse(splash.isFinishing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		Intent main = shadowOf(app).getNextStartedActivity();
		assertEquals(MainchatActivity.class.getName(), main.getComponent().getClassName());
		// Opening the main screen also sets the static user name and login flag from the stored
		// login.
		assertEquals("bob", LoginApplication.username);
		assertTrue(LoginApplication.loginsession);
		assertTrue(splash.isFinishing());
	}

	@Test
	public void noEarlierLoginOrOneOlderThan24HoursOpensTheLoginScreen() {
		// With no stored login, the splash leads to LoginActivity and loginsession stays false.
		splash();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		waitForStarted(app, LoginActivity.class.getName());
		assertFalse(LoginApplication.loginsession);

		lastLogin("bob", System.currentTimeMillis() - 25 * HOUR);
		// loginsession is set to true by hand, so the false that follows shows the splash clears
		// it for a login 25 hours old.
		LoginApplication.loginsession = true;
		splash();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		waitForStarted(app, LoginActivity.class.getName());
		assertFalse(LoginApplication.loginsession);
	}

	/** Splash, login screen, sign-in, the e-mail step of a new account, main screen with the installed apps. */
	@Test
	public void startSignInAndMainScreen() throws Exception {
		backend = BackendServer.start(80, 20006, tmp.newFolder("backend"));
		// One installed app, so the main screen's list is expected to have exactly one row.
		install("com.example.shop", "Shop");
		LoginActivity login = signInFromTheSplash("grace@example.com", "pw-grace");

		// A new account has no e-mail yet, so sign-in must go to NotifySettingActivity rather than
		// the main screen, and the login screen must finish.
		Intent emailIntent = waitForStarted(app, NotifySettingActivity.class.getName());
		assertEquals("grace@example.com", LoginApplication.username);
		waitFor(login::isFinishing);
		// Robolectric only records started intents; each screen has to be built from its intent
		// with start before it can be used.
		NotifySettingActivity email = start(NotifySettingActivity.class, emailIntent);
		((EditText) email.findViewById(R.id.notifymail)).setText("grace@mail.example");
		email.findViewById(R.id.notifymailbutton).performClick();
		// The e-mail is stored at once in preferences named after the account, and later in the
		// backend profile, so the backend check is polled with waitFor.
		assertEquals("grace@mail.example", app.getSharedPreferences("grace@example.com", Context.MODE_PRIVATE)
				.getString("email", null));
		waitFor(() -> backend.profile("grace@example.com") != null
				&& "grace@mail.example".equals(backend.profile("grace@example.com").get("email")));

		Intent mainIntent = waitForStarted(app, MainchatActivity.class.getName());
		MainchatActivity main = start(MainchatActivity.class, mainIntent);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300)); // onResume's list load
		ListView apps = main.findViewById(R.id.listview);
		assertEquals(1, apps.getAdapter().getCount());

		// the next start within 24 h goes straight to the main screen
		splash();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(MainchatActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		// and so does the next sign-in of that account: its e-mail is known
		lastLogin("grace@example.com", System.currentTimeMillis() - 25 * HOUR);
		// A null account keeps the one the login page offers from its history, which must be the
		// account just used for the password to match.
		signInFromTheSplash(null, "pw-grace");
		waitForStarted(app, MainchatActivity.class.getName());
	}

	/** account null: the one the login page offers. */
	private LoginActivity signInFromTheSplash(String account, String password) {
		splash();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		// waitForStarted returns the LoginActivity intent the splash started, which is then built
		// into a live screen.
		LoginActivity login = start(LoginActivity.class, waitForStarted(app, LoginActivity.class.getName()));
		// the page is ready once its account history is read
		waitFor(() -> ((AUAutoCompleteTextView) login.findViewById(R.id.accountInput)).getInputView().getAdapter() != null);
		// With an account given, typeAndPress fills the fields and presses the button; without
		// one, only the password is typed and the offered account is kept.
		if (account != null) {
			typeAndPress(login, account, password, R.id.loginButton);
		} else { // the account the page offers from its history
			((AUInputBox) login.findViewById(R.id.passwordInput)).getEtContent().setText(password);
			login.findViewById(R.id.loginButton).performClick();
		}
		return login;
	}

	private void lastLogin(String username, long time) {
		// The splash reads these two values from the "users" file: the user name and the login
		// time in milliseconds since the epoch.
		app.getSharedPreferences("users", Context.MODE_PRIVATE).edit().putString("username", username)
				.putLong("logintime", time).commit();
	}

	private SplashActivity splash() {
		return start(SplashActivity.class, new Intent(app, SplashActivity.class));
	}

	private <T extends Activity> T start(Class<T> type, Intent intent) {
		// setup runs create, start, post-create, resume and visible, so the returned screen is
		// already on display.
		ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
		screens.add(screen);
		return screen.get();
	}

	private void install(String pkg, String label) {
		// flags stay 0, so FLAG_SYSTEM is not set, and the test expects the package among the user
		// apps.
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
