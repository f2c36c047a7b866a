package com.alibaba.easytest.perfcontrol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import com.alibaba.easytest.R;
import com.alibaba.easytest.http.RootCommands;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * JOBS 20: the hosts editor shows the device's hosts file; without root (this machine has no
 * Android su) save, roll back and restore end in the "no root" message and no hosts file changes.
 */
@RunWith(RobolectricTestRunner.class)
public class ModifyHostsActivityTest {

	private static byte[] read(File f) throws Exception {
		return f.isFile() ? Files.readAllBytes(f.toPath()) : null;
	}

	@Test
	public void showsTheHostsFileAndEachButtonEndsInNoRoot() throws Exception {
		assertFalse(RootCommands.isRoot());
		File deviceHosts = new File("/system/etc/hosts"), hosts = new File("/etc/hosts");
		byte[] deviceBefore = read(deviceHosts), before = read(hosts);

		ModifyHostsActivity a = Robolectric.buildActivity(ModifyHostsActivity.class).setup().get();
		EditText edit = (EditText) a.findViewById(R.id.edit_hosts);
		assertEquals(deviceBefore == null ? "" : new String(deviceBefore), edit.getText().toString());
		assertFalse(a.findViewById(R.id.btn_rollback_hosts).isEnabled());

		edit.setText("127.0.0.1 api.example\n");
		a.findViewById(R.id.btn_modify_hosts).performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.btn_save_hosts).getVisibility());
		assertTrue(edit.isEnabled());

		// roll back is disabled until a save succeeds; its task too answers "no root" here
		for (int button : new int[] { R.id.btn_save_hosts, R.id.btn_rollback_hosts, R.id.btn_initial_hosts }) {
			int shown = ShadowToast.shownToastCount();
			a.findViewById(button).performClick();
			for (int i = 0; i < 100 && ShadowToast.shownToastCount() == shown; i++) {
				Thread.sleep(20);
				ShadowLooper.idleMainLooper();
			}
			assertEquals(shown + 1, ShadowToast.shownToastCount());
			assertEquals("您的手机没有root权限，请先root！", ShadowToast.getTextOfLatestToast());
		}
		assertEquals("127.0.0.1 api.example\n", edit.getText().toString());
		assertArrayEquals(before, read(hosts));
		assertArrayEquals(deviceBefore, read(deviceHosts));
	}
}
