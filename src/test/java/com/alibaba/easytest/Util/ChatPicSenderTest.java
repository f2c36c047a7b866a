/*
 * Sends one text message and one picture message through ChatPicSender to a BackendServer that
 * setUp starts fresh for each test. The server's chatMessages then give back what arrived, so the
 * test checks that both reached its outbox in the order they were sent.
 */
package com.alibaba.easytest.Util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import backend.BackendServer;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Chat messages (the main screen's job notice, the panel's screenshots) reach the backend's chat outbox. */
@RunWith(RobolectricTestRunner.class)
public class ChatPicSenderTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private BackendServer server;

	@Before
	public void setUp() throws Exception {
		// Each test gets its own server on a new temporary folder, which the rule removes
		// afterwards.
		server = BackendServer.start(80, 20006, tmp.newFolder());
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void textAndPictureMessagesReachTheChatOutbox() throws Exception {
		// The text mixes non-ASCII characters, a digit and an ampersand, and the outbox must hold
		// it unchanged, which checks the sender's encoding through a full round trip.
		assertTrue(ChatPicSender.sendMsgToUser("tester", "任务 42 已开始 & 运行中"));
		File png = tmp.newFile("shot.png");
		byte[] picture = { (byte) 0x89, 'P', 'N', 'G', 1, 2, 3 };
		Files.write(png.toPath(), picture);
		// sendPicMsgtoUser returns the response as a string; success is read from it containing
		// the quoted "200".
		assertTrue(ChatPicSender.sendPicMsgtoUser("tester", png.getPath()).contains("\"200\""));

		List<BackendServer.Record> chat = server.chatMessages();
		// Exactly two records, in send order: the text first, then the picture.
		assertEquals(2, chat.size());
		assertEquals("sendWxTxt", chat.get(0).get("interfaceName"));
		assertEquals("tester", chat.get(0).get("touid"));
		assertEquals("任务 42 已开始 & 运行中", chat.get(0).get("content"));
		assertEquals("sendWxPic", chat.get(1).get("interfaceName"));
		assertEquals("tester", chat.get(1).get("touid"));
		// The stored file must match the written bytes one for one.
		assertArrayEquals(picture, chat.get(1).file("file").bytes);
	}
}
