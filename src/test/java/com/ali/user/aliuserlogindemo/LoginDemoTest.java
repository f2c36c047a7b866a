package com.ali.user.aliuserlogindemo;

import static com.ali.user.LoginTests.typeAndPress;
import static com.ali.user.LoginTests.waitFor;
import static com.ali.user.LoginTests.waitForStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.ali.user.LoginTests;
import com.ali.user.aliuserlogindemo.session.SessionLoginCaller;
import com.ali.user.aliuserlogindemo.session.SessionManager;
import com.ali.user.broadcast.LoginAction;
import com.ali.user.mobile.api.model.Result;
import com.ali.user.mobile.app.service.BizServiceManager;
import com.ali.user.mobile.common.api.AliUserBind;
import com.ali.user.mobile.common.api.AliUserLogin;
import com.ali.user.mobile.common.api.ApplyTokenLogin;
import com.ali.user.mobile.common.api.AsoBindRes;
import com.ali.user.mobile.login.AbsNotifyFinishCaller;
import com.ali.user.mobile.login.param.LoginParam;
import com.ali.user.mobile.ui.custom.activity.BindActivity;
import com.ali.user.mobile.ui.custom.activity.LoginActivity;
import com.ali.user.sso.TaobaoSSO;
import com.alibaba.easytest.R;
import com.alipay.aliusergw.biz.shared.rpc.a.a_2;

