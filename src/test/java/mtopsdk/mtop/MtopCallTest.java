package mtopsdk.mtop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import gateway.MtopGateway;
import gateway.StandIns;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import mtopsdk.mtop.async.AsyncMtopBuilder;
import mtopsdk.mtop.builder.MtopBuilderFactory;
import mtopsdk.mtop.common.MtopFinishCallback;
import mtopsdk.mtop.common.MtopFinishEvent;
import mtopsdk.mtop.common.MtopNetworkProp;
import mtopsdk.mtop.domain.MethodEnum;
import mtopsdk.mtop.domain.MtopRequest;
import mtopsdk.mtop.domain.MtopResponse;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * Calls through the request core against the gateway stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class MtopCallTest {
	private StandIns standIns;
	private MtopGateway gateway;

	@Before
	public void setUp() throws Exception {
		standIns = new StandIns();
		gateway = standIns.gateway;
		// Binds the request core to the test application before any call is built.
		MtopBuilderFactory.instance(standIns.app);
	}

	@After
	public void tearDown() {
		standIns.stop();
	}

	static MtopRequest request(String api, String data) {
		MtopRequest request = new MtopRequest();
		request.setApiName(api);
		request.setVersion(MtopGateway.VERSION);
		request.setData(data);
		return request;
	}

	/**
	 * A null network prop is used elsewhere for GET; this one forces POST.
	 */
	static MtopNetworkProp post() {
		MtopNetworkProp prop = new MtopNetworkProp();
		prop.setMethod(MethodEnum.POST);
		return prop;
	}

	@Test
	public void aSyncCallReturnsTheGatewaysAnswerAndItsErrors() throws Exception {
		// Registers a single-use auto-login token that the gateway accepts once and maps to this
		// user and session.
		MtopGateway.acceptAutoLoginToken("tok-1", "10001", "alice", "sid-1", "sso-1");
		MtopRequest login = request(MtopGateway.AUTO_LOGIN_API, "{\"token\":\"tok-1\",\"userId\":\"10001\"}");

		MtopResponse first = new MtopBuilder(login, post(), null, null).syncApiCall();
		assertTrue(first.toString(), first.isApiSuccess());
		JSONObject model = first.getDataJsonObject().getJSONObject("model");
		assertEquals("alice", model.getString("nick"));
		assertEquals("sid-1", model.getString("sid"));
		// A successful login issues a fresh token in place of the one just used.
		assertNotEquals("tok-1", model.getString("autoLoginToken"));
		assertEquals(1, gateway.calls(MtopGateway.AUTO_LOGIN_API).size());

		// the token was used up; a GET call carries the same data in its query
		MtopResponse again = new MtopBuilder(login, null, null, null).syncApiCall();
		// The same token again is rejected; with no prop, the data travels in the GET query.
		assertEquals("FAIL_BIZ_AUTOLOGIN_TOKEN_INVALID", again.getRetCode());
		assertEquals("登录已失效，请重新登录", again.getRetMsg());
		// A business failure is neither success nor a network error.
		assertFalse(again.isApiSuccess() || again.isNetworkError());

		// An API name the gateway does not know returns its not-found code.
		MtopResponse unknown = new MtopBuilder(request("mtop.no.such", "{}"), null, null, null).syncApiCall();
		assertEquals("FAIL_SYS_API_NOT_FOUNDED", unknown.getRetCode());

		gateway.stop();
		// With the gateway stopped, the same call reports a network error rather than a business
		// code.
		MtopResponse down = new MtopBuilder(login, post(), null, null).syncApiCall();
		assertTrue(down.toString(), down.isNetworkError());
	}

	@Test
	public void anAsyncCallReportsTheAnswerToItsListenerWithItsSession() throws Exception {
		// Captures the response, the passed context and the callback's thread, so each can be
		// checked on the test thread.
		final BlockingQueue<Object[]> finished = new ArrayBlockingQueue<Object[]>(2);
		// Session info registered on the shared factory is attached to requests that set
		// needSession.
		MtopBuilderFactory.instance(null).registerSessionInfo("sid-9", "ecode", "42");
		MtopRequest request = request(MtopGateway.CONFIG_TOKEN_API, "{}");
		request.setNeedSession(true);
		Object context = new Object();
		MtopBuilder builder = new MtopBuilder(request, post(), null, null);
		// This object must come back unchanged as the callback's second argument, which is checked
		// by identity below.
		builder.setContext(context);
		builder.setCallback(new MtopFinishCallback() {
			@Override
			public void onFinished(MtopFinishEvent event, Object ctx) {
				finished.add(new Object[] {event.getMtopResponse(), ctx, Thread.currentThread()});
			}
		});
		builder.asyncApiCall();

		Object[] done = finished.poll(20, TimeUnit.SECONDS);
		MtopResponse response = (MtopResponse) done[0];
		assertTrue(response.toString(), response.isApiSuccess());
		// The raw body bytes hold the token in the gateway's response data.
		assertTrue(new String(response.getBytedata(), "UTF-8").contains("\"data\":\"t="));
		assertTrue(done[1] == context);
		// The callback ran on a different thread from the one that started the call.
		assertNotEquals(Thread.currentThread(), done[2]);
		// The gateway saw the registered sid on the call.
		assertEquals("sid-9", gateway.calls(MtopGateway.CONFIG_TOKEN_API).get(0).sid);
	}

	@Test
	public void thePollingBuilderPollsUntilTheGatewaySaysDone() throws Exception {
		gateway.setAsyncDelay(600, 100);
		MtopGateway.acceptAutoLoginToken("tok-2", "10002", "bob", "sid-2", "sso-2");
		final BlockingQueue<MtopResponse> finished = new ArrayBlockingQueue<MtopResponse>(2);
		AsyncMtopBuilder builder = new AsyncMtopBuilder(
				request(MtopGateway.AUTO_LOGIN_API, "{\"token\":\"tok-2\",\"userId\":\"10002\"}"), "ttid-1");
		builder.addListener(new MtopFinishCallback() {
			@Override
			public void onFinished(MtopFinishEvent event, Object ctx) {
				finished.add(event.getMtopResponse());
			}
		});
		builder.enablePolling(true);
		builder.asyncRequest();

		MtopResponse response = null;
		// Each pass idles the main looper 50 ms and then waits 50 ms for a result; 400 passes
		// allow about 40 s.
		for (int i = 0; i < 400 && response == null; i++) {
			// the polls are posted to the main looper
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
			response = finished.poll(50, TimeUnit.MILLISECONDS);
		}
		assertTrue(String.valueOf(response), response.isApiSuccess());
		// The final response carries the completion value in its m-async header.
		assertEquals("20", response.getHeaderFields().get("m-async").get(0));
		assertEquals("bob", response.getDataJsonObject().getJSONObject("model").getString("nick"));
		// The first call starts the job and every later call is a poll, so polls is also the index
		// of the last call.
		int polls = gateway.calls(MtopGateway.AUTO_LOGIN_API).size() - 1;
		assertTrue("polls: " + polls, polls >= 2);
		assertEquals("10", gateway.calls(MtopGateway.AUTO_LOGIN_API).get(0).asyncFlag);
		// The first call is flagged 10 and the last poll 12.
		assertEquals("12", gateway.calls(MtopGateway.AUTO_LOGIN_API).get(polls).asyncFlag);
	}

	@Test
	public void postBodiesAreGzippedFromTheThreshold() throws Exception {
		// "config-" is 7 characters, so the loop stops at 2002, above the 2000 mark.
		StringBuilder big = new StringBuilder();
		while (big.length() < 2000) {
			big.append("config-");
		}
		String data = new JSONObject().put("blob", big.toString()).toString();
		// The large body comes first and the small one second; calls() indexes 0 and 1 rely on
		// that order.
		assertTrue(new MtopBuilder(request(MtopGateway.CONFIG_TOKEN_API, data), post(), null, null).syncApiCall().isApiSuccess());
		assertTrue(new MtopBuilder(request(MtopGateway.CONFIG_TOKEN_API, "{\"blob\":\"x\"}"), post(), null, null).syncApiCall().isApiSuccess());

		MtopGateway.Call large = gateway.calls().get(0), small = gateway.calls().get(1);
		// The gateway reports whether each body arrived gzipped and decodes both, so the content
		// checks hold either way.
		assertTrue(large.gzipped);
		assertEquals(big.toString(), large.data.getString("blob"));
		assertFalse(small.gzipped);
		assertEquals("x", small.data.getString("blob"));
	}
}
