/*
 * Throws an exception with a cause on a new thread and checks that the crash handler the
 * application installs writes one log for it under CRASH_LOG_PATH. The log must hold the full
 * exception text and its cause, the app's versionName and the device MODEL.
 */
package com.alibaba.easytest.Util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** JOB 21: the crash handler that the application starts writes an uncaught exception to its crash log. */
@RunWith(RobolectricTestRunner.class)
public class WXCrashHandlerTest {

	@Test
	public void uncaughtExceptionOnAThreadIsWrittenToTheCrashLog() throws Exception {
		// Storage is marked mounted before the thread starts, since the handler writes the log
		// while the thread is dying, not afterwards.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Thread sampler = new Thread(new Runnable() {
			public void run() {
				// The nested cause is what puts a "Caused by" line in the log.
				throw new IllegalStateException("sampler lost its target", new NumberFormatException("pid x"));
			}
		}, "sampler");
		sampler.start();
		// The uncaught handler runs on the dying thread, so join returns only after the log has
		// been written.
		sampler.join();

		List<String> logs = new ArrayList<String>();
		for (File f : new File(WXCrashHandler.CRASH_LOG_PATH).listFiles()) {
			String log = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
			// Only logs with this message count, since the folder may hold logs from other
			// crashes.
			if (log.contains("sampler lost its target")) {
				logs.add(log);
			}
			f.delete(); // the path is fixed at class load and may lie outside this test's storage
		}
		assertEquals(1, logs.size());
		String log = logs.get(0);
		assertTrue(log.contains("java.lang.IllegalStateException: sampler lost its target"));
		assertTrue(log.contains("Caused by: java.lang.NumberFormatException: pid x"));
		assertTrue(log.contains("versionName=1.0"));
		assertTrue(log.contains("MODEL=robolectric"));
	}
}
