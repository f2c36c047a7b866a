/*
 * Checks the battery report screen against three outputs of the same figures: the labels on
 * screen, a row in the perfReport table, and the mail and chat message that BackendServer records.
 * setUp starts the server and stores the user's prefs and the battery figures before the activity
 * is built, because the screen shows them as soon as it is set up. tearDown stops the server so
 * the next test can start its own. The polling loops wait for results that the screen produces
 * after setup returns, for up to about five seconds each.
 */
package com.alibaba.easytest.perfcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.ali.user.aliuserlogindemo.LoginApplication;
import com.alibaba.easytest.R;
import com.alibaba.easytest.storage.PerfDatabase;

import backend.BackendServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.List;

/** JOB 15, the report screen: the battery test's figures shown, saved, mailed and sent as a chat message. */
@RunWith(RobolectricTestRunner.class)
public class PerfBatteryTestReportActivityTest {
	/**
	 * TemporaryFolder gives each test a new folder and deletes it afterwards; setUp passes one
	 * folder to BackendServer.start.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private BackendServer server;

	@Before
	public void setUp() throws Exception {
		server = BackendServer.start(80, 20006, tmp.newFolder());
		// The prefs file is named "tester" to match the static username. It holds the email and
		// process name that later show up as the mail's recipient and in its subject.
		LoginApplication.username = "tester";
		LoginApplication app = (LoginApplication) RuntimeEnvironment.getApplication();
		app.getSharedPreferences("tester", 0).edit().putString("username", "tester")
				.putString("email", "tester@mail.example").putString("processName", "Shop").commit();
		// what the battery test panel leaves when it ends
		app.setperfBattaryTestDuration("00:30:00");
		// Each figure is stored as a bare string, and the screen adds the units and labels. For
		// example, "4" and "85" become the battery line asserted in the test.
		app.setperfBattaryTestTotalBatteryUse("4");
		app.setperfBattaryTestproBatteryUse("85");
		app.setperfBattaryTestAvgCPU("3.5");
		app.setperfBattaryTestMaxCPU("12.0");
		app.setperfBattaryTestAvgMonery("40");
		app.setperfBattaryTestMaxMonery("52");
		app.setperfBattaryTestProSend("120");
		app.setperfBattaryTestProReceive("880");
		app.setperfWakeLockTotalTime("16");
		app.setperfWakeLockTotalCount("3");
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void reportIsShownSavedMailedAndSentAsChat() throws Exception {
		// setup() runs create, start and resume, so the labels are already filled when get()
		// returns.
		perfBatteryTestReportActivity a = Robolectric.buildActivity(perfBatteryTestReportActivity.class).setup().get();
		assertEquals("00:30:00", text(a, R.id.textDuration));
		assertEquals("手机耗电4%,85mAh", text(a, R.id.textBatteryUse));
		assertEquals("Avg=3.5%,Max=12.0%", text(a, R.id.textProCPU));
		assertEquals("Avg=40M,Max=52M", text(a, R.id.textProMonery));
		assertEquals("Sent=120K,Recv=880K", text(a, R.id.textProTraffic));
		assertEquals("16秒, 3次", text(a, R.id.textWakeLock));
		assertEquals("tester@mail.example", text(a, R.id.textViewemail));
		assertEquals("tester", text(a, R.id.textUserName));

		// The query is retried every 25 ms, up to 200 times. The loop stops at the first non-null
		// list from GetObjectsList, and that list must then hold exactly one row.
		PerfDatabase db = new PerfDatabase(a);
		List<HashMap<String, String>> rows = null;
		for (int i = 0; i < 200 && rows == null; i++) {
			Thread.sleep(25);
			rows = db.GetObjectsList("select * from perfReport");
		}
		assertEquals(1, rows.size());
		assertEquals("tester", rows.get(0).get("tester"));
		assertEquals("00:30:00", rows.get(0).get("duration"));
		assertEquals("12.0", rows.get(0).get("proMaxCPU"));
		assertEquals("880", rows.get(0).get("proReceive"));

		// Copy is clicked before send-to-chat. The loop below idles the main looper each round so
		// posted callbacks can run, and it stops once the outbox has a mail and at least two
		// toasts have been shown.
		a.findViewById(R.id.buttonCopyReport).performClick();
		a.findViewById(R.id.buttonSendToWW).performClick();
		for (int i = 0; i < 200 && (server.outbox().isEmpty() || ShadowToast.shownToastCount() < 2); i++) {
			Thread.sleep(25);
			ShadowLooper.idleMainLooper();
		}
		BackendServer.Mail mail = server.outbox().get(0);
		assertEquals("tester@mail.example", mail.to());
		assertEquals("[通知]Shop的静默测试结果", mail.subject());
		assertTrue(mail.content().contains("应用CPU:Avg=3.5%,Max=12.0%"));
		// the chat message passed the backend's token check
		assertEquals("发送成功,请查看旺旺消息!", ShadowToast.getTextOfLatestToast());
		BackendServer.Record chat = server.chatMessages().get(0);
		assertEquals("tester", chat.get("touid"));
		assertTrue(chat.get("content").contains("应用唤醒:16秒, 3次"));
	}

	/**
	 * Reads a view's current text as a String. The cast fails if the id does not belong to a
	 * TextView.
	 */
	private static String text(perfBatteryTestReportActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
