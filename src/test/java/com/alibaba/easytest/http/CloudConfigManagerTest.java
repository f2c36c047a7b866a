/*
 * Runs CloudConfigManager against a local backend server started for each test. It checks what
 * reaches the backend and what is stored in the SharedPreferences file named "tester". One test
 * walks the push client's getClientId round trip: it drives Robolectric's loopers and hands the
 * started command to TCMSService by hand. The other test reads the profile, writes values back,
 * and reads them again after clearing the preferences.
 */
package com.alibaba.easytest.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.ali.user.aliuserlogindemo.LoginApplication;
import com.alibaba.easytest.service.UrlConfig;
import com.alibaba.tcms.XPushManager;
import com.alibaba.tcms.network.NetworkManager;
import com.alibaba.tcms.service.LocalHandlerManager;
import com.alibaba.tcms.service.TCMPush;
import com.alibaba.tcms.service.TCMSService;

import backend.BackendServer;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** JOBS 6: the cloud settings the main screen reads at start and the screens send back. */
@RunWith(RobolectricTestRunner.class)
public class CloudConfigManagerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private BackendServer server;
	private LoginApplication app;
	private SharedPreferences prefs;
	private CloudConfigManager cloud;

	@Before
	public void setUp() throws Exception {
		// Each test starts its own server on a new temporary folder, so no profile or client
		// carries over from another test; tearDown stops it.
		server = BackendServer.start(80, 20006, tmp.newFolder());
		app = (LoginApplication) RuntimeEnvironment.getApplication();
		// Mode 0 is MODE_PRIVATE; the manager is given the same user name, so it is expected to
		// write into this same preference file.
		prefs = app.getSharedPreferences("tester", 0);
		cloud = new CloudConfigManager(app, "tester");
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * The push client as the app starts it; Robolectric runs no service by itself, so the
	 * getClientId command the client starts is handed to TCMSService here (as in PushClientTest).
	 */
	@Test
	public void submitClientidSendsThePushClientIdToTheBackend() throws Exception {
		// The push manager is a process-wide singleton, so it is recycled and the application's
		// onCreate is run again to start it on this test's application.
		XPushManager.getInstance().recycle();
		app.onCreate();
		ExecutorService worker = Executors.newSingleThreadExecutor();
		try {
			// submitClientid blocks until the push service answers, so it runs on a worker thread
			// while this thread drives the loopers and answers the command.
			Future<String> sent = worker.submit(() -> cloud.submitClientid("tester"));
			Intent command = null;
			// Up to 500 rounds, with a 10 ms sleep whenever no service was started, give the
			// worker about five seconds to ask for the client id; started services carrying other
			// commands are skipped.
			for (int i = 0; i < 500 && command == null; i++) {
				shadowOf(Looper.getMainLooper()).idle();
				shadowOf(LocalHandlerManager.getInstance().getHandler().getLooper()).idle();
				Intent next = shadowOf(app).getNextStartedService();
				if (next == null) {
					Thread.sleep(10);
				} else if (String.valueOf(next.getStringExtra("command")).startsWith("xpushnative://xpush/getClientId")) {
					command = next;
				}
			}
			assertTrue(command != null);
			// Starting TCMSService with the captured intent is what produces the client id and
			// lets the blocked submitClientid call return.
			Robolectric.buildService(TCMSService.class, command).create().startCommand(0, 1);
			String clientId = sent.get(10, TimeUnit.SECONDS);

			StringBuffer expected = new StringBuffer();
			// The expected id is asked of TCMPush directly with the same app key and secret; the
			// submitted id must equal it, be stored under clientId, and reach the backend with the
			// user name and isroot false.
			TCMPush.getInstance().getClientId("easytest-push", "easytest-push-secret", expected);
			assertEquals(expected.toString(), clientId);
			assertEquals(clientId, prefs.getString("clientId", null));
			assertEquals("tester", server.client(clientId).get("username"));
			assertEquals("false", server.client(clientId).get("isroot"));
		} finally {
			worker.shutdownNow();
			// Recycled in finally, so a failed assertion does not leave the network manager
			// running for the next test.
			NetworkManager.getInstance().recycle();
		}
	}

	@Test
	public void settingsReadFromTheProfileAndSentBack() throws Exception {
		// unknown user ("500"): the defaults, and nothing can be sent before a profile was read
		assertTrue(cloud.getCloudSetting("tester"));
		assertTrue(prefs.getString("tagflag", null).contains("\"huawei\":0"));
		assertEquals("720", prefs.getString("remotetime", null));
		assertEquals("off", prefs.getString("logcatsetting", null));
		assertFalse(cloud.updateConfigBytype("email", "tester@mail.example"));

		// set earlier from another device
		HttpPoster.doHttpGet(UrlConfig.getupdataCloudConfigurl() + "tester&key=email&value=tester%40mail.example");
		assertTrue(cloud.getCloudSetting("tester"));
		assertEquals("tester@mail.example", prefs.getString("email", null));
		assertEquals("tester", prefs.getString("username", null));

		// JSON values as the threshold and brand-prompt screens send them
		String threshold = "{\"bellSwitch\":true,\"duration\":10,\"cpu\":80,\"mem\":512,\"sent\":100,\"recv\":200}";
		// The value is sent as one string and must come back from the backend's profile unchanged,
		// neither parsed nor reformatted.
		assertTrue(cloud.updateConfigBytype("threshhold", threshold));
		assertEquals(threshold, server.profile("tester").get("threshhold"));
		// Clearing the preferences first means the next read must restore both the threshold and
		// the earlier e-mail from the backend alone.
		prefs.edit().clear().commit();
		assertTrue(cloud.getCloudSetting("tester"));
		assertEquals(threshold, prefs.getString("threshhold", null));
		assertEquals("tester@mail.example", prefs.getString("email", null));
	}
}
