package gateway;

import static org.junit.Assert.fail;

import android.app.Application;

import com.taobao.wswitch.container.ConfigContainer;
import com.taobao.wswitch.util.ConfigFileCache;
import com.taobao.wswitch.util.ConfigRequestQueue;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import mtopsdk.mtop.cache.config.CacheConfigManager;
import mtopsdk.mtop.config.ApiConfigRegistry;
import mtopsdk.mtop.util.MtopThreadPools;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Test support: the gateway and CDN stand-ins, and a fresh sdk state. The sdk's singletons outlive
 * a test (and the app's start in each test already ran the sdk's start against no gateway), so
 * they are emptied first.
 */
public class StandIns {
	public final CdnServer cdn;
	public final MtopGateway gateway;
	public final Application app = RuntimeEnvironment.getApplication();

	public StandIns() throws Exception {
		drainSdk();
		setStatic(ConfigContainer.class, "instance", new ConfigContainer());
		((Map<?, ?>) getStatic(ConfigFileCache.class, "pathCache")).clear();
		((Map<?, ?>) getStatic(ConfigRequestQueue.class, "pendingKeys")).clear();
		setStatic(CacheConfigManager.class, "instance", null);
		ApiConfigRegistry.getInstance().getSecurityApiSets().clear();
		ApiConfigRegistry.getInstance().getValidateRespSignApiSets().clear();
		cdn = new CdnServer().start();
		gateway = new MtopGateway(cdn).start();
	}

	public void stop() {
		gateway.stop();
		cdn.stop();
	}

	/** Waits (up to 20 s) until the sdk's worker pool has been idle for a while. */
	public static void drainSdk() throws InterruptedException {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) MtopThreadPools.getDefaulThreadPoolExecutor();
		for (int idle = 0, i = 0; idle < 5 && i < 2000; i++) {
			Thread.sleep(10);
			idle = pool.getActiveCount() == 0 && pool.getQueue().isEmpty() ? idle + 1 : 0;
		}
	}

	/** Runs the main looper (broadcasts, posted work) until condition holds; fails after 20 s. */
	public static void await(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper();
			if (Boolean.TRUE.equals(condition.call())) {
				return;
			}
			Thread.sleep(20);
		}
		fail("timed out waiting for " + what);
	}

	public static Object getStatic(Class<?> c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(null);
	}

	public static void setStatic(Class<?> c, String name, Object value) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	/** Waits out a while in both clocks (the sdk's periods are wall-clock, loopers use Robolectric's). */
	public static void sleep(long ms) throws InterruptedException {
		Thread.sleep(ms);
		ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
	}
}
