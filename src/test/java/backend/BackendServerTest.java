package backend;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.easytest.Util.EmailSender;
import com.alibaba.easytest.http.HttpPoster;
import com.alibaba.easytest.http.HttpTask;
import com.alibaba.easytest.service.UrlConfig;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The backend stand-in, reached through the app's own senders. */
@RunWith(RobolectricTestRunner.class)
public class BackendServerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private File data;
	private BackendServer server;

	@Before
	public void setUp() throws Exception {
		data = tmp.newFolder("data");
		server = BackendServer.start(80, 20006, data);
	}

	@After
	public void tearDown() {
		server.stop();
		UrlConfig.flag = false;
	}

	@Test
	public void mailsReachTheOutboxWithAttachments() throws Exception {
		assertEquals("200", EmailSender.postEmail("易测 report", "tester@mail.example", "Hi a+b & <br>c"));
		File log = tmp.newFile("easylog.txt");
		Files.write(log.toPath(), "log line\n".getBytes(StandardCharsets.UTF_8));
		assertEquals("200", EmailSender.postfileEmail(log.getPath(), "feedback", "list@mail.example", "see log"));
		// an address without '@' cannot be mailed
		assertEquals("400", EmailSender.postEmail("s", "nobody", "c"));

		assertEquals(2, server.outbox().size());
		BackendServer.Mail first = server.outbox().get(0);
		assertEquals("易测 report", first.subject());
		assertEquals("tester@mail.example", first.to());
		assertEquals("Hi a+b & <br>c", first.content());
		BackendServer.Mail second = server.outbox().get(1);
		assertEquals("easylog.txt", second.file("file").name);
		assertArrayEquals("log line\n".getBytes(StandardCharsets.UTF_8), second.file("file").bytes);
	}

	@Test
	public void jobIdsAreFreshAndSurviveARestart() throws Exception {
		String url = UrlConfig.getmainserverUrl() + "GetJobId.do?username=" + URLEncoder.encode("测试员", "UTF-8")
				+ "&clientId=c1&appversion=2.1";
		String first = HttpPoster.doHttpGet(url);
		UrlConfig.flag = true; // the online name reaches the same server
		String second = HttpPoster.doHttpGet(UrlConfig.getmainserverUrl() + url.substring(url.indexOf("GetJobId")));
		assertTrue(first.matches("\\d+"));
		assertNotEquals(first, second);
		assertEquals("测试员", server.job(first).get("username"));

		HttpPoster.doHttpGet(UrlConfig.getmainserverUrl() + "GetJobId.do?jobid=" + second
				+ "&packageName=com.example.app&processName=com.example.app%3Aremote");
		assertEquals("com.example.app:remote", server.job(second).get("processName"));

		server.stop();
		server = BackendServer.start(80, 20006, data);
		String third = HttpPoster.doHttpGet(url);
		assertTrue(Long.parseLong(third) > Long.parseLong(second));
		assertEquals("com.example.app", server.job(second).get("packageName"));
	}

	@Test
	public void chatTextNeedsTheUsersToken() throws Exception {
		String time = String.valueOf(System.currentTimeMillis());
		String good = DigestUtils.md5Hex(("cntaobao" + time + DigestUtils.md5Hex("tester")).getBytes("utf-8"));
		String otherUsers = DigestUtils.md5Hex(("cntaobao" + time + DigestUtils.md5Hex("other")).getBytes("utf-8"));
		String base = UrlConfig.getremoteUrl() + "sendMsgItf.do?interfaceName=sendWxTxt&touidsuffix=0&isonline=1"
				+ "&touid=tester&strTime=" + time + "&content=" + URLEncoder.encode("监控时长:\n5 min", "utf-8");

		assertEquals(403, new HttpTask("get", base + "&token=" + otherUsers, "", false, false)
				.call().statusCode);
		assertTrue(server.chatMessages().isEmpty());
		assertEquals(200, new HttpTask("get", base + "&token=" + good, "", false, false).call().statusCode);
		assertEquals("监控时长:\n5 min", server.chatMessages().get(0).get("content"));

		// picture messages carry a file and no token
		File pic = tmp.newFile("shot.png");
		Files.write(pic.toPath(), new byte[] { 1, 2, 3 });
		Map<String, String> map = new HashMap<String, String>();
		for (String key : new String[] { "interfaceName", "uid", "password", "uidsuffix", "touid", "touidsuffix", "isonline" }) {
			map.put(key, "tester");
		}
		assertTrue(HttpPoster.postwithfile(pic.getPath(), map).contains("\"code\":\"200\""));
		assertArrayEquals(new byte[] { 1, 2, 3 }, server.chatMessages().get(1).file("file").bytes);
	}

	@Test
	public void uploadsAreStoredAndAnsweredAsTheirCallersRead() throws Exception {
		File apk = tmp.newFile("app.apk");
		Files.write(apk.toPath(), new byte[] { 'P', 'K', 3, 4 });
		String apkReply = HttpPoster.postApkLoad(apk.getPath(), UrlConfig.getapkloadUrl(), "", "张三", "7");
		assertTrue(apkReply, apkReply.contains("200"));
		String h5Reply = HttpPoster.postUrlLoad("not a url", UrlConfig.geth5Loadurl(), "张三", "7", "true", "false");
		assertFalse(h5Reply, h5Reply.contains("200"));

		File pcap = tmp.newFile("tcpdumpresult.pcap");
		Files.write(pcap.toPath(), new byte[2048]);
		assertEquals("200", HttpPoster.postTCPEmail(pcap.getPath(), UrlConfig.gettcpdumppcapuploadurl(), "易测抓包结果",
				"张三", "zs@mail.example", "7", "http"));

		Map<String, String> log = new HashMap<String, String>();
		log.put("jobid", "7");
		log.put("logstr", "E/app: boom\r\n--at x");
		assertTrue(HttpPoster.doHttpPost(log, UrlConfig.getuploadLogcatToServerUrl()).contains("200"));

		assertEquals(3, server.uploads().size());
		BackendServer.Record apkUpload = server.uploads().get(0);
		assertEquals("张三", apkUpload.get("user_name"));
		assertArrayEquals(new byte[] { 'P', 'K', 3, 4 }, apkUpload.file("apk").bytes);
		assertEquals(2048, server.uploads().get(1).file("email_attachment").bytes.length);
		assertEquals("E/app: boom\r\n--at x", server.uploads().get(2).get("logstr"));
		assertEquals("zs@mail.example", server.outbox().get(0).to());
	}

	@Test
	public void profileIsKnownAfterClientInfoAndKeepsUpdates() throws Exception {
		String profileUrl = UrlConfig.getCloudConfigurl() + "tester";
		assertEquals("500", JSON.parseObject(HttpPoster.doHttpGet(profileUrl)).get("code"));

		HttpPoster.doHttpGet(UrlConfig.getupphonefoinfoUrl() + "clientId=c9&username=tester&osVersion=15&isroot=false");
		assertEquals("200", JSON.parseObject(HttpPoster.doHttpGet(profileUrl)).get("code"));

		String threshold = "{\"cpu\":80,\"bellSwitch\":true}";
		HttpPoster.doHttpGet(UrlConfig.getupdataCloudConfigurl() + "tester&key=threshhold&value="
				+ URLEncoder.encode(threshold, "utf-8"));
		JSONObject profile = JSON.parseObject(HttpPoster.doHttpGet(profileUrl));
		assertEquals(threshold, profile.get("threshhold"));
		assertEquals("15", server.client("c9").get("osVersion"));
	}

	@Test
	public void newerVersionIsOfferedInTheShapeUpdatemanageCutsAndIsServed() throws Exception {
		String url = UrlConfig.getupgradeUrl() + "1.0&username=tester";
		assertFalse(HttpPoster.doHttpGet(url).contains("\"code\":\"200\""));

		byte[] apk = "new apk".getBytes(StandardCharsets.UTF_8);
		new File(data, "upgrade").mkdirs();
		Files.write(new File(data, "upgrade/1.2.apk").toPath(), apk);
		String reply = HttpPoster.doHttpGet(url);
		assertTrue(reply, reply.contains("\"code\":\"200\""));
		// MainchatActivity.updatemanage's cuts
		String updateurl = reply.substring(reply.indexOf("http"), reply.indexOf("version") - 3);
		String msg = reply.substring(reply.indexOf("msg") + 6, reply.length() - 2);
		assertTrue(msg, msg.contains("1.2"));
		HttpURLConnection conn = (HttpURLConnection) new URL(updateurl).openConnection();
		assertEquals(apk.length, conn.getContentLength());
		try (InputStream in = conn.getInputStream()) {
			assertArrayEquals(apk, in.readAllBytes());
		}
		assertFalse(HttpPoster.doHttpGet(UrlConfig.getupgradeUrl() + "1.10&username=tester").contains("\"code\":\"200\""));
	}
}
