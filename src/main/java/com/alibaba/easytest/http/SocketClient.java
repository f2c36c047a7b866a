package com.alibaba.easytest.http;

import com.alibaba.easytest.service.UrlConfig;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Sends one record (a JSON batch of perf samples or a log text) to the backend's TCP port:
 * one connection per message, the text in UTF-8, then end of output and close.
 */
public class SocketClient {

	private static final int CONNECT_TIMEOUT = 10 * 1000;

	public void dotcppost(String data) throws IOException {
		Socket socket = new Socket();
		try {
			socket.connect(new InetSocketAddress(UrlConfig.getTCPIP(), UrlConfig.TCP_PORT),
					CONNECT_TIMEOUT);
			OutputStream out = socket.getOutputStream();
			out.write(String.valueOf(data).getBytes("UTF-8"));
			out.flush();
			socket.shutdownOutput();
		} finally {
			socket.close();
		}
	}
}
