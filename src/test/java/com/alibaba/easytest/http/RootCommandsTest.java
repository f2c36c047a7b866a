/*
 * Checks two behaviours without a device. First, each root-command entry point returns its failure
 * value when no Android su exists, and a marker file shows that no command ran. Second,
 * SocketClient sends each message over its own TCP connection to UrlConfig.TCP_PORT, where a
 * server thread in the test reads each connection to end of stream.
 */
package com.alibaba.easytest.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alibaba.easytest.Util.NetCommand;
import com.alibaba.easytest.device.NetworkUtil2;
import com.alibaba.easytest.service.UrlConfig;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RootCommandsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** This machine has no Android su: nothing root runs, and every caller gets its failure answer. */
	@Test
	public void refusesWithoutAndroidSuAndRunsNothing() throws Exception {
		// The marker lives in the rule's temporary folder; its absence at the end shows that no
		// variant ran the touch command, including the one that does not wait.
		File marker = new File(tmp.getRoot(), "ran");
		String touch = "touch " + marker.getPath();
		assertFalse(RootCommands.isRoot());
		assertFalse(RootCommands.runRootCommand(touch));
		assertFalse(RootCommands.runRootCommandInThread(touch));
		// This variant returns nothing, so only the marker file can show that it ran nothing.
		RootCommands.runRootCommandDoNotWait(touch);
		assertEquals("", RootCommands.getMonkeyProcessidInThread(RuntimeEnvironment.getApplication()));
		assertEquals("", RootCommands.getProcessidForKill(RuntimeEnvironment.getApplication(), "no-such-process"));
		// ShellExecutor's result must be -1 both with and without the root flag.
		assertEquals(-1, ShellExecutor.execCommand(Arrays.asList(touch), true).result);
		assertEquals(-1, ShellExecutor.execCommand(Arrays.asList(touch), false).result);
		try {
			RootCommands.startSu();
			fail("su started");
		} catch (IOException expected) {
		}
		// BadNetPanel: 0 "switch failed", 3 "restore failed"
		assertEquals(0, new NetCommand().netcommand(2, 10, 0, 0, 1));
		assertEquals(3, new NetCommand().netcommand(0, 0, 0, 0, 1));
		assertFalse(new NetworkUtil2(RuntimeEnvironment.getApplication())
				.setMobileDataStatus(RuntimeEnvironment.getApplication(), false));
		// The 300 ms pause gives the no-wait and thread variants time to run anything they might
		// have started before the marker is checked.
		Thread.sleep(300);
		assertFalse("a command ran", marker.exists());
	}

	/** JOBS 8: each sample batch goes to the backend's TCP port as one UTF-8 message per connection. */
	@Test
	public void socketClientSendsOneMessagePerConnection() throws Exception {
		final List<String> received = new ArrayList<String>();
		// The server socket is bound before SocketClient is used, so both connections find a
		// listener on the port.
		final ServerSocket server = new ServerSocket(UrlConfig.TCP_PORT);
		Thread backend = new Thread(new Runnable() {
			public void run() {
				try {
					// Exactly two accepts, one per dotcppost call; an I/O error is added to the
					// received list so the final comparison shows it.
					for (int i = 0; i < 2; i++) {
						Socket s = server.accept();
						// Decoding the whole stream as UTF-8 checks that the non-ASCII text
						// arrives intact; readAll returns only once the client closes its side.
						received.add(new String(readAll(s.getInputStream()), StandardCharsets.UTF_8));
						s.close();
					}
				} catch (IOException e) {
					received.add(e.toString());
				}
			}
		});
		backend.start();
		try {
			new SocketClient().dotcppost("{\"Count\":\"5\",\"data\":[{\"jobid\":\"j1\",\"uidCpu\":\"12.5\"}]}");
			new SocketClient().dotcppost("日志 line");
			// join waits at most 5 s, and closing the server in finally releases the port even if
			// the thread is still blocked in accept.
			backend.join(5000);
		} finally {
			server.close();
		}
		assertEquals(Arrays.asList("{\"Count\":\"5\",\"data\":[{\"jobid\":\"j1\",\"uidCpu\":\"12.5\"}]}", "日志 line"),
				received);
	}

	/**
	 * Reads to end of stream in 1024-byte chunks, so it returns only after the peer closes the
	 * connection.
	 */
	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}
}
