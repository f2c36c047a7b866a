/*
 * Tests the XPushManager client against TCMSService inside one Robolectric process. Setup resets
 * the singleton client and reruns LoginApplication.onCreate so it starts the client; it then
 * creates the service from the first "serviceStart" intent. Each client call blocks on the single
 * worker thread while call() takes the matching command intent from the started-services queue and
 * feeds it to startCommand, then waits for the answer. nextCommand alternates between the main
 * looper and LocalHandlerManager's handler looper so that queued starts surface. The tests cover
 * the client id, the tag, alias and status commands, server time, the connected broadcast,
 * track-log upload to a PushLogServer and heartbeat intervals.
 */
package com.alibaba.tcms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.ali.user.aliuserlogindemo.LoginApplication;
import com.alibaba.tcms.client.ResultMessage;
import com.alibaba.tcms.network.NetworkManager;
import com.alibaba.tcms.service.LocalHandlerManager;
import com.alibaba.tcms.service.TCMPush;
import com.alibaba.tcms.service.TCMSService;
import com.alibaba.wxlib.track.BaseTrack;

import backend.PushLogServer;

import org.junit.After;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

/**
 * The push client as the app starts it (LoginApplication.onCreate) talking to TCMSService, which
 * runs on the native stand-in. Robolectric runs no service by itself: each intent the client
 * starts is handed to the service here; the client's blocking calls run on a worker thread.
 */
@RunWith(RobolectricTestRunner.class)
public class PushClientTest {
	/**
	 * Key and secret used to ask TCMPush directly for the client id the client call should return.
	 */
	private static final String APP_KEY = "easytest-push";
	private static final String APP_SECRET = "easytest-push-secret";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private LoginApplication app;
	private ServiceController<TCMSService> service;
	/**
	 * Raised before each startCommand, so the commands handed on here get ids 1, 2, 3 and so on.
	 */
	private int startId;
	/**
	 * A single thread, so client calls run one at a time in the order they are submitted.
	 */
	private final ExecutorService client = Executors.newSingleThreadExecutor();

	@Before
	public void startClientAndService() {
		app = (LoginApplication) RuntimeEnvironment.getApplication();
		// the client is a process-wide singleton: start it afresh on this test's application
		XPushManager.getInstance().recycle();
		// Reset so the connected-status test can see it turn true.
		LoginApplication.pushOnline = false;
		app.onCreate();
		// Only create() runs for this first serviceStart intent; startCommand is not called for
		// it.
		service = Robolectric.buildService(TCMSService.class, nextCommand("serviceStart")).create();
		// Lets the handler thread process whatever create and onCreate queued.
		idleHandlerThread();
	}

