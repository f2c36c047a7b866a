package mtopsdk.mtop.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import gateway.MtopGateway;
import gateway.StandIns;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.Callable;

import mtopsdk.mtop.builder.MtopBuilderFactory;
import mtopsdk.mtop.cache.config.CacheConfigManager;
import mtopsdk.mtop.cache.domain.ApiCacheDo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The sdk's own config groups, synced at its start (the app's start code), feed its switch and
 * API-cache managers.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkConfigTest {
	private StandIns standIns;

	@Before
	public void setUp() throws Exception {
		standIns = new StandIns();
	}

	@After
	public void tearDown() {
		standIns.stop();
	}

	@Test
	public void theSwitchGroupFillsTheSecurityAndSignCheckApiSets() throws Exception {
		standIns.gateway.publishConfig("mtopsdk_android_switch", "{\"includeApiList\":\"[\\\"Mtop.Shop.Pay\\\",\\\"mtop.shop.cart\\\"]\","
				+ "\"excludeApiList\":\"[\\\"MTOP.shop.cart\\\"]\",\"validateRespSignApiList\":\"[\\\"Mtop.Shop.Order\\\"]\"}", 0, 0, false);
		// both sdk groups come in one reply, each manager hears its own group's broadcast
		standIns.gateway.publishApiCacheBlock("blk-x", "{\"cacheBlock\":{\"blockName\":\"blk-x\"},\"apiInfo\":{\"a.b1.0\":{\"offlineOp\":true}}}");

		MtopBuilderFactory.instance(standIns.app).init("key-switch");

		final ApiConfigRegistry registry = ApiConfigRegistry.getInstance();
		StandIns.await("switch sets", new Callable<Boolean>() {
			public Boolean call() {
				return !registry.getValidateRespSignApiSets().isEmpty();
			}
		});
		// includes lower-cased, excludes applied after them
		assertEquals(new HashSet<String>(Arrays.asList("mtop.shop.pay")), registry.getSecurityApiSets());
		assertEquals(new HashSet<String>(Arrays.asList("mtop.shop.order")), registry.getValidateRespSignApiSets());
		StandIns.await("the API-cache group too", new Callable<Boolean>() {
			public Boolean call() {
				return CacheConfigManager.getInstance().getApiCacheDoByKey("a.b1.0") != null;
			}
		});
		assertEquals("key-switch", standIns.gateway.calls(MtopGateway.CONFIG_DETAIL_API).get(0).appKey);
	}

	@Test
	public void theApiCacheGroupHasItsBlockDetailDownloaded() throws Exception {
		standIns.gateway.publishApiCacheBlock("blk-shop", "{\"cacheBlock\":{\"blockName\":\"blk-shop\",\"blockSize\":1048576,"
				+ "\"isCompress\":true,\"isRemovable\":true},\"apiInfo\":{\"Mtop.Shop.Cart.Add1.0\":{\"offlineOp\":true},"
				+ "\"mtop.shop.item.get1.0\":{\"offlineOp\":false}}}");

		MtopBuilderFactory.instance(standIns.app).init("key-cache");

		final CacheConfigManager manager = CacheConfigManager.getInstance();
		StandIns.await("api cache config", new Callable<Boolean>() {
			public Boolean call() {
				return manager.getApiCacheDoByApiInfo("mtop.shop.cart.add", "1.0") != null;
			}
		});
		ApiCacheDo cartAdd = manager.getApiCacheDoByApiInfo("mtop.shop.cart.add", "1.0");
		assertTrue(cartAdd.offlineOp);
		assertEquals("blk-shop", cartAdd.blockName);
		assertFalse(manager.getApiCacheDoByApiInfo("MTOP.SHOP.ITEM.GET", "1.0").offlineOp);
		assertNull(manager.getApiCacheDoByApiInfo("mtop.shop.other", "1.0"));
		assertEquals(1, manager.getApiCacheBlockConfigByBlockName("blk-shop").v);
		assertTrue(standIns.cdn.served().contains("gw.cdn.example /apicache/blk-shop_1.json"));
		// the block's folder is set up, and the detail kept for the next start
		assertTrue(new File(MtopConfig.getInstance().getGlobalSaveFileRootDir(), "blk-shop").isDirectory());
		assertEquals(1048576, manager.queryApiCacheDetail("blk-shop").cacheBlock.blockSize);
	}
}
