/*
 * Checks the login screen's forgot-password and register links and the URL hooks of the register
 * web view under Robolectric. Activities are built through start, which keeps every controller in
 * screens for tearDown. The hook test serves its page from a local HttpServer, which tearDown
 * stops. Robolectric's WebView fetches nothing, so links reads the served page over a plain URL
 * stream and resolves its hrefs, and follow hands each URL to the web view client's
 * shouldOverrideUrlLoading as a click would. Outcomes are read from started intents and from the
 * latest alert dialog.
 */
package com.ali.user.mobile.webview;

import static com.ali.user.LoginTests.waitFor;
import static com.ali.user.LoginTests.waitForStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;

import com.ali.user.LoginTests;
import com.ali.user.aliuserlogindemo.LoginApplication;
import com.ali.user.mobile.app.service.BizServiceManager;
import com.ali.user.mobile.common.api.AliUserLogin;
import com.ali.user.mobile.login.param.LoginParam;
import com.ali.user.mobile.register.ui.AliUserRegisterActivity_;
import com.ali.user.mobile.register.ui.AliUserRegisterSetLoginPassword_;
import com.ali.user.mobile.ui.custom.activity.LoginActivity;
import com.ali.user.mobile.ui.widget.AUAutoCompleteTextView;
import com.alibaba.easytest.R;
import com.alipay.aliusergw.AliUserGateway;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The login screen's forgot-password and register links, and the register web page's hooks
 * (AndroidAnnotations screens, started as their generated Xxx_ classes).
 */
