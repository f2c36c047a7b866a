package anetwork.channel.http;

import static org.junit.Assert.assertEquals;

import android.telephony.TelephonyManager;

import anetwork.channel.Networks;
import anetwork.channel.http.NetworkStatusHelper.NetworkStatus;
import anetwork.channel.monitor.INetworkStatusListener;
import anetwork.channel.monitor.NetworkMonitor;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NetworkStatusHelperTest {

	@Test
	public void statusFollowsTheConnectivityManagerAndReachesMonitorListeners() throws Exception {
		final List<NetworkStatus> seen = new CopyOnWriteArrayList<NetworkStatus>();
		INetworkStatusListener listener = new INetworkStatusListener() {
			@Override
			public void onNetworkStatusChanged(NetworkStatus status) {
				seen.add(status);
			}

			@Override
			public void onNetworkQualityChanged() {
			}
		};
		NetworkMonitor.init(RuntimeEnvironment.getApplication());
		Networks.drainPool();
		NetworkMonitor.addListener(listener);
		try {
			Networks.use(Networks.wifi(), NetworkStatus.WIFI);
			Networks.use(null, NetworkStatus.NO);
			Networks.use(Networks.mobile(TelephonyManager.NETWORK_TYPE_LTE), NetworkStatus.G4);
			Networks.use(Networks.mobile(TelephonyManager.NETWORK_TYPE_EDGE), NetworkStatus.EDGE);
			assertEquals(java.util.Arrays.asList(NetworkStatus.WIFI, NetworkStatus.NO, NetworkStatus.G4, NetworkStatus.EDGE), seen);
		} finally {
			NetworkMonitor.removeListener(listener);
		}
	}
}
