/*
 * Tests three push-library helpers in isolation: a deadline queue that reports expired ids to a
 * callback when swept, a typed key-value store read back with defaults for absent keys, and a file
 * cache that writes, reads and hashes byte arrays.
 */
package com.alibaba.tcms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.alibaba.tcms.image.FileCacheManager;
import com.alibaba.timeout.TimeoutManager;
import com.alibaba.timeout.TransactionCallback;
import com.alibaba.wxlib.store.PersistManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * The push library's shared helpers: the timeout queue, the persistent store and the file cache.
 */
@RunWith(RobolectricTestRunner.class)
public class PushHelpersTest {

	@Test
	public void timeoutManagerExpiresNodesInOrderOfTheirDeadlines() throws Exception {
		// Ids are appended in the order onTimeout reports them, so the list comparisons below
		// check order as well as membership.
		final List<String> expired = new ArrayList<String>();
		// Each node lives 1000 ms: "first" (added at 0) is due near 1000, and "second" (added at
		// 500) is due near 1500.
		TimeoutManager manager = new TimeoutManager(1000, new TransactionCallback() {
			public void onTimeout(String transactionId) {
				expired.add(transactionId);
			}

			public Map getUploadEvent(int eventId) {
				return null;
			}
		});
		// All waits are taken from this single start, so time spent inside the manager's calls
		// does not push the later checkpoints back.
		long start = System.currentTimeMillis();
		manager.addTimeoutNode("first");
		sleepUntil(start + 500);
		manager.addTimeoutNode("second");

		// At 1100 only "first" is past its deadline of about 1000; "second" still has about 400 ms
		// left.
		sleepUntil(start + 1100);
		// Expiry is reported by this sweep, and the assertion right after it relies on onTimeout
		// having run before the call returns.
		manager.cleanTimeoutNode();
		assertEquals(Arrays.asList("first"), expired);

		// At 1600 "second" (due near 1500) has expired too, and the list shows that "first" was
		// not reported again.
		sleepUntil(start + 1600);
		manager.cleanTimeoutNode();
		assertEquals(Arrays.asList("first", "second"), expired);
	}

	@Test
	public void persistManagerReadsBackWhatItStored() {
		Context context = RuntimeEnvironment.getApplication();
		PersistManager store = PersistManager.getInstance();
		store.putString(context, "push_test_string", "d1___k1");
		store.putLong(context, "push_test_long", 1234567890123L);
		store.putInt(context, "push_test_int", 42);
		store.putFloat(context, "push_test_float", 1.5f);

		assertEquals("d1___k1", store.getString(context, "push_test_string", ""));
		// The cast unboxes or widens the stored value, so assertEquals compares two longs.
		assertEquals(1234567890123L, (long) store.getLong(context, "push_test_long", 0));
		assertEquals(42, store.getInteger(context, "push_test_int", 0));
		// 1.5 is exactly representable as a float, so a zero delta is enough.
		assertEquals(1.5f, store.getFloat(context, "push_test_float", 0f), 0f);
		// Keys that were never written return the default that was passed in, for strings and for
		// longs alike.
		assertEquals("none", store.getString(context, "push_test_missing", "none"));
		assertEquals(7L, (long) store.getLong(context, "push_test_missing", 7));
	}

	@Test
	public void fileCacheManagerSavesReadsAndHashes() {
		File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "images");
		FileCacheManager cache = FileCacheManager.getInstance();
		byte[] data = "abc".getBytes();
		cache.save(dir.getPath(), "a.png", data);
		cache.save(dir.getPath(), "empty.png", new byte[0]);

		assertArrayEquals(data, cache.read(new File(dir, "a.png").getPath()));
		// Saving an empty array leaves no file behind.
		assertFalse(new File(dir, "empty.png").exists());
		// Reading a path that does not exist gives null rather than an empty array.
		assertNull(cache.read(new File(dir, "missing.png").getPath()));
		// The digest comes back as 32 lowercase hex characters, not as raw bytes.
		assertEquals("900150983cd24fb0d6963f7d28e17f72", cache.md5(data));
	}

	/**
	 * Sleeps until an absolute wall-clock time; if that time is already past, it returns at once.
	 */
	private static void sleepUntil(long time) throws InterruptedException {
		long wait = time - System.currentTimeMillis();
		if (wait > 0) {
			Thread.sleep(wait);
		}
	}
}
