package anetwork.channel.dns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DnsManagerTest {

	@Test
	public void answersForItsPresetHostsOnly() {
		DnsManager.init(RuntimeEnvironment.getApplication());

		DnsManager.DnsInfo info = DnsManager.getDnsInfo("api.m.shop.example");
		assertEquals("127.0.0.1", info.ip);
		assertEquals("api.m.shop.example", info.host);
		assertTrue(DnsManager.isSupportSpdyHost("api.m.shop.example"));

		// resolvable, but not one of the hosts HttpDns serves
		assertNull(DnsManager.getDnsInfo("gateway.example"));
		assertFalse(DnsManager.isSupportSpdyHost("gateway.example"));
		assertNull(DnsManager.getDnsInfo(""));

		DnsManager.setStopHttpDns(true);
		assertNull(DnsManager.getDnsInfo("api.m.shop.example"));
		DnsManager.setStopHttpDns(false);
		assertEquals("127.0.0.1", DnsManager.getDnsInfo("api.m.shop.example").ip);
	}
}
