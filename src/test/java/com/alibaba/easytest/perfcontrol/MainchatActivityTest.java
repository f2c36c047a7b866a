/*
 * Starts MainchatActivity after setUp has prepared the push service, a local backend server, the
 * Wi-Fi state and the installed packages. The tests check its app lists, the client id and profile
 * it sends and reads, the job it creates when an app is picked, the upgrade prompt and its menu.
 * The start helper builds the screen and loops until the user's preferences hold a username.
 * Meanwhile it answers each getClientId command by running the TCMSService created in setUp with
 * it. Every screen controller is kept, so tearDown can destroy each one before stopping the server
 * and recycling the push network manager.
 */
package com.alibaba.easytest.perfcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ali.user.aliuserlogindemo.LoginApplication;
import com.alibaba.easytest.R;
import com.alibaba.easytest.device.ProcessInfo;
import com.alibaba.easytest.http.CloudConfigManager;
import com.alibaba.easytest.service.PerfService;
import com.alibaba.tcms.XPushManager;
import com.alibaba.tcms.network.NetworkManager;
import com.alibaba.tcms.service.LocalHandlerManager;
import com.alibaba.tcms.service.TCMSService;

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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * JOBS 4-7: the main screen started as SplashActivity starts it (user name set, signed in), with
 * the push service answering its client id and the backend stand-in behind it.
 */
@RunWith(RobolectricTestRunner.class)
public class MainchatActivityTest {
	/**
	 * Brand-prompt flags as the backend stores them: a JSON object with 0 or 1 per brand, one of
	 * them set to 1 here.
	 */
	private static final String TAGFLAG = "{\"xiaomi\":0,\"meizu\":0,\"huawei\":1}";
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private BackendServer server;
	private LoginApplication app;
	/**
	 * The test's single TCMSService controller, created in setUp from the serviceStart command and
	 * reused by start for every getClientId command.
	 */
	private ServiceController<TCMSService> push;
	private SharedPreferences prefs;
	/**
	 * Kept as a field so the list test can check that the adapter returns this exact drawable for
	 * Shop.
	 */
	private final Drawable shopIcon = new GradientDrawable();
	/**
	 * Every screen that start built; tearDown destroys them all.
	 */
	private final List<ActivityController<MainchatActivity>> screens = new ArrayList<ActivityController<MainchatActivity>>();