@RunWith(RobolectricTestRunner.class)
public class RegisterPagesTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
	/**
	 * Null until serve runs, which only the hook test does; tearDown checks for that.
	 */
	private HttpServer site;

	@After
	public void tearDown() throws Exception {
		for (ActivityController<? extends Activity> screen : screens) {
			screen.pause().stop().destroy();
		}
		if (site != null) {
			// A delay of 0 stops the server without waiting for exchanges still in progress.
			site.stop(0);
		}
		LoginTests.resetLocalBroadcasts();
	}

	@Test
	public void forgotPasswordAndRegisterLinksReachTheirPages() {
		new AliUserLogin().setupLogn(LoginApplication.context);
		LoginActivity login = start(LoginActivity.class, waitForStarted(app, LoginActivity.class.getName()));
		// Same readiness wait as in the login flow: the account field's adapter exists once
		// history is read, and only then are the links clicked.
		waitFor(() -> ((AUAutoCompleteTextView) login.findViewById(R.id.accountInput)).getInputView().getAdapter() != null);

		login.findViewById(R.id.linkFindPwd).performClick();
		Intent found = waitForStarted(app, WebViewActivity_.class.getName());
		// The forgot-password link passes the gateway's found-password URL in the "UrlKey" extra,
		// and the page built from that intent must load that exact URL.
		assertEquals(AliUserGateway.FOUND_PASSWORD_URL, found.getStringExtra("UrlKey"));
		WebViewActivity_ page = start(WebViewActivity_.class, found);
		assertEquals(AliUserGateway.FOUND_PASSWORD_URL, shadowOf((WebView) page.findViewById(R.id.alimember_webview)).getLastLoadedUrl());

		login.findViewById(R.id.linkRegister).performClick();
		AliUserRegisterActivity_ register = start(AliUserRegisterActivity_.class,
				waitForStarted(app, AliUserRegisterActivity_.class.getName()));
		assertNotNull(register.findViewById(R.id.registAccount));
		// The title bar's back button finishes the register screen itself; isFinishing turns true
		// as soon as finish is called.
		register.findViewById(R.id.title_bar_back_button).performClick();
		assertTrue(register.isFinishing());
	}

	@Test
	public void registerWebPageHooksOpenDialogLoginAndEmailActivation() throws Exception {
		LoginParam known = new LoginParam();
		known.loginAccount = "lee@example.com";
		known.loginPassword = "pw-lee";
		// Logging this account in first makes it one the service has, which the third link relies
		// on to get the already-registered answer.
		BizServiceManager.getUserLoginService().unifyLoginWithTaobaoGW(known);
		// Four anchors, each carrying an _ap_action query for the register web view: openDialog
		// with a msg, login with a loginId, and registerActive twice, once for the account logged
		// in above and once for one never used.
		String page = "<html><body>"
				+ "<a href='register.htm?_ap_action=openDialog&msg=hello'>tip</a>"
				+ "<a href='register.htm?_ap_action=login&loginId=kim%40example.com'>login</a>"
				+ "<a href='register.htm?_ap_action=registerActive&email=lee%40example.com'>taken</a>"
				+ "<a href='register.htm?_ap_action=registerActive&email=kim%40example.com'>activate</a>"
				+ "</body></html>";
		String base = serve(page);

		// The page's address reaches the screen only through the "UrlKey" extra, the same key the
		// forgot-password link uses.
		Intent intent = new Intent(app, AliUserRegisterWebview_.class).putExtra("UrlKey", base + "register.htm");
		AliUserRegisterWebview_ screen = start(AliUserRegisterWebview_.class, intent);
		WebView web = screen.findViewById(R.id.alimember_webview);
		assertEquals(base + "register.htm", shadowOf(web).getLastLoadedUrl());
		List<String> links = links(shadowOf(web).getLastLoadedUrl());
		// Guards the indexes used below: one link for each anchor in the page.
		assertEquals(4, links.size());

		// True means the app takes the link instead of the web view loading it; the msg parameter
		// becomes the alert's message.
		assertTrue(follow(web, links.get(0)));
		assertEquals("hello", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		follow(web, links.get(1));
		Intent login = waitForStarted(app, LoginActivity.class.getName());
		// The loginId arrives decoded: %40 in the link becomes @ in loginAccount, and
		// from_register marks that the login started from this page.
		assertEquals("kim@example.com", ((LoginParam) login.getSerializableExtra("key_loginParam")).loginAccount);
		assertTrue(login.getBooleanExtra("from_register", false));

		// an account the service has: the dialog offers to log in
		follow(web, links.get(2));
		// The taken-account answer appears only after a round trip to the service, so the latest
		// dialog is polled until its message matches.
		waitFor(() -> "该账号已注册，请直接登录".equals(String.valueOf(
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		AlertDialog taken = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("去登录", taken.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());

		follow(web, links.get(3));
		Intent password = waitForStarted(app, AliUserRegisterSetLoginPassword_.class.getName());
		assertNotNull(password.getStringExtra("token"));
		// For an unused account the register web view hands off to the set-password screen with a
		// token and finishes itself.
		assertTrue(screen.isFinishing());
		// Building the set-password screen from that intent shows its own alert, which becomes the
		// latest dialog checked next.
		start(AliUserRegisterSetLoginPassword_.class, password);
		assertEquals("邮箱已激活，请设置登录密码",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	/** Serves the page on this machine; returns the site's base URL. */
	private String serve(String html) throws Exception {
		// Port 0 lets the system pick any free port, and a backlog of 0 takes the system default.
		site = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		// One handler for every path under "/", so register.htm and any other path get the same
		// page.
		site.createContext("/", exchange -> {
			byte[] body = html.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
			// The length sent is the UTF-8 byte count, not the string length, so a page with
			// multi-byte characters would still be sent whole.
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		site.start();
		// The base ends in a slash, so base + "register.htm" and the hrefs resolved in links both
		// name the page on the bound port.
		return "http://localhost:" + site.getAddress().getPort() + "/";
	}

	/** The page's links, as the web view would resolve them (it fetches nothing under Robolectric). */
	private static List<String> links(String pageUrl) throws Exception {
		String html;
		try (InputStream in = new URL(pageUrl).openStream()) {
			html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		List<String> links = new ArrayList<>();
		// Only single-quoted href values match, which is how the page above writes its anchors.
		for (Matcher m = Pattern.compile("href='([^']*)'").matcher(html); m.find();) {
			// Each href is resolved against the page URL, so a relative register.htm?... becomes
			// the base plus that path, with its query left encoded.
			links.add(new URL(new URL(pageUrl), m.group(1)).toString());
		}
		return links;
	}

	/** A click on a link: the page's client decides whether the app takes it. */
	@SuppressWarnings("deprecation")
	private static boolean follow(WebView web, String url) {
		// The client's answer is returned as is; true means it handled the URL itself instead of
		// letting the web view load it.
		return shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
	}

	private <T extends Activity> T start(Class<T> type, Intent intent) {
		// setup runs the activity through create, start and resume before it is returned, and the
		// controller is kept so tearDown can destroy it.
		ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
		screens.add(screen);
		return screen.get();
	}
}
