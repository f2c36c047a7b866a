package com.alibaba.easytest.perfcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.ali.user.aliuserlogindemo.LoginApplication;
import com.alibaba.easytest.R;

import backend.BackendServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** JOBS 18: the H5 test upload from its screen to the backend and back to the screen's dialogs. */
@RunWith(RobolectricTestRunner.class)
public class Securityh5ActivityTest {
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
	 * Each call builds a new activity, so ShadowAlertDialog's latest dialog is this call's. The
	 * loop waits up to 200 rounds of 50 ms for the progress dialog to close, then one more idle
	 * lets the result dialog appear.
	 */
	private AlertDialog submit(String url) throws Exception {
		Intent intent = new Intent().putExtra("packagename", "com.example.app").putExtra("jobid", "42");
		Securityh5Activity activity = Robolectric.buildActivity(Securityh5Activity.class, intent).setup().get();
		((EditText) activity.findViewById(R.id.securityh5checkedit)).setText(url);
		activity.findViewById(R.id.h5checksure).performClick();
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
	public void uploadCreatesTaskOrShowsTheFailure() throws Exception {
		AlertDialog done = submit("m.shop.example/item");
		assertNotNull(done.getWindow().findViewById(R.id.h5know));
		assertEquals(1, server.uploads().size());
		assertEquals("http://m.shop.example/item", server.uploads().get(0).get("url"));
		assertEquals("42", server.uploads().get(0).get("jobid"));

		// The refused submission must not add an upload. The count stays at 1, so the next
		// accepted upload is found at index 1.
		AlertDialog failed = submit("http://");
		TextView text = (TextView) failed.getWindow().findViewById(R.id.notifyprogresstxt);
		assertTrue(text.getText().toString().startsWith("创建任务失败"));
		assertEquals(1, server.uploads().size());
		// a host whose name starts with "http" still gets the scheme
		assertNotNull(submit("httpshop.example/page").getWindow().findViewById(R.id.h5know));
		assertEquals("http://httpshop.example/page", server.uploads().get(1).get("url"));
	}
}