import gateway.MtopGateway;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/** The login demo screen and the SDK flows it runs, against the sign-in and mtop gateway stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class LoginDemoTest {

	/** Where a sign-in of a new account lands: the e-mail step before the main screen. */
	private static final String EMAIL_STEP = "com.alibaba.easytest.perfcontrol.NotifySettingActivity";

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
	private MtopGateway gateway;

	@After
	public void tearDown() throws Exception {
		for (ActivityController<? extends Activity> screen : screens) {
			screen.pause().stop().destroy();
		}
		if (gateway != null) {
			gateway.stop();
		}
		LoginTests.resetLocalBroadcasts();
	}

	/** The spinner's choice is saved and applied at the next start (its button then exits the process, so not pressed here). */
	@Test
	public void savedLoginTypeShapesTheDemoScreen() {
		MainActivity taobao = demo(null);
		assertEquals(6, ((Spinner) taobao.findViewById(R.id.spinner1)).getAdapter().getCount());
		assertEquals("淘宝登录", ((Button) taobao.findViewById(R.id.login_page)).getText().toString());
		assertEquals(View.GONE, taobao.findViewById(R.id.asobind_btn).getVisibility());

		MainActivity bind = demo("账号绑定");
		assertEquals("账号绑定", ((Button) bind.findViewById(R.id.login_page)).getText().toString());
		assertEquals(View.VISIBLE, bind.findViewById(R.id.asobind_btn).getVisibility());
		assertEquals(View.VISIBLE, bind.findViewById(R.id.asologin_text).getVisibility());
		assertEquals(View.GONE, bind.findViewById(R.id.asologin_btn).getVisibility());
	}

	@Test
	public void autoLoginRenewsTheSessionWithTheSavedTokenElseOpensTheLoginPage() throws Exception {
		gateway = new MtopGateway(null).start();
		SessionManager session = SessionManager.getInstance(app);
		LoginParam henry = new LoginParam();
		henry.loginAccount = "henry";
		henry.loginPassword = "pw-henry";
		new SessionLoginCaller(session).filterLogin(BizServiceManager.getUserLoginService().unifyLoginWithTaobaoGW(henry),
				new AbsNotifyFinishCaller() {
					@Override
					public void notifyPacelable(Parcelable parcelable) {
					}
				});
		String savedToken = session.getLoginToken();
		session.setSid(null);
		AtomicInteger successes = new AtomicInteger();
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				successes.incrementAndGet();
			}
		}, new IntentFilter(LoginAction.NOTIFY_LOGIN_SUCCESS.name()));

		MainActivity demo = demo(null);
		demo.findViewById(R.id.autologin_btn).performClick();
		waitFor(() -> successes.get() == 1);
		assertEquals(savedToken, gateway.calls(MtopGateway.AUTO_LOGIN_API).get(0).data.getString("token"));
		assertNotNull(session.getSid());
		assertNotNull(session.getEcode());
		assertEquals("henry", session.getNick());
		assertNotEquals(savedToken, session.getLoginToken());

		// the gateway took the old token: signing in again needs the login page
		session.setLoginToken(savedToken);
		demo.findViewById(R.id.autologin_btn).performClick();
		waitForStarted(app, LoginActivity.class.getName());
		assertEquals(1, successes.get());
	}

	@Test
	public void asoLoginThenTokenLoginSignsInAndApplyTokenUsesTheSession() throws Exception {
		a_2 binding = new a_2();
		binding.externalAccount = "YOUR_APP_TOKEN"; // the demo's Alipay app token
		binding.loginId = "ivy";
		binding.password = "pw-ivy";
		assertTrue(BizServiceManager.getBindLoginService().bindAndLogin(binding).success);

		MainActivity demo = demo("支付宝免登");
		demo.findViewById(R.id.asologin_btn).performClick();
		waitForStarted(app, EMAIL_STEP);
		assertEquals("ivy", app.getSharedPreferences("users", Context.MODE_PRIVATE).getString("username", null));

		// the demo's button sends no sid: the signed-in session's is used
		Result<String> token = applyToken(null);
		assertEquals("200", token.code);
		assertFalse(token.returnValue.isEmpty());
		SessionManager.getInstance(app).clearSessionInfo();
		assertEquals("SESSION_INVALID", applyToken(null).code);
	}

	@Test
	public void asoBindOpensTheBindPageAndBindingSignsIn() throws Exception {
		MainActivity demo = demo("账号绑定");
		AsoBindRes notBound = aso(demo, "alipay-88");
		assertEquals(13034, notBound.code);
		assertFalse(notBound.success);
		Intent bindIntent = waitForStarted(app, BindActivity.class.getName());
		assertEquals("alipay-88", bindIntent.getStringExtra("accountId"));

		BindActivity bind = start(BindActivity.class, bindIntent);
		typeAndPress(bind, "jack", "pw-jack", R.id.bindButton);
		waitForStarted(app, EMAIL_STEP);
		assertEquals("jack", LoginApplication.username);

		AsoBindRes bound = aso(demo, "alipay-88");
		assertTrue(bound.success);
		assertNotNull(bound.sid);
		assertNotNull(bound.autoLoginToken);
	}

	@Test
	public void ssoLoginFallsBackToTheLoginPage() {
		MainActivity demo = demo(null);
		new TaobaoSSO().callSSOLogin(demo, AliUserLogin.getOnLoginCaller());
		Intent login = waitForStarted(app, LoginActivity.class.getName());
		assertNotNull(login.getSerializableExtra("key_loginParam"));
	}

	private MainActivity demo(String envIndex) {
		app.getSharedPreferences("_user_aliuserlogindemo", Context.MODE_PRIVATE).edit().putString("envIndex", envIndex).commit();
		// as the launcher starts it: its MAIN/LAUNCHER entry
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		for (ResolveInfo entry : app.getPackageManager().queryIntentActivities(launcher, 0)) {
			if (entry.activityInfo.name.equals(MainActivity.class.getName())) {
				assertEquals(app.getString(R.string.login_demo_name), entry.loadLabel(app.getPackageManager()).toString());
				return start(MainActivity.class, launcher.setClassName(app, entry.activityInfo.name));
			}
		}
		throw new AssertionError("the demo screen has no launcher entry");
	}

	private <T extends Activity> T start(Class<T> type, Intent intent) {
		ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
		screens.add(screen);
		return screen.get();
	}

	private static AsoBindRes aso(Context context, String accountId) {
		AtomicReference<AsoBindRes> result = new AtomicReference<>();
		new AliUserBind().aso(context, accountId, result::set);
		waitFor(() -> result.get() != null);
		return result.get();
	}

	private static Result<String> applyToken(String sid) {
		AtomicReference<Result<String>> result = new AtomicReference<>();
		new ApplyTokenLogin().applyToken("YOUR_APP_KEY", "YOUR_TTID", sid, result::set);
		waitFor(() -> result.get() != null);
		return result.get();
	}
}
