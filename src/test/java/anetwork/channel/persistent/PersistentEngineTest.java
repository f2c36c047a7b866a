package anetwork.channel.persistent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import anetwork.channel.Networks;
import anetwork.channel.aidl.ParcelableMsgListener;
import anetwork.channel.aidl.ParcelableRequest;
import anetwork.channel.anet.AnetRequestSender;
import anetwork.channel.entity.RequestEntity;
import anetwork.channel.entity.RequestImpl;
import anetwork.channel.http.HttpNetworkDelegate;
import anetwork.channel.http.NetworkStatusHelper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.ProtocolVersion;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PersistentEngineTest {

	@Test
	public void mainStreamDeliversPushedMessagesAndReconnectsAfterADrop() throws Exception {
		final AtomicInteger streams = new AtomicInteger();
		final CountDownLatch testOver = new CountDownLatch(1);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws IOException {
				if (!ex.getRequestURI().getPath().equals("/stream")) {
					ex.sendResponseHeaders(200, 2);
					ex.getResponseBody().write("ok".getBytes("UTF-8"));
					ex.close();
					return;
				}
				int n = streams.incrementAndGet();
				ex.sendResponseHeaders(200, 0);
				OutputStream out = ex.getResponseBody();
				out.write(("[{\"mt\":\"news\",\"n\":" + n + "},{\"mt\":\"other\",\"n\":0}]").getBytes("UTF-8"));
				out.flush();
				if (n > 1) {
					try {
						testOver.await(60, TimeUnit.SECONDS);
					} catch (InterruptedException e) {
						// end the stream
					}
				}
				// the first stream is dropped right after its message
				ex.close();
			}
		});
		server.start();
		String base = "http://push.service.example:" + server.getAddress().getPort();
		try {
			HttpNetworkDelegate delegate = new HttpNetworkDelegate(RuntimeEnvironment.getApplication());
			Networks.use(Networks.wifi(), NetworkStatusHelper.NetworkStatus.WIFI);
			final BlockingQueue<String> news = new LinkedBlockingQueue<String>();
			delegate.registerPersistentLinkListener(new ParcelableMsgListener() {
				@Override
				public void onMsg(String msg) {
					news.add(msg);
				}
			}, "news");
			delegate.initPersistentRequest(new ParcelableRequest(new RequestImpl(new URL(base + "/stream"))));

			// a SPDY request to the push host opens the main stream
			RequestEntity hello = new RequestEntity(new ParcelableRequest(new RequestImpl(new URL(base + "/hello"))),
					new ProtocolVersion("SPDY", 3, 0));
			assertEquals(200, new AnetRequestSender(hello, null, null, null).sync().getStatusCode());

			String first = news.poll(10, TimeUnit.SECONDS);
			assertNotNull(first);
			assertTrue(first, first.contains("\"n\":1"));
			// after the drop the engine reconnects on its own, within 30 s
			String second = news.poll(40, TimeUnit.SECONDS);
			assertNotNull("no reconnect", second);
			assertTrue(second, second.contains("\"n\":2"));
			assertEquals(2, streams.get());
		} finally {
			testOver.countDown();
			server.stop(0);
		}
	}
}
