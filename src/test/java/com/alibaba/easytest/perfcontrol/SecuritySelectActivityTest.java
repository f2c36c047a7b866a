/*
 * Tests the security-check upload screen against a BackendServer, installing fake apps through
 * Robolectric's shadow package manager with real APK files in the temp folder. install registers a
 * package, and upload clicks confirm and returns the dialog that replaces the progress dialog. The
 * test tries the empty package first and the real one second. Because the refused upload stores
 * nothing, the accepted upload is the only entry in server.uploads() afterwards.
 */
package com.alibaba.easytest.perfcontrol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.widget.Spinner;
import android.widget.TextView;

import com.ali.user.aliuserlogindemo.LoginApplication;
import com.alibaba.easytest.R;
import com.alibaba.easytest.device.ProcessInfo;

import backend.BackendServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** JOBS 18: the APK security test upload, from the installed app picked in the spinner to the backend. */
@RunWith(RobolectricTestRunner.class)
public class SecuritySelectActivityTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private BackendServer server;

	@Before
	public void setUp() throws Exception {
		server = BackendServer.start(80, 20006, tmp.newFolder());
		LoginApplication.username = "tester";
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Writes the bytes to <pkg>.apk in the temp folder and points sourceDir at that file, so the
	 * uploaded file part can be compared with the same bytes. processName shares the package name,
	 * and versionName "2.1" appears in the spinner title as "Shop v2.1".
	 */
	private File install(String pkg, String label, byte[] apk) throws Exception {
		File file = tmp.newFile(pkg + ".apk");
		Files.write(file.toPath(), apk);
		ApplicationInfo app = new ApplicationInfo();
		app.packageName = app.processName = pkg;
		app.nonLocalizedLabel = label;
		app.sourceDir = file.getPath();
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.versionName = "2.1";
		info.applicationInfo = app;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
		return file;
	}

	/**
	 * Clicks confirm and takes the latest dialog as the progress dialog. It then waits up to 200
	 * rounds of 50 ms for that dialog to close, idling the main looper each round. One more idle
	 * lets the result dialog show. The assertion needs a different dialog that is showing, so a
	 * timeout or a missing result fails here.
	 */
	private AlertDialog upload(SecuritySelectActivity activity) throws Exception {
		activity.findViewById(R.id.checksure).performClick();
		AlertDialog uploading = ShadowAlertDialog.getLatestAlertDialog();
		for (int i = 0; i < 200 && uploading.isShowing(); i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		ShadowLooper.idleMainLooper();
		AlertDialog result = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(result != uploading && result.isShowing());
		return result;
	}

	@Test
	public void listsInstalledAppsAndUploadsThePickedApk() throws Exception {
		// ISO-8859-1 maps each char to one byte, so the byte comparison with the uploaded file is
		// exact.
		byte[] apk = "PK\3\4 shop apk".getBytes("ISO-8859-1");
		install("com.example.shop", "Shop", apk);
		install("com.example.empty", "Empty", new byte[0]);
		Intent intent = new Intent().putExtra("packagename", "com.example.shop").putExtra("jobid", "42");
		SecuritySelectActivity activity = Robolectric.buildActivity(SecuritySelectActivity.class, intent).setup().get();
		Spinner spinner = (Spinner) activity.findViewById(R.id.secrutiysapkaddress);
		// The first selection follows the intent's packagename extra, not list order: the empty
		// package is at index 0 and the shop app at index 1.
		assertEquals(2, spinner.getCount());
		ProcessInfo picked = (ProcessInfo) spinner.getSelectedItem();
		assertEquals("com.example.shop", picked.getPackageName());
		assertEquals("Shop v2.1", ((TextView) spinner.getSelectedView().findViewById(R.id.title)).getText().toString());

		// an empty package file is refused by the backend: the failure dialog tells why, the screen stays
		spinner.setSelection(0);
		// Idling lets any posted selection callback run before the selected item is read back.
		ShadowLooper.idleMainLooper();
		assertEquals("com.example.empty", ((ProcessInfo) spinner.getSelectedItem()).getPackageName());
		AlertDialog failed = upload(activity);
		String text = ((TextView) failed.getWindow().findViewById(R.id.apkuploadfailtxt)).getText().toString();
		// The text is passed as the assertion message, so a mismatch shows the whole dialog text,
		// while startsWith checks only the status part.
		assertTrue(text, text.startsWith("创建任务失败,ErrorMsg:400"));
		failed.getWindow().findViewById(R.id.apkuploadfailknow).performClick();
		// Acknowledging the failure must close the dialog without finishing the activity, so the
		// same screen stays open to pick another app.
		assertFalse(failed.isShowing() || activity.isFinishing());
		assertEquals(0, server.uploads().size());

		spinner.setSelection(1);
		ShadowLooper.idleMainLooper();
		AlertDialog done = upload(activity);
		assertEquals(1, server.uploads().size());
		BackendServer.Record task = server.uploads().get(0);
		assertEquals("42", task.get("jobid"));
		assertEquals("tester", task.get("user_name"));
		assertArrayEquals(apk, task.file("apk").bytes);
		// Unlike the failure dialog, acknowledging the success dialog finishes the screen.
		done.getWindow().findViewById(R.id.apkknow).performClick();
		assertTrue(activity.isFinishing());
	}
}
