package anetwork.channel;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import anetwork.channel.http.HttpThreadPool;
import anetwork.channel.http.NetworkStatusHelper;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Test support: puts the emulated device on a network and waits until NetworkStatusHelper has
 * seen it.
 */
public class Networks {

	public static NetworkInfo wifi() {
		return ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
				true, NetworkInfo.State.CONNECTED);
	}

	public static NetworkInfo mobile(int subtype) {
		return ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE,
				subtype, true, NetworkInfo.State.CONNECTED);
	}

	/** Makes info (null: no network) the active network and has the status checked. */
	public static void use(NetworkInfo info, NetworkStatusHelper.NetworkStatus expected) throws InterruptedException {
		Context app = RuntimeEnvironment.getApplication();
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
		drainPool();
		NetworkStatusHelper.checkNetworkStatus(app);
		drainPool();
		assertEquals(expected, NetworkStatusHelper.getStatus());
	}

	/** Waits until the shared pool has had nothing queued or running for a while. */
	public static void drainPool() throws InterruptedException {
		ThreadPoolExecutor pool = HttpThreadPool.getDefaulThreadPoolExecutor();
		for (int idle = 0, i = 0; idle < 5 && i < 1000; i++) {
			Thread.sleep(10);
			idle = pool.getActiveCount() == 0 && pool.getQueue().isEmpty() ? idle + 1 : 0;
		}
	}

	/** The header's first value, its name matched ignoring case. */
	public static String header(Map<String, List<String>> headers, String name) {
		for (Map.Entry<String, List<String>> e : headers.entrySet()) {
			if (name.equalsIgnoreCase(e.getKey())) {
				return e.getValue().get(0);
			}
		}
		return null;
	}
}
