package com.alibaba.tcms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.ali.user.aliuserlogindemo.LoginApplication;
import com.alibaba.tcms.network.NetworkManager;
import com.alibaba.tcms.service.LocalHandlerManager;
import com.alibaba.tcms.service.TCMPush;
import com.alibaba.tcms.service.TCMSService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * The push client as the app starts it (LoginApplication.onCreate) talking to TCMSService, which
 * runs on the native stand-in. Robolectric runs no service by itself: each intent the client
 * starts is handed to the service here; the client's blocking calls run on a worker thread.
 */
@RunWith(RobolectricTestRunner.class)
public class PushClientTest {
	private static final String APP_KEY = "easytest-push";
	private static final String APP_SECRET = "easytest-push-secret";

	private LoginApplication app;
	private ServiceController<TCMSService> service;
	private int startId;
	private final ExecutorService client = Executors.newSingleThreadExecutor();

	@Before
	public void startClientAndService() {
		app = (LoginApplication) RuntimeEnvironment.getApplication();
		// the client is a process-wide singleton: start it afresh on this test's application
		XPushManager.getInstance().recycle();
		LoginApplication.pushOnline = false;
		app.onCreate();
		service = Robolectric.buildService(TCMSService.class, nextCommand("serviceStart")).create();
		idleHandlerThread();
	}

	@After
	public void stop() {
		client.shutdownNow();
		// what TCMSService.onDestroy would undo (it ends its process, so it is never run here)
		NetworkManager.getInstance().recycle();
	}

	@Test
	public void clientIdIsTheStandInsIdForTheAppKey() throws Exception {
		TCMResult<String> result = call(new Callable<TCMResult<String>>() {
			public TCMResult<String> call() {
				return XPushManager.getInstance().getClientId();
			}
		}, "getClientId");

		StringBuffer expected = new StringBuffer();
		assertEquals(0, TCMPush.getInstance().getClientId(APP_KEY, APP_SECRET, expected));
		assertTrue(result.isSuccess());
		assertEquals(expected.toString(), result.getData());
	}

	@Test
	public void commandsGoThroughTheServiceAndComeBackAsTCMResult() throws Exception {
		assertTrue(call(new Callable<TCMResult<Boolean>>() {
			public TCMResult<Boolean> call() {
				return XPushManager.getInstance().setTag("tester");
			}
		}, "setTags").getData());
		assertTrue(call(new Callable<TCMResult<Boolean>>() {
			public TCMResult<Boolean> call() {
				return XPushManager.getInstance().bindAlias("alice");
			}
		}, "bindAlias").getData());
		TCMResult<Boolean> emptyAlias = call(new Callable<TCMResult<Boolean>>() {
			public TCMResult<Boolean> call() {
				return XPushManager.getInstance().bindAlias("");
			}
		}, "bindAlias");
		assertFalse(emptyAlias.isSuccess());
		assertTrue(call(new Callable<TCMResult<Boolean>>() {
			public TCMResult<Boolean> call() {
				return XPushManager.getInstance().enablePush();
			}
		}, "setAppStauts").getData());

		long before = System.currentTimeMillis();
		long serverTime = call(new Callable<Long>() {
			public Long call() {
				return XPushManager.getInstance().getServiceTime();
			}
		}, "getServiceTime");
		long after = System.currentTimeMillis();
		assertTrue(serverTime >= before && serverTime <= after);
		assertTrue("answered, not timed out", after - before < 5000);
	}

	@Test
	public void connectedStatusFromTheStandInReachesTheAppListener() throws Exception {
		// start -> onStatus(online) -> "connected" broadcast -> client asks for sign-in
		Intent login = nextCommand("serviceStart");
		while (login.getIntExtra("withLogin", 0) != 1) {
			login = nextCommand("serviceStart");
		}
		service.withIntent(login).startCommand(0, ++startId);

		long deadline = System.currentTimeMillis() + 5000;
		while (!LoginApplication.pushOnline && System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(LoginApplication.pushOnline);
	}

	@Test
	public void heartbeatIntervalFollowsTheNetworkType() {
		setNetwork(ConnectivityManager.TYPE_WIFI);
		assertEquals(300, TCMPush.getInstance().getHeartbeatInterval());
		setNetwork(ConnectivityManager.TYPE_MOBILE);
		assertEquals(120, TCMPush.getInstance().getHeartbeatInterval());
	}

	private void setNetwork(int type) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type,
				0, true, NetworkInfo.State.CONNECTED));
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the client call on the worker, hands its command to the service, returns the answer. */
	private <T> T call(Callable<T> call, String command) throws Exception {
		Future<T> answer = client.submit(call);
		service.withIntent(nextCommand(command)).startCommand(0, ++startId);
		return answer.get(10, TimeUnit.SECONDS);
	}

	/** The next intent started for TCMSService with this command, waiting for it to come. */
	private Intent nextCommand(String command) {
		long deadline = System.currentTimeMillis() + 5000;
		while (System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent = shadowOf(app).getNextStartedService();
			if (intent == null) {
				idleHandlerThread();
				continue;
			}
			String uri = intent.getStringExtra("command");
			if (uri != null && uri.startsWith("xpushnative://xpush/" + command)) {
				return intent;
			}
		}
		throw new AssertionError("no " + command + " command started");
	}

	private void idleHandlerThread() {
		shadowOf(LocalHandlerManager.getInstance().getHandler().getLooper()).idle();
	}
}
