/*
 * Drives the login screen end to end under Robolectric. Each test opens it through
 * openLoginScreen, which calls setupLogn, catches the LoginActivity start that call makes and
 * builds the activity from that intent. typeAndLogin then fills the account and password fields
 * and clicks the login button. Results are read from what the flow leaves behind: the next started
 * activity, the "users" shared preferences, LoginApplication's static username and loginsession
 * fields, toasts, and whether the screen is finishing. Every screen opened is kept in screens so
 * that closeScreens can destroy it after each test.
 */
package com.ali.user.mobile.ui.custom.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;
import android.widget.Button;

import com.ali.user.LoginTests;
import com.ali.user.aliuserlogindemo.LoginApplication;
import com.ali.user.aliuserlogindemo.data.b2b.B2BLoginFragment;
import com.ali.user.aliuserlogindemo.data.taobao.TaobaoLoginFragment;
import com.ali.user.mobile.app.service.BizServiceManager;
import com.ali.user.mobile.common.api.AliUserLogin;
import com.ali.user.mobile.login.param.LoginParam;
import com.ali.user.mobile.ui.widget.AUAutoCompleteTextView;
import com.ali.user.mobile.ui.widget.AUInputBox;
import com.ali.user.mobile.utils.AccountUtil;
import com.alibaba.easytest.R;
import com.alipay.aliusergw.biz.shared.processer.login.UnifyLoginRes;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * The login as SplashActivity starts it: AliUserLogin.setupLogn, the login screen, LoginBusiness
 * and the sign-in gateway's stand-in, the app's hand-off to the e-mail step and the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginFlowTest {

	/** Where a sign-in of an account with no e-mail yet lands: the e-mail step before the main screen. */
	private static final String EMAIL_STEP = "com.alibaba.easytest.perfcontrol.NotifySettingActivity";

	/**
	 * Robolectric's application for the test; its shared preferences and its queue of started
	 * activities are what most assertions read.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Controllers in the order openLoginScreen built them; a test that destroys one itself removes
	 * it first, so closeScreens never destroys it a second time.
	 */
	private final List<ActivityController<LoginActivity>> screens = new ArrayList<>();

	@After
	public void closeScreens() throws Exception {
		for (ActivityController<LoginActivity> screen : screens) {
			// Pause, stop and destroy in that order walk each still-open screen down the normal
			// activity lifecycle.
			screen.pause().stop().destroy();
		}
		// Called only once every screen is gone, so no screen outlives the broadcast reset.
		LoginTests.resetLocalBroadcasts();
	}

	@Test
	public void setupLognOpensTheLoginPageOfTheSavedLoginType() {
		// With no login type written by the test, the page placed in loginContainer must be
		// TaobaoLoginFragment.
		LoginActivity taobao = openLoginScreen();
		Fragment page = taobao.getSupportFragmentManager().findFragmentById(R.id.loginContainer);
		assertTrue(page instanceof TaobaoLoginFragment);
		// getView is non-null only once the fragment has made its view, so this also shows the
		// page was laid out during the activity's setup.
		assertNotNull(page.getView().findViewById(R.id.accountInput));

		// the demo screen saves the type, and it applies from the next start
		app.getSharedPreferences("_user_aliuserlogindemo", Context.MODE_PRIVATE).edit()
				.putString("envIndex", "1688登录").commit();
		// The saved type takes effect from the next application start, so onCreate is called again
		// by hand before the second screen is opened.
		app.onCreate();
		// A second setupLogn; the first controller stays in screens until teardown.
		LoginActivity b2b = openLoginScreen();
		assertTrue(b2b.getSupportFragmentManager().findFragmentById(R.id.loginContainer) instanceof B2BLoginFragment);
		// the B2B result receiver is registered: it toasts the page's OPEN broadcast
		assertTrue(ShadowToast.showedToast("打开登录页面"));
	}

	@Test
	public void loginWithAccountAndPasswordLandsOnTheEmailStep() {
		LoginActivity screen = openLoginScreen();
		typeAndLogin(screen, "alice@example.com", "secret-1");

		Intent email = LoginTests.waitForStarted(app, EMAIL_STEP);
		// The bit test passes for any flag set that includes FLAG_ACTIVITY_NEW_TASK.
		assertTrue((email.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		SharedPreferences users = app.getSharedPreferences("users", Context.MODE_PRIVATE);
		assertEquals("alice@example.com", users.getString("username", null));
		// logintime must be a millisecond stamp from the last minute: a stamp written 2000 ms
		// earlier gives 2000 < 60000, while a missing key reads as 0 and fails.
		assertTrue(System.currentTimeMillis() - users.getLong("logintime", 0) < 60000);
		assertEquals("alice@example.com", LoginApplication.username);
		assertTrue(LoginApplication.loginsession);
		// Polled rather than asserted at once, because the screen may finish only after the click
		// has returned.
		LoginTests.waitFor(screen::isFinishing);
	}

	@Test
	public void emptyPasswordKeepsTheLoginButtonDisabled() {
		LoginActivity screen = openLoginScreen();
		Button login = screen.findViewById(R.id.loginButton);
		AUInputBox password = screen.findViewById(R.id.passwordInput);

		// Each check follows its setText with no wait, so the button state must change during
		// setText itself. Account only gives disabled, adding a password enables it, and clearing
		// the password disables it again.
		account(screen).getInputView().setText("erin");
		assertFalse(login.isEnabled());
		password.getEtContent().setText("pw");
		assertTrue(login.isEnabled());
		password.getEtContent().setText("");
		assertFalse(login.isEnabled());
	}

	@Test
	public void refusedPasswordShowsTheMessageAndStaysOnTheLoginPage() {
		LoginParam known = new LoginParam();
		known.loginAccount = "carol";
		known.loginPassword = "right-pw";
		assertEquals("200", BizServiceManager.getUserLoginService().unifyLoginWithTaobaoGW(known).code);
		known.loginPassword = "wrong-pw";
		UnifyLoginRes refusal = BizServiceManager.getUserLoginService().unifyLoginWithTaobaoGW(known);

		LoginActivity screen = openLoginScreen();
		typeAndLogin(screen, "carol", "wrong-pw");
		LoginTests.waitFor(() -> ShadowToast.showedToast(refusal.msg));
		// the failure runs through to the app's result receiver
		LoginTests.waitFor(() -> ShadowToast.showedToast("登录失败"));

		assertFalse(screen.isFinishing());
		// Null means no further start is queued, so the refusal opened neither the e-mail step nor
		// the main screen.
		assertEquals(null, shadowOf(app).getNextStartedActivity());
		// A successful login writes "username" here; a refused one must leave the key absent.
		assertFalse(app.getSharedPreferences("users", Context.MODE_PRIVATE).contains("username"));
	}

	@Test
	public void loginHistoryOffersTheLastAccountNextTime() {
		LoginActivity first = openLoginScreen();
		typeAndLogin(first, "dave@example.com", "pw-dave");
		LoginTests.waitForStarted(app, EMAIL_STEP);
		LoginTests.waitFor(first::isFinishing);
		// remove(0) takes the first screen out of screens before destroying it, which leaves only
		// the second screen for closeScreens.
		screens.remove(0).pause().stop().destroy();
		// Cleared so the final assertion proves the second login set username itself instead of
		// reading the value the first login left.
		LoginApplication.username = null;

		LoginActivity second = openLoginScreen();
		// The field holds the masked form from AccountUtil.hideAccount, not the plain account,
		// which is why the login below types no account.
		assertEquals(AccountUtil.hideAccount("dave@example.com"),
				account(second).getInputView().getText().toString());
		// the offered account logs in with its password alone
		typeAndLogin(second, null, "pw-dave");
		LoginTests.waitForStarted(app, EMAIL_STEP);
		assertEquals("dave@example.com", LoginApplication.username);
	}

	/** As SplashActivity does it; the login screen is up once its history is read. */
	private LoginActivity openLoginScreen() {
		// setupLogn does not return the screen; it starts LoginActivity, and waitForStarted yields
		// that intent so Robolectric can build the activity and run it to resumed through setup.
		new AliUserLogin().setupLogn(LoginApplication.context);
		Intent intent = LoginTests.waitForStarted(app, LoginActivity.class.getName());
		ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class, intent).setup();
		screens.add(controller);
		LoginActivity screen = controller.get();
		// The adapter appears once the login history has been read, and the history test relies on
		// the account field being filled by then.
		LoginTests.waitFor(() -> account(screen).getInputView().getAdapter() != null);
		return screen;
	}

	private static AUAutoCompleteTextView account(LoginActivity screen) {
		// The account box wraps an inner input view, and all reads and writes of its text go
		// through getInputView.
		return screen.findViewById(R.id.accountInput);
	}

	/** account null: keep the one offered. */
	private static void typeAndLogin(LoginActivity screen, String account, String password) {
		// A null account leaves the field as the history filled it, since typing would replace the
		// masked account.
		if (account != null) {
			account(screen).getInputView().setText(account);
		}
		((AUInputBox) screen.findViewById(R.id.passwordInput)).getEtContent().setText(password);
		Button login = screen.findViewById(R.id.loginButton);
		// The click only has an effect on an enabled button, so this fails at once instead of
		// leaving the caller waiting for a result that never comes.
		assertTrue(login.isEnabled());
		login.performClick();
	}


}
