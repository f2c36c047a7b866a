/*
 * Runs AnetRequestSender against a local JDK HttpServer that answers with a body naming the
 * request path and a marker header. Each test first brings up the server on a free port,
 * initialises DnsManager and puts the emulated device on Wi-Fi. One test sends a request marked
 * SPDY/3 synchronously; the other lets SPDY to a named host fail until the host is degraded to
 * HTTP, then checks that a synchronous send answers over HTTP quickly.
 */
package anetwork.channel.anet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import anetwork.channel.NetworkEvent;
import anetwork.channel.Networks;
import anetwork.channel.aidl.DefaultFinishEvent;
import anetwork.channel.aidl.NetworkResponse;
import anetwork.channel.aidl.ParcelableNetworkListener;
import anetwork.channel.aidl.ParcelableRequest;
import anetwork.channel.degrade.spdy.DegradableNetwork;
import anetwork.channel.dns.DnsManager;
import anetwork.channel.entity.RequestEntity;
import anetwork.channel.entity.RequestImpl;
import anetwork.channel.http.NetworkStatusHelper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.ProtocolVersion;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AnetRequestSenderTest {
	private static final ProtocolVersion SPDY3 = new ProtocolVersion("SPDY", 3, 0);
	private HttpServer server;
	private int port;
	/**
	 * Requests that reached the HTTP handler, telling HTTP deliveries from failed SPDY attempts.
	 */
	private final AtomicInteger hits = new AtomicInteger();

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system pick a free port.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws IOException {
				hits.incrementAndGet();
				// Echoes the path, e.g. /spdy gives the body "hello /spdy", so each test can see
				// which URL was served.
				byte[] body = ("hello " + ex.getRequestURI().getPath()).getBytes("UTF-8");
				ex.getResponseHeaders().add("X-Served-By", "test");
				ex.sendResponseHeaders(200, body.length);
				ex.getResponseBody().write(body);
				ex.close();
			}
		});
		server.start();
		port = server.getAddress().getPort();
		DnsManager.init(RuntimeEnvironment.getApplication());
		// Blocks until NetworkStatusHelper reports WIFI, so sends start from a known network
		// state.
		Networks.use(Networks.wifi(), NetworkStatusHelper.NetworkStatus.WIFI);
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private static RequestEntity spdyRequest(String url) throws Exception {
		return new RequestEntity(new ParcelableRequest(new RequestImpl(new URL(url))), SPDY3);
	}

	@Test
	public void syncSendGoesThroughTheSpdySession() throws Exception {
		NetworkResponse response = (NetworkResponse) new AnetRequestSender(
				spdyRequest("http://127.0.0.1:" + port + "/spdy"), null, null, null).sync();
		assertNotNull(response);
		assertEquals(200, response.getStatusCode());
		assertEquals("hello /spdy", new String(response.getBytedata(), "UTF-8"));
		assertEquals("test", Networks.header(response.getConnHeadFields(), "X-Served-By"));
		assertEquals(1, hits.get());
	}

	/** Collects what a request hands to its listener. */
	static class Listener implements ParcelableNetworkListener {
		/**
		 * Capacity one: a second finish event for the same request would make add throw in the
		 * callback.
		 */
		final BlockingQueue<DefaultFinishEvent> finished = new ArrayBlockingQueue<DefaultFinishEvent>(1);
		final ByteArrayOutputStream body = new ByteArrayOutputStream();

		@Override
		public byte getListenerState() {
			return 0;
		}

		@Override
		public void onResponseCode(int code, Map<String, List<String>> headers) {
		}

		@Override
		public void onDataReceived(NetworkEvent.ProgressEvent event) {
			// Writes only the first getSize bytes of each chunk, appending chunks in arrival
			// order.
			body.write(event.getBytedata(), 0, event.getSize());
		}

		@Override
		public void onFinished(DefaultFinishEvent event) {
			finished.add(event);
		}
	}

	@Test
	public void aHostWhoseSpdyKeepsFailingGoesOverHttpAfterItsFailureCount() throws Exception {
		// HttpDns gives api.m.shop.example SPDY on port 80; there every connection is dropped
		final ServerSocket spdy = new ServerSocket(80, 50, InetAddress.getByName("127.0.0.1"));
		Thread dropper = new Thread() {
			@Override
			public void run() {
				try {
					while (true) {
						// Accepts and closes each connection at once, so every SPDY attempt to
						// that port fails.
						spdy.accept().close();
					}
				} catch (IOException closed) {
					// test over
				}
			}
		};
		dropper.start();
		try {
			String url = "http://api.m.shop.example:" + port + "/degraded";
			DegradableNetwork.clearAll();
			List<Integer> codes = new ArrayList<Integer>();
			Listener listener = null;
			// Sends again while under five results and the last is negative; e.g. -9, -9, 200
			// stops after the third.
			while (codes.size() < 5 && (codes.isEmpty() || codes.get(codes.size() - 1) < 0)) {
				listener = new Listener();
				new AnetRequestSender(spdyRequest(url), null, null, listener).async();
				// A null after 30 s means the request never finished, and the assertion names its
				// index.
				DefaultFinishEvent event = listener.finished.poll(30, TimeUnit.SECONDS);
				assertNotNull("request " + codes.size() + " did not finish", event);
				codes.add(event.getHttpCode());
			}
			// the first failures are reported as SPDY stream errors, nothing reaches the HTTP server
			assertEquals(-9, (int) codes.get(0));
			assertTrue(codes.toString(), codes.size() > 1);
			assertEquals(200, (int) codes.get(codes.size() - 1));
			assertEquals("hello /degraded", listener.body.toString("UTF-8"));
			// One hit: only the last, successful request reached HTTP.
			assertEquals(1, hits.get());
			assertTrue(DegradableNetwork.isDegradeCountExceed(new URL(url)));

			// a synchronous send to that host gets the HTTP answer, well before its 20 s wait ends
			long start = System.currentTimeMillis();
			NetworkResponse sync = (NetworkResponse) new AnetRequestSender(spdyRequest(url), null, null, null).sync();
			// Under 10 s shows the send did not sit out a SPDY wait first.
			assertTrue(System.currentTimeMillis() - start < 10000);
			assertEquals(200, sync.getStatusCode());
			assertEquals("hello /degraded", new String(sync.getBytedata(), "UTF-8"));
			assertEquals("test", Networks.header(sync.getConnHeadFields(), "X-Served-By"));
			assertEquals(2, hits.get());
		} finally {
			// Closing the socket makes the dropper's blocked accept throw, ending its thread, and
			// frees port 80 even when an assertion failed.
			spdy.close();
		}
	}
}