	@Before
	public void setUp() throws Exception {
		server = BackendServer.start(80, 20006, tmp.newFolder());
		app = (LoginApplication) RuntimeEnvironment.getApplication();
		// the push client is a process-wide singleton: start it afresh on this test's application
		XPushManager.getInstance().recycle();
		app.onCreate();
		// The service is created from the serviceStart intent the push client started during
		// onCreate; nextCommand idles the loopers until that intent appears.
		push = Robolectric.buildService(TCMSService.class, nextCommand("serviceStart")).create();
		// Wi-Fi starts connected; the upgrade test switches it off and on again.
		setWifi(true);
		// user apps (one with a launcher, one without) and a system app, all running
		install("com.example.shop", "Shop", 10123, 0, shopIcon, 4321);
		install("com.example.sync", "Sync", 10124, 0, new GradientDrawable(), 4322);
		install("com.example.settings", "Settings", 1000, ApplicationInfo.FLAG_SYSTEM,
				new BitmapDrawable(app.getResources(), Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888)), 0);
		// Only Shop gets a main activity with a launcher filter, so picking Shop launches it while
		// picking Sync launches nothing.
		ComponentName main = new ComponentName("com.example.shop", "com.example.shop.Main");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
		LoginApplication.username = "tester";
		LoginApplication.loginsession = true;
		// The tester's own preference file, where the screen stores the profile it reads; start
		// waits for its username key.
		prefs = app.getSharedPreferences("tester", Context.MODE_PRIVATE);
	}

	@After
	public void tearDown() {
		for (ActivityController<MainchatActivity> screen : screens) {
			screen.pause().stop().destroy(); // quits its worker threads
		}
		server.stop();
		// setUp starts the push client again for each test, so its network manager singleton is
		// recycled here.
		NetworkManager.getInstance().recycle();
	}

	@Test
	public void tabsListUserAndSystemAppsWithLabelPackageAndIcon() throws Exception {
		MainchatActivity activity = start();
		ListView list = (ListView) activity.findViewById(R.id.listview);
		ListAdapter apps = list.getAdapter();
		assertEquals(2, apps.getCount()); // the user apps, not EasyTest itself
		assertRow(list, 0, "Shop", "com.example.shop");
		// assertSame: the list item must keep the very drawable the package manager resolves for
		// Shop's icon id.
		assertSame(shopIcon, ((ProcessInfo) apps.getItem(0)).getIcon());
		assertRow(list, 1, "Sync", "com.example.sync");

		// the system list is built on a worker thread; until it is there the system tab is empty
		activity.findViewById(R.id.radio_system).performClick();
		// Each round waits 20 ms, then clicks the process tab and the system tab again, for up to
		// 100 rounds (2 s), until the system tab has an adapter.
		for (int i = 0; i < 100 && list.getAdapter() == null; i++) {
			Thread.sleep(20);
			activity.findViewById(R.id.radio_process).performClick();
			activity.findViewById(R.id.radio_system).performClick();
		}
		assertEquals(1, list.getAdapter().getCount());
		assertRow(list, 0, "Settings", "com.example.settings");
	}

	@Test
	public void startSubmitsTheClientIdAndReadsTheProfileIntoPrefs() throws Exception {
		// The profile values are written to the backend before the screen starts, so the first
		// profile read must bring them into prefs.
		updateProfile("tester", "email", "tester@mail.example");
		updateProfile("tester", "tagflag", TAGFLAG);
		start();
		// The push service keeps its id in the default preferences under push_client_id_key; the
		// screen must copy the same id into the user's file and register it at the backend.
		String clientId = PreferenceManager.getDefaultSharedPreferences(app).getString("push_client_id_key", "");
		assertFalse(clientId.isEmpty()); // the push service's id
		assertEquals(clientId, prefs.getString("clientId", null));
		Map<String, String> client = server.client(clientId);
		assertEquals("tester", client.get("username"));
		assertEquals("false", client.get("isroot"));
		assertEquals("tester@mail.example", prefs.getString("email", null));
		assertEquals(TAGFLAG, prefs.getString("tagflag", null)); // PerfService opens no Huawei prompt
		assertEquals("off", prefs.getString("logcatsetting", null)); // no root here

		// a user the backend does not know yet: defaults, every brand prompt still to be shown
		SharedPreferences fresh = app.getSharedPreferences("newcomer", Context.MODE_PRIVATE);
		assertTrue(new CloudConfigManager(app, "newcomer").getCloudSetting("newcomer"));
		assertEquals("720", fresh.getString("remotetime", null));
		for (String brand : new String[] {"xiaomi", "meizu", "huawei"}) {
			assertTrue(fresh.getString("tagflag", "").contains("\"" + brand + "\":0"));
		}
	}

	@Test
	public void pickingAnAppLaunchesItAndStartsPerfServiceWithItsJob() throws Exception {
		updateProfile("tester", "email", "tester@mail.example");
		MainchatActivity activity = start();
		// Position 0 is Shop, the app with a launcher activity.
		pick(activity, 0);

		Intent launched = shadowOf(app).getNextStartedActivity();
		assertEquals(new ComponentName("com.example.shop", "com.example.shop.Main"), launched.getComponent());
		// The PerfService intent must carry the job id the backend created, plus the app's uid,
		// its pid as a string, its package and process names, and the user name.
		Intent service = nextPerfService();
		String jobid = service.getStringExtra("jobid");
		assertEquals("tester", server.job(jobid).get("username"));
		// 3.1 is the versionName every package installed by this test gets.
		assertEquals("3.1", server.job(jobid).get("appversion"));
		assertEquals(10123, service.getIntExtra("uid", 0));
		assertEquals("4321", service.getStringExtra("pid"));
		assertEquals("com.example.shop", service.getStringExtra("packageName"));
		assertEquals("Shop", service.getStringExtra("processName"));
		assertEquals("tester", service.getStringExtra("username"));
		assertTrue(activity.isFinishing());
		assertEquals("com.example.shop", app.getPackageNameA());

		// sendwwandemail: the job's web link by chat and mail, and the job's app recorded
		for (int i = 0; i < 200 && (server.job(jobid).get("packageName") == null || server.outbox().isEmpty()); i++) {
			Thread.sleep(25);
		}
		assertEquals("com.example.shop", server.job(jobid).get("packageName"));
		assertEquals("Shop", server.job(jobid).get("processName"));
		// Exactly one chat message, addressed to the user and naming the job id, plus one mail to
		// the profile's e-mail address.
		assertEquals(1, server.chatMessages().size());
		assertEquals("tester", server.chatMessages().get(0).get("touid"));
		assertTrue(server.chatMessages().get(0).get("content").contains(jobid));
		assertEquals("tester@mail.example", server.outbox().get(0).to());
		assertTrue(server.outbox().get(0).content().contains(jobid));
	}

	@Test
	public void pickingAnAppWithNoLauncherStillStartsPerfService() throws Exception {
		// Position 1 is Sync, which has no launcher activity: nothing is launched, but the
		// monitoring service must still start with Sync's uid 10124 and pid 4322.
		pick(start(), 1);
		assertNull(shadowOf(app).getNextStartedActivity());
		Intent service = nextPerfService();
		assertEquals(10124, service.getIntExtra("uid", 0));
		assertEquals("4322", service.getStringExtra("pid"));
	}

	@Test
	public void upgradeCheckOnWifiOffersTheBackendsNewerVersion() throws Exception {
		// The backend's upgrade folder holds version 2.0 as an apk plus a .txt file, whose text
		// must become the dialog's message.
		File upgrade = new File(server.dataDir(), "upgrade");
		upgrade.mkdirs();
		Files.write(new File(upgrade, "2.0.apk").toPath(), new byte[] {'P', 'K'});
		Files.write(new File(upgrade, "2.0.txt").toPath(), "Faster sampling".getBytes("UTF-8"));

		// With Wi-Fi off, the screen must show the no-network toast and no dialog; the toast is
		// polled for up to 5 s because it appears asynchronously.
		setWifi(false);
		start();
		for (int i = 0; i < 200 && ShadowToast.shownToastCount() == 0; i++) {
			Thread.sleep(25);
		}
		assertEquals(app.getString(R.string.nonetwork), ShadowToast.getTextOfLatestToast());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// A second screen, started with Wi-Fi on, must show the update dialog with the backend's
		// notes as its message.
		setWifi(true);
		start();
		for (int i = 0; i < 200 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
			Thread.sleep(25);
		}
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(dialog);
		assertTrue(dialog.isShowing());
		assertEquals("软件版本更新", shadowOf(dialog).getTitle().toString());
		assertEquals("Faster sampling", shadowOf(dialog).getMessage().toString());
	}

	/** JOBS 4, 17, 20: the menu opens the hosts editor, which a new monitoring panel closes, and quits. */
	@Test
	public void menuOpensTheHostsEditorUntilAPanelComesUpAndQuits() throws Exception {
		MainchatActivity activity = start();
		// RoboMenu collects the items onCreateOptionsMenu adds; the titles of items 0 and 1 are
		// checked in that order.
		Menu menu = new RoboMenu(activity);
		assertTrue(activity.onCreateOptionsMenu(menu));
		assertEquals(Arrays.asList("退出", "修改hosts"),
				Arrays.asList(menu.getItem(0).getTitle().toString(), menu.getItem(1).getTitle().toString()));

		// clickMenuItem takes the item id: 2 opens ModifyHostsActivity and 1 finishes the main
		// screen.
		assertTrue(shadowOf(activity).clickMenuItem(2));
		Intent open = shadowOf(app).getNextStartedActivity();
		assertEquals(ModifyHostsActivity.class.getName(), open.getComponent().getClassName());
		ModifyHostsActivity hosts = Robolectric.buildActivity(ModifyHostsActivity.class, open).setup().get();
		assertFalse(hosts.isFinishing());

		// Creating PerfService for Shop plays the part of a new monitoring panel coming up; once
		// the main looper has run, the hosts editor must be finishing.
		ServiceController<PerfService> panel = Robolectric.buildService(PerfService.class,
				new Intent(app, PerfService.class).putExtra("uid", 10123).putExtra("pid", "4321")
						.putExtra("packageName", "com.example.shop").putExtra("processName", "Shop")
						.putExtra("username", "tester")).create();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(hosts.isFinishing());
		// The service is not kept in the screens list, so it is destroyed here.
		panel.destroy();

		assertFalse(activity.isFinishing());
		assertTrue(shadowOf(activity).clickMenuItem(1));
		assertTrue(activity.isFinishing());
	}

	/** Starts the screen, answers the push client's id request, waits for the profile in prefs. */
	private MainchatActivity start() throws Exception {
		ActivityController<MainchatActivity> screen = Robolectric.buildActivity(MainchatActivity.class).setup();
		screens.add(screen);
		// Up to 10 s: each round runs the main looper, answers any getClientId command with the
		// shared push service and sleeps 20 ms; other started services are consumed and dropped.
		long deadline = System.currentTimeMillis() + 10000;
		while (!prefs.contains("username") && System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent command = shadowOf(app).getNextStartedService();
			if (command != null && String.valueOf(command.getStringExtra("command")).contains("getClientId")) {
				push.withIntent(command).startCommand(0, 2);
			}
			Thread.sleep(20);
		}
		// The username key's presence is taken as the end of the profile read.
		assertTrue(prefs.contains("username"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300)); // onResume's list load
		return screen.get();
	}

	private void pick(MainchatActivity activity, int position) {
		ListView list = (ListView) activity.findViewById(R.id.listview);
		// performItemClick needs a row view, so a new one is built from the adapter; the position
		// serves as both position and id.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	private Intent nextPerfService() {
		// Consumes started services in order, skipping those for other components, and returns the
		// first PerfService intent; if none is found, the test fails.
		for (Intent i = shadowOf(app).getNextStartedService(); i != null; i = shadowOf(app).getNextStartedService()) {
			if (i.getComponent() != null && PerfService.class.getName().equals(i.getComponent().getClassName())) {
				return i;
			}
		}
		throw new AssertionError("PerfService not started");
	}

	private static void assertRow(ListView list, int position, String label, String pkg) {
		View row = list.getAdapter().getView(position, null, list);
		assertEquals(label, ((TextView) row.findViewById(R.id.title)).getText().toString());
		assertEquals(pkg, ((TextView) row.findViewById(R.id.secondLine)).getText().toString());
		// Each row's icon must be a 120×120 BitmapDrawable whatever the source drawable, whether a
		// 48×48 bitmap or a GradientDrawable, so row images are expected at one fixed size.
		Bitmap icon = ((BitmapDrawable) ((ImageView) row.findViewById(R.id.icon)).getDrawable()).getBitmap();
		assertEquals(Arrays.asList(120, 120), Arrays.asList(icon.getWidth(), icon.getHeight()));
	}

	private void install(String pkg, String label, int uid, int flags, Drawable icon, int pid) {
		ApplicationInfo ai = new ApplicationInfo();
		ai.packageName = pkg;
		ai.processName = pkg;
		ai.uid = uid;
		ai.flags = flags;
		ai.nonLocalizedLabel = label;
		// The icon resource id is offset by the uid so each package gets its own id, which
		// addDrawableResolution then maps to the given drawable.
		ai.icon = 0x7f0a0000 + uid;
		PackageInfo pi = new PackageInfo();
		pi.packageName = pkg;
		pi.versionName = "3.1";
		pi.applicationInfo = ai;
		shadowOf(app.getPackageManager()).installPackage(pi);
		shadowOf(app.getPackageManager()).addDrawableResolution(pkg, ai.icon, icon);
		// A pid of 0 means the package is not running. Otherwise a process entry, listing the
		// package as its only package, is appended to the current list, so earlier installs'
		// processes are kept.
		if (pid > 0) {
			ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
			ActivityManager.RunningAppProcessInfo proc = new ActivityManager.RunningAppProcessInfo(pkg, pid, new String[] {pkg});
			proc.uid = uid;
			List<ActivityManager.RunningAppProcessInfo> procs = new ArrayList<ActivityManager.RunningAppProcessInfo>(
					am.getRunningAppProcesses());
			procs.add(proc);
			shadowOf(am).setProcesses(procs);
		}
	}

	private void setWifi(boolean on) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Only the Wi-Fi entry is replaced; on and off set both the detailed and the simple state,
		// and the network is marked available either way.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				on ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
	}

	private static void updateProfile(String user, String key, String value) throws Exception {
		// Writes one profile key through the backend's HTTP update URL; the value is URL-encoded
		// so JSON such as TAGFLAG survives the query string.
		new URL("http://api-staging.example/common/UserProfileUpdate.do?username=" + user + "&key=" + key + "&value="
				+ URLEncoder.encode(value, "UTF-8")).openStream().close();
	}

	/** The next intent started for TCMSService with this command. */
	private Intent nextCommand(String command) {
		// Polls for up to 5 s; when no service was started, the push handler's own looper is idled
		// so work queued there can run; intents with other commands are consumed and skipped.
		long deadline = System.currentTimeMillis() + 5000;
		while (System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent = shadowOf(app).getNextStartedService();
			if (intent == null) {
				shadowOf(LocalHandlerManager.getInstance().getHandler().getLooper()).idle();
				continue;
			}
			String uri = intent.getStringExtra("command");
			if (uri != null && uri.startsWith("xpushnative://xpush/" + command)) {
				return intent;
			}
		}
		throw new AssertionError("no " + command + " command started");
	}
}
