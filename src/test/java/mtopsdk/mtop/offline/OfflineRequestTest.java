package mtopsdk.mtop.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import anetwork.channel.Networks;
import anetwork.channel.http.NetworkSdkSetting;
import anetwork.channel.http.NetworkStatusHelper.NetworkStatus;

import com.taobao.statistic.TBS;

import gateway.MtopGateway;
import gateway.StandIns;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;

import mtopsdk.mtop.MtopBuilder;
import mtopsdk.mtop.builder.MtopBuilderFactory;
import mtopsdk.mtop.cache.config.CacheConfigManager;
import mtopsdk.mtop.cache.domain.ApiCacheDo;
import mtopsdk.mtop.common.MtopNetworkProp;
import mtopsdk.mtop.domain.MethodEnum;
import mtopsdk.mtop.domain.MtopRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Calls to an offline-capable API made while the network is down wait in the offline queue.
 */
@RunWith(RobolectricTestRunner.class)
public class OfflineRequestTest {
	private static final String API = "mtop.easytest.note.add";
	private StandIns standIns;

	@Before
	public void setUp() throws Exception {
		standIns = new StandIns();
		MtopBuilderFactory.instance(standIns.app);
		NetworkSdkSetting.init(standIns.app);
		ApiCacheDo offline = new ApiCacheDo();
		offline.offlineOp = true;
		CacheConfigManager.getInstance().addApiCacheDoToGroup(API + "1.0", offline);
	}

	@After
	public void tearDown() throws Exception {
		Networks.use(Networks.wifi(), NetworkStatus.WIFI);
		standIns.stop();
	}

	private static void set(Object target, String field, int value) throws Exception {
		Field f = target.getClass().getDeclaredField(field);
		f.setAccessible(true);
		f.setInt(target, value);
	}

	private static MtopBuilder note(int n) {
		MtopRequest request = new MtopRequest();
		request.setApiName(API);
		request.setVersion("1.0");
		request.setData("{\"n\":" + n + "}");
		MtopNetworkProp prop = new MtopNetworkProp();
		prop.setMethod(MethodEnum.POST);
		return new MtopBuilder(request, prop, null, null);
	}

	@Test
	public void aCallQueuedWhileOfflineIsSentWhenTheNetworkIsBackAndCounted() throws Exception {
		// the counters still hold yesterday's figures; they go out at the next report
		OfflineRequestStatistic statistic = OfflineRequestStatistic.getInstance();
		int today = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
		set(statistic, "totalOpCount", 7);
		set(statistic, "offlineOpCount", 3);
		set(statistic, "statisticDate", today == 1 ? 2 : today - 1);

		Networks.use(null, NetworkStatus.NO);
		for (int n = 0; n < 5; n++) {
			assertNull(note(n).asyncApiCall());
		}
		StandIns.drainSdk();
		assertTrue(standIns.gateway.calls(API).isEmpty());
		// each queued call counted as an operation and an offline one
		String report = TBS.getRecords().get(TBS.getRecords().size() - 1);
		assertTrue(report, report.startsWith("event Page_OfflineOp 65151 offlineOp 8 null [") && report.contains("totalOpCount=12"));
		assertTrue(statistic.toString(), statistic.toString().contains("totalOpCount:0 offlineOpCount:0"));

		Networks.use(Networks.wifi(), NetworkStatus.WIFI);
		StandIns.await("replayed calls", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				StandIns.sleep(500);
				return standIns.gateway.calls(API).size() == 5;
			}
		});
		List<MtopGateway.Call> calls = standIns.gateway.calls(API);
		for (int n = 0; n < 5; n++) {
			assertEquals(n, calls.get(n).data.getInt("n"));
		}
		// once sent they are gone from the queue: an online call goes straight out
		assertTrue(note(5).asyncApiCall() != null);
		StandIns.drainSdk();
		assertEquals(6, standIns.gateway.calls(API).size());
	}
}
