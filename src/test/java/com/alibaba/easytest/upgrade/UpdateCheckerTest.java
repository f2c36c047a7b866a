/*
 * Puts an APK for version 9.9 into a BackendServer's folder, fetches the upgrade offer over HTTP
 * and drives UpdateChecker on a plain Robolectric activity. With about 10 MB free on external
 * storage, the download button must only show a toast and save nothing. With 100 MB free and the
 * same signature on the installed app and the saved archive, the download must be written into the
 * app's files and end in a VIEW intent for the installer. download() clicks the dialog's positive
 * button and polls the main looper until an activity starts.
 */
package com.alibaba.easytest.upgrade;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Environment;

import com.alibaba.easytest.R;
import com.alibaba.easytest.http.HttpPoster;
import com.alibaba.easytest.service.UrlConfig;

import backend.BackendServer;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

/**
 * JOBS 7, second half: the upgrade the backend offers is shown in a dialog, downloaded (when the SD
 * card has room) into the app's own files and handed to the package installer (only when signed
 * like the running app).
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private BackendServer server;
	/**
	 * The saved file must equal these bytes exactly.
	 */
	private final byte[] apk = "PK\3\4 easytest 9.9".getBytes();

	@Before
	public void setUp() throws Exception {
		File data = tmp.newFolder();
		// Puts the APK at upgrade/9.9.apk inside the folder the server is started with.
		new File(data, "upgrade").mkdirs();
		Files.write(new File(data, "upgrade/9.9.apk").toPath(), apk);
		server = BackendServer.start(80, 20006, data);
		// External storage counts as mounted throughout this test; only its free space changes.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** The dialog's download button, then the download until the installer is asked for. */
	private Intent download(Activity activity, JSONObject offer) throws Exception {
		new UpdateChecker(activity).checkUpdateInfo(offer.getString("url"), offer.getString("msg"));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("软件版本更新", shadowOf(dialog).getTitle().toString());
		assertEquals(offer.getString("msg"), shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Intent started = null;
		// Polls up to 250 times, 20 ms apart, so about 5 s in all, and returns null if nothing was
		// started.
		for (int i = 0; i < 250 && started == null; i++) {
			Thread.sleep(20);
			// Runs the main looper's pending work between polls.
			ShadowLooper.idleMainLooper();
			started = shadowOf(activity).getNextStartedActivity();
		}
		return started;
	}

	@Test
	public void offeredVersionIsDownloadedAndHandedToTheInstaller() throws Exception {
		// A real HTTP GET to the server with version 1.0 and user tester. The reply must carry
		// code "200", and its url and msg feed the dialog.
		JSONObject offer = new JSONObject(HttpPoster.doHttpGet(UrlConfig.getupgradeUrl() + "1.0&username=tester"));
		assertEquals("200", offer.getString("code"));
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		File sd = Environment.getExternalStorageDirectory(), saved = new File(activity.getFilesDir(), "perf.apk");

		// no room on the SD card (10 MB or less): the code's toast, no download
		ShadowStatFs.registerStats(sd, 2560, 2560, 2560);
		// Robolectric counts 4096-byte blocks, so 2560 free blocks make 2560 × 4096 = 10,485,760
		// bytes, exactly 10 MB.
		new UpdateChecker(activity).checkUpdateInfo(offer.getString("url"), offer.getString("msg"));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// The toast comes from the nosdcard string resource.
		assertEquals(activity.getString(R.string.nosdcard), ShadowToast.getTextOfLatestToast());
		assertFalse(saved.exists());

		// the platform reads the signatures from the APK; here the test tells them to Robolectric
		ShadowStatFs.registerStats(sd, 25600, 25600, 25600);
		// 25600 blocks × 4096 bytes gives 100 MB free, which is above the limit.
		PackageManager pm = activity.getPackageManager();
		Signature ours = new Signature("0102030405");
		// Gives the installed app a signature. The archive info registered next carries the same
		// one, so the two sides match.
		shadowOf(pm).getInternalMutablePackageInfo(activity.getPackageName()).signatures = new Signature[] { ours };
		PackageInfo archive = new PackageInfo();
		archive.packageName = activity.getPackageName();
		archive.signatures = new Signature[] { ours };
		// Registered under the absolute path of perf.apk in the app's files, so only a download
		// written there resolves to this archive.
		shadowOf(pm).setPackageArchiveInfo(saved.getAbsolutePath(), archive);
		Intent install = download(activity, offer);
		// The installer is asked with ACTION_VIEW, a file: Uri for the saved APK and the
		// package-archive MIME type.
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(Uri.fromFile(saved), install.getData());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertArrayEquals(apk, Files.readAllBytes(saved.toPath()));
		assertFalse("no copy on shared storage", new File(sd, "apk/perf.apk").exists());
	}
}
