package com.taobao.wswitch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.taobao.wswitch.api.business.ConfigContainerAdapter;
import com.taobao.wswitch.container.ConfigContainer;
import com.taobao.wswitch.util.CdnResourceUtil;
import com.taobao.wswitch.util.ConfigFileCache;
import com.taobao.wswitch.util.ConfigRequestQueue;
import com.taobao.wswitch.util.ConfigTokenStore;

import gateway.MtopGateway;
import gateway.StandIns;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import mtopsdk.mtop.builder.MtopBuilderFactory;
import mtopsdk.mtop.xcommand.c;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The config centre against the gateway and CDN stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigSyncTest {
	/**
	 * Replaced before every test, so each test gets fresh sdk singletons and an empty gateway call
	 * log.
	 */
	private StandIns standIns;
	private MtopGateway gateway;

	@Before
	public void setUp() throws Exception {
		standIns = new StandIns();
		gateway = standIns.gateway;
		// Binds the request core to the test application before any sync can run.
		MtopBuilderFactory.instance(standIns.app);
	}

	@After
	public void tearDown() {
		standIns.stop();
	}

	private void init(String appKey, String... groups) {
		ConfigContainer.getInstance().init(appKey, null, null, standIns.app, true, groups);
	}

	private static void awaitValue(final String appKey, final String group, final String key, final String value) throws Exception {
		StandIns.await(group + "." + key + "=" + value, new Callable<Boolean>() {
			public Boolean call() {
				// A null default means a match can come only from synced or cached content, never
				// from the fallback.
				return value.equals(ConfigContainer.getInstance().getConfig(appKey, group, key, null));
			}
		});
	}

	private void awaitReceipts(final int count) throws Exception {
		StandIns.await(count + " receipts", new Callable<Boolean>() {
			public Boolean call() {
				// Uses at least rather than exactly, because later receipts may already have
				// arrived.
				return gateway.receipts().size() >= count;
			}
		});
	}

	/** A fresh container, as after the app's restart. */
	private static void restart() throws Exception {
		// Waits for the old container's background work to go quiet first, so it does not finish
		// while the new instance is in place.
		StandIns.drainSdk();
		StandIns.setStatic(ConfigContainer.class, "instance", new ConfigContainer());
	}

	@Test
	public void aSyncedGroupIsReadableThroughGetConfig() throws Exception {
		long now = System.currentTimeMillis();
		// "limit" ends an hour from now and "over" ended a second ago. Values given as value/end
		// pairs are expected only while unexpired.
		gateway.publishConfig("home", "{\"title\":\"hello\",\"tags\":[\"a\",\"b\"],\"limit\":{\"value\":\"5\",\"end\":" + (now + 3600000)
				+ "},\"over\":{\"value\":\"x\",\"end\":" + (now - 1000) + "}}", 0, 0, false);
		ConfigContainer container = ConfigContainer.getInstance();
		// Before init, nothing is synced and the caller's default comes back.
		assertEquals("none", container.getConfig("k-home", "home", "title", "none"));

		// "absent" is never published, so only "home" has content to deliver.
		init("k-home", "home", "absent");
		awaitValue("k-home", "home", "title", "hello");
		// A JSON array value comes back as its JSON text.
		assertEquals("[\"a\",\"b\"]", container.getConfig("k-home", "home", "tags", null));
		assertEquals("5", container.getConfig("k-home", "home", "limit", null));
		// The expired entry is treated as missing, so the default is returned.
		assertEquals("gone", container.getConfig("k-home", "home", "over", "gone"));
		assertEquals("hello", container.getConfigByGroupName("home").getVal("title"));
		// one token, one detail request for both groups; nothing to report for the absent one
		assertEquals(1, gateway.calls(MtopGateway.CONFIG_TOKEN_API).size());
		// A single detail call covers both requested groups.
		assertEquals(1, gateway.calls(MtopGateway.CONFIG_DETAIL_API).size());
		assertNull(container.getConfigByGroupName("absent"));
		// No receipt, because "home" was published with flag 0 and "absent" has nothing to
		// acknowledge.
		assertTrue(gateway.receipts().isEmpty());
	}

	@Test
	public void aCachedGroupIsServedAfterARestartAndRefreshedWhenItsVersionIsMissed() throws Exception {
		// "feeds" has a 300 ms sync period and "stable" has 0; the later restart relies on this
		// difference.
		gateway.publishConfig("feeds", "{\"mode\":\"a\"}", 0, 300, false);
		gateway.publishConfig("stable", "{\"mode\":\"s1\"}", 0, 0, false);
		init("k-cache", "feeds", "stable");
		awaitValue("k-cache", "stable", "mode", "s1");
		awaitValue("k-cache", "feeds", "mode", "a");
		// Serving content from files after the restart needs both cache files written first.
		StandIns.await("files written", new Callable<Boolean>() {
			public Boolean call() {
				return ConfigFileCache.read(standIns.app, "k-cache", "feeds") != null
						&& ConfigFileCache.read(standIns.app, "k-cache", "stable") != null;
			}
		});
		// New versions wait on the gateway; they are unreachable while it is stopped.
		gateway.publishConfig("feeds", "{\"mode\":\"b\"}", 0, 300, false);
		gateway.publishConfig("stable", "{\"mode\":\"s2\"}", 0, 0, false);

		// restarted while the gateway is down: served from the files
		gateway.stop();
		// With the gateway stopped, only the cache files can supply the values checked next.
		restart();
		init("k-cache", "feeds", "stable");
		assertEquals("a", ConfigContainer.getInstance().getConfig("k-cache", "feeds", "mode", null));
		assertEquals("s1", ConfigContainer.getInstance().getConfig("k-cache", "stable", "mode", null));

		// restarted after feeds' sync period: only feeds is asked for again, and refreshed
		gateway.start();
		// 400 ms exceeds feeds' 300 ms period, on both the wall clock and Robolectric's clock.
		StandIns.sleep(400);
		restart();
		// The call count is taken before init, so get(details) below is the first detail request
		// after this restart.
		int details = gateway.calls(MtopGateway.CONFIG_DETAIL_API).size();
		init("k-cache", "feeds", "stable");
		awaitValue("k-cache", "feeds", "mode", "b");
		// "groups" in the detail request shows which groups were asked for again.
		String asked = gateway.calls(MtopGateway.CONFIG_DETAIL_API).get(details).data.getString("groups");
		assertTrue(asked, asked.contains("\"feeds\"") && !asked.contains("stable"));
		assertEquals("s1", ConfigContainer.getInstance().getConfig("k-cache", "stable", "mode", null));
		// The token fetched on the first start is reused across both restarts.
		assertEquals(1, gateway.calls(MtopGateway.CONFIG_TOKEN_API).size());
	}

	@Test
	public void anExpiredTokenIsRenewed() throws Exception {
		// Tokens expire after 1000 ms, so sleeping 1100 ms below outlives the first token.
		gateway.setTokenLifetime(1000);
		gateway.publishConfig("promo", "{\"on\":\"1\"}", 0, 100, false);
		init("k-token", "promo");
		awaitValue("k-token", "promo", "on", "1");
		// The stored token is a JSON string with a "token" field, as parsed below.
		String first = ConfigTokenStore.getConfigToken(standIns.app);
		gateway.publishConfig("promo", "{\"on\":\"0\"}", 0, 100, false);

		StandIns.sleep(1100);
		restart();
		init("k-token", "promo");
		awaitValue("k-token", "promo", "on", "0");
		// A second token call shows the expired token was renewed, not reused.
		assertEquals(2, gateway.calls(MtopGateway.CONFIG_TOKEN_API).size());
		String second = ConfigTokenStore.getConfigToken(standIns.app);
		assertNotEquals(first, second);
		String token = new JSONObject(second).getString("token");
		List<MtopGateway.Call> details = gateway.calls(MtopGateway.CONFIG_DETAIL_API);
		// The latest detail request carries the new token.
		assertEquals(token, details.get(details.size() - 1).data.getString("token"));
	}

	@Test
	public void aReceiptIsSentAfterSyncWhenTheFlagSaysSo() throws Exception {
		// Flag 1 asks for a receipt after sync; "quiet" uses 0 and must not produce one.
		gateway.publishConfig("wanted", "{\"k\":\"v\"}", 1, 0, false);
		gateway.publishConfig("quiet", "{\"k\":\"q\"}", 0, 0, false);
		init("k-receipt", "wanted", "quiet");
		awaitValue("k-receipt", "quiet", "k", "q");
		awaitReceipts(1);
		JSONObject receipt = gateway.receipts().get(0);
		assertEquals("wanted", receipt.getString("g"));
		assertEquals("1", receipt.getString("v"));
		// Receipt fields: g is the group, v is the version, and i is the group id the gateway
		// assigned.
		assertEquals(String.valueOf(gateway.group("wanted").id), receipt.getString("i"));
		// A successful sync sends no error field.
		assertFalse(receipt.has("e"));
		StandIns.drainSdk();
		// Once the sdk is idle, the count is still one, so the receipt was not sent twice.
		assertEquals(1, gateway.receipts().size());
	}

	@Test
	public void cdnContentIsFetchedAndParsed() throws Exception {
		// The last argument true means the content is fetched from the CDN. A non-ASCII value
		// checks that the text is decoded intact.
		gateway.publishConfig("remote", "{\"greeting\":\"你好\"}", 0, 0, true);
		// Unparseable CDN content with flag 1 produces an error receipt instead of a stored group.
		gateway.publishConfig("broken", "not json", 1, 0, true);
		init("k-cdn", "remote", "broken");
		awaitValue("k-cdn", "remote", "greeting", "你好");
		// Served entries are logged as host and path; version 1 of "remote" is fetched from the
		// production host.
		assertTrue(standIns.cdn.served().contains("gw.cdn.example /wswitch/remote_1.json"));
		awaitReceipts(1);
		assertEquals("broken", gateway.receipts().get(0).getString("g"));
		assertEquals("CDN_FILE_PARSE_FAILED", gateway.receipts().get(0).getString("e"));
		assertNull(ConfigContainer.getInstance().getConfigByGroupName("broken"));

		// daily hosts; a path that holds a '%' stays a path
		standIns.cdn.put("/daily/50%off.json", "{\"rate\":\"0.5\"}".getBytes("GBK"));
		// Switches CDN lookups to the daily hosts.
		ConfigContainer.getInstance().mIsPrd = false;
		// The escaped %25 is requested from the CDN as a literal % in the path. The GBK bytes
		// decode back to the same ASCII text.
		assertEquals("{\"rate\":\"0.5\"}", CdnResourceUtil.syncCdnResource("/daily/50%25off.json", "test"));
		String last = standIns.cdn.served().get(standIns.cdn.served().size() - 1);
		// Any one of img1 to img4 on the daily domain is accepted, so the host choice is not
		// fixed.
		assertTrue(last, last.matches("img[1-4]\\.daily\\.cdn\\.example /daily/50%off\\.json"));
		// A file the CDN does not hold gives null.
		assertNull(CdnResourceUtil.syncCdnResource("/daily/missing.json", "test"));
	}

	@Test
	public void anXcommandForAGroupTriggersItsSync() throws Exception {
		// CDN-backed, with flag 1, so the first sync already produces one receipt, awaited below.
		gateway.publishConfig("switches", "{\"dark\":\"off\"}", 1, 0, true);
		init("k-xcmd", "switches");
		awaitValue("k-xcmd", "switches", "dark", "off");
		awaitReceipts(1);
		gateway.publishConfig("switches", "{\"dark\":\"on\"}", 1, 0, true);
		gateway.publishConfig("elsewhere", "{\"x\":\"1\"}", 0, 0, true);

		// pushed while the gateway is down: the content comes from the CDN, the receipt waits
		gateway.stop();
		// Marks where the CDN log stands, so only fetches made after the push are compared.
		int served = standIns.cdn.served().size();
		// The command names two groups, but only "switches" was initialised for this app key.
		c.getInstance().onXcommand(gateway.xcommand("switches", "elsewhere"));
		awaitValue("k-xcmd", "switches", "dark", "on");
		// Exactly one fetch, version 2 of switches, made while the gateway was down; "elsewhere"
		// was not fetched.
		assertEquals(Arrays.asList("gw.cdn.example /wswitch/switches_2.json"),
				new ArrayList<String>(standIns.cdn.served().subList(served, standIns.cdn.served().size())));
		assertEquals(2, ConfigContainer.getInstance().getConfigByGroupName("switches").getVersion());
		// the same command again finds the group current
		c.getInstance().onXcommand(gateway.xcommand("switches"));
		// Lets any work started by the repeated command finish before the CDN log is counted.
		StandIns.drainSdk();
		// Still only one new fetch, because version 2 is already held.
		assertEquals(served + 1, standIns.cdn.served().size());

		// the next detail request delivers the waiting receipt
		gateway.start();
		gateway.publishConfig("later", "{\"y\":\"2\"}", 0, 0, false);
		// Adding a group starts a detail request, which is what carries the held receipt.
		ConfigContainer.getInstance().addExtraGroup("k-xcmd", "later", true);
		awaitValue("k-xcmd", "later", "y", "2");
		awaitReceipts(2);
		// The second receipt is the one for switches version 2, held back while the gateway was
		// down.
		assertEquals("switches", gateway.receipts().get(1).getString("g"));
		assertEquals("2", gateway.receipts().get(1).getString("v"));

		// a group being fetched is not asked for twice; the end of the fetch releases it
		assertTrue(ConfigRequestQueue.enqueueIfAbsent(null, "q", null));
		// A second enqueue for the same group is refused while the first is pending.
		assertFalse(ConfigRequestQueue.enqueueIfAbsent(null, "q", null));
		ConfigRequestQueue.dequeue("k-xcmd", "q", null);
		// The release works even though the app key passed to dequeue differs from the null used
		// to enqueue.
		assertTrue(ConfigRequestQueue.enqueueIfAbsent(null, "q", null));
	}

	@Test
	public void theAdapterBindsAndReadsThroughTheService() throws Exception {
		// "list" holds a JSON array encoded as a string, which getConfigListByKey parses below.
		gateway.publishConfig("ad", "{\"k\":\"v\",\"list\":\"[\\\"x\\\",\\\"y\\\"]\"}", 0, 0, false);
		init("k-adapter", "ad");
		awaitValue("k-adapter", "ad", "k", "v");

		final ConfigContainerAdapter adapter = ConfigContainerAdapter.getInstance();
		// Before adapter.init the adapter has no service, so it returns the default even though
		// the container holds "v".
		assertEquals("def", adapter.getConfig("k-adapter", "ad", "k", "def"));
		adapter.init(standIns.app);
		StandIns.await("service bound", new Callable<Boolean>() {
			public Boolean call() {
				return "v".equals(adapter.getConfig("k-adapter", "ad", "k", "def"));
			}
		});
		// The string value is parsed into a list of two elements.
		assertEquals(Arrays.asList("x", "y"), adapter.getConfigListByKey("k-adapter", "ad", "list", null));
		assertEquals("v", adapter.getConfigContent("ad").getVal("k"));

		final AtomicInteger notified = new AtomicInteger();
		adapter.addObserver(new Observer() {
			public void update(Observable o, Object arg) {
				notified.incrementAndGet();
			}
		});
		gateway.publishConfig("ad2", "{\"k\":\"v2\"}", 0, 0, false);
		// Initialising through the adapter with a new group triggers a sync, which the observer
		// registered above is told about.
		adapter.init("k-adapter", "device", "1.0", true, new String[] { "ad2" });
		StandIns.await("observers told", new Callable<Boolean>() {
			public Boolean call() {
				return notified.get() > 0;
			}
		});
		assertEquals("v2", adapter.getConfig("k-adapter", "ad2", "k", null));
	}
}