	@After
	public void stop() {
		// Interrupts a client call still blocked on the worker.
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
		// A return code of 0 is treated as success, with the id written into the StringBuffer.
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
		// An empty alias must be refused.
		TCMResult<Boolean> emptyAlias = call(new Callable<TCMResult<Boolean>>() {
			public TCMResult<Boolean> call() {
				return XPushManager.getInstance().bindAlias("");
			}
		}, "bindAlias");
		assertFalse(emptyAlias.isSuccess());
		// The command name is spelled exactly as the client sends it.
		assertTrue(call(new Callable<TCMResult<Boolean>>() {
			public TCMResult<Boolean> call() {
				return XPushManager.getInstance().enablePush();
			}
		}, "setAppStauts").getData());

		long before = System.currentTimeMillis();
		// The server time must fall between the two local readings taken around the call.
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
		// the same status from another app, which lacks the push permission, is not taken
		PackageInfo other = new PackageInfo();
		other.packageName = "com.example.other";
		shadowOf(app.getPackageManager()).installPackage(other);
		// Sent from the other package's context. After the main looper idles, pushOnline must
		// still be false.
		app.createPackageContext(other.packageName, 0).sendBroadcast(new Intent(PushConstant.PUSH_BROADCAST_ACTION)
				.putExtra(PushConstant.XPUSH_TYPE, PushConstant.PUSH_STATUS_ENABLE_BROADCAST_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(LoginApplication.pushOnline);

		// start -> onStatus(online) -> "connected" broadcast -> client asks for sign-in
		Intent login = nextCommand("serviceStart");
		// Consumes serviceStart intents without withLogin 1 until the one asking for sign-in
		// arrives; each nextCommand gives up after 5 s.
		while (login.getIntExtra("withLogin", 0) != 1) {
			login = nextCommand("serviceStart");
		}
		service.withIntent(login).startCommand(0, ++startId);

		long deadline = System.currentTimeMillis() + 5000;
		// Polls for up to 5 s, idling the main looper so the broadcast can reach the app's
		// listener.
		while (!LoginApplication.pushOnline && System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(LoginApplication.pushOnline);
	}

	/** fileLogUpload packs the tracked events; a packing the log server did not take stays for the next upload. */
	@Test
	public void logUploadSendsThePackedTrackLogToTheLogServer() throws Exception {
		File trackDir = BaseTrack.getInstance().getTrackDir();
		track("first-event");
		// Without a server the upload fails, and the packed .gz file stays in the track folder.
		assertFalse(uploadLog().isSuccess()); // no log server yet
		assertEquals(1, trackDir.list((dir, name) -> name.endsWith(".gz")).length);

		// Listens on port 8080. Both the earlier packing and the new one must be uploaded, leaving
		// 2 files there and none in the track folder.
		PushLogServer server = PushLogServer.start(8080, tmp.newFolder());
		try {
			track("second-event");
			assertTrue(uploadLog().isSuccess());
			assertEquals(0, trackDir.list((dir, name) -> name.endsWith(".gz")).length);
			File[] uploaded = server.dataDir().listFiles();
			assertEquals(2, uploaded.length);
			StringBuilder events = new StringBuilder();
			for (File file : uploaded) {
				// Each uploaded name must begin with "3_" and end with "_track.log.gz".
				assertTrue(file.getName(), file.getName().startsWith("3_") && file.getName().endsWith("_track.log.gz"));
				events.append(gunzip(file)).append('|');
			}
			// A limit of -1 keeps trailing empty pieces, so pieces minus 1 equals the number of
			// matches even at the end of the text; each event must appear exactly once across both
			// files.
			assertEquals(1, events.toString().split("first-event", -1).length - 1);
			assertEquals(1, events.toString().split("second-event", -1).length - 1);
		} finally {
			server.stop();
		}
	}

	/** Commits an event through the client and waits until the service has written it to track.log. */
	private void track(final String eventId) throws Exception {
		call(new Callable<Void>() {
			public Void call() {
				// Commits event type 1 with the given id on page "page", all other arguments null
				// or false.
				XPushManager.getInstance().commitEvent(1, eventId, "page", null, null, null, null, false, null);
				return null;
			}
		}, "userTrackEvent");
		File log = new File(BaseTrack.getInstance().getTrackDir(), "track.log");
		long deadline = System.currentTimeMillis() + 5000;
		// Rereads the whole track.log until it contains the event id, failing after 5 s.
		while (!(log.exists() && new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).contains(eventId))) {
			assertTrue("event not tracked", System.currentTimeMillis() < deadline);
			Thread.sleep(10);
		}
	}

	/** The client's fileLogUpload command (what XPushManager.uploadLogFile sends), with its reply. */
	private TCMResult<Boolean> uploadLog() throws Exception {
		ResultMessage reply = call(new Callable<ResultMessage>() {
			public ResultMessage call() {
				// Sends an empty payload with the file-upload action; the reply's result is JSON
				// carrying a code.
				return VConnManager.getInstance().callPushService("", PushActionConstants.FILE_LOG_UPLOAD_ACTION);
			}
		}, "fileLogUpload");
		TCMResult<Boolean> result = new TCMResult<Boolean>();
		// Only the code is copied, and isSuccess decides from it.
		result.setCode(new JSONObject(reply.getResult()).getInt("code"));
		return result;
	}

	private static String gunzip(File file) throws Exception {
		// Decompresses the whole file and decodes it as UTF-8.
		try (InputStream in = new GZIPInputStream(new FileInputStream(file))) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@Test
	public void heartbeatIntervalFollowsTheNetworkType() {
		setNetwork(ConnectivityManager.TYPE_WIFI);
		// 300 is expected on Wi-Fi and 120 on mobile, once the connectivity broadcast has been
		// delivered.
		assertEquals(300, TCMPush.getInstance().getHeartbeatInterval());
		setNetwork(ConnectivityManager.TYPE_MOBILE);
		assertEquals(120, TCMPush.getInstance().getHeartbeatInterval());
	}

	private void setNetwork(int type) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Changes the active network, then broadcasts CONNECTIVITY_ACTION and idles the main
		// looper so receivers see the new type.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type,
				0, true, NetworkInfo.State.CONNECTED));
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the client call on the worker, hands its command to the service, returns the answer. */
	private <T> T call(Callable<T> call, String command) throws Exception {
		// The call is submitted first; nextCommand then waits for the command intent that the call
		// starts.
		Future<T> answer = client.submit(call);
		service.withIntent(nextCommand(command)).startCommand(0, ++startId);
		// Throws TimeoutException if no answer arrives within 10 s.
		return answer.get(10, TimeUnit.SECONDS);
	}

	/** The next intent started for TCMSService with this command, waiting for it to come. */
	private Intent nextCommand(String command) {
		long deadline = System.currentTimeMillis() + 5000;
		while (System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idle();
			// Taking an intent removes it from the queue, and intents for other commands are
			// dropped.
			Intent intent = shadowOf(app).getNextStartedService();
			if (intent == null) {
				// When nothing is queued, runs the handler thread's looper so pending starts can
				// come out, then tries again.
				idleHandlerThread();
				continue;
			}
			String uri = intent.getStringExtra("command");
			// The command extra is a URI matched by prefix, so longer command names that begin
			// with the same text also match.
			if (uri != null && uri.startsWith("xpushnative://xpush/" + command)) {
				return intent;
			}
		}
		throw new AssertionError("no " + command + " command started");
	}

	private void idleHandlerThread() {
		// Runs everything queued on the looper behind LocalHandlerManager's handler.
		shadowOf(LocalHandlerManager.getInstance().getHandler().getLooper()).idle();
	}
}
