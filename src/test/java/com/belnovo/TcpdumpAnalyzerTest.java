/*
 * Builds a libpcap capture in memory, byte by byte, holding two HTTP exchanges over TCP, then
 * writes it to a temporary file and runs TcpdumpAnalyzer over it. The global header is written
 * first; each exchange then appends three records through packet(), all into the shared pcap
 * stream. The analyzer reports a request through onUpdateNetPacket once its response is joined to
 * it. A latch waits for both reports before the URL, protocol, status code and decoded body are
 * checked.
 */
package com.belnovo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * JOBS 12, analysis half: a capture file (as tcpdump -w writes it on a little-endian phone) with
 * two HTTP exchanges is read into requests with their URL and responses with code and decoded body.
 */
@RunWith(RobolectricTestRunner.class)
public class TcpdumpAnalyzerTest {

	/**
	 * Raw IPv4 addresses, copied straight into each IP header as source or destination.
	 */
	private static final byte[] PHONE = { (byte) 192, 0, 2, 10 };
	private static final byte[] SERVER = { (byte) 198, 51, 100, 7 };

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Holds the global header and then every record in file order; packet() appends to it.
	 */
	private final ByteArrayOutputStream pcap = new ByteArrayOutputStream();

	@Test
	public void httpExchangesAreReadFromCapture() throws Exception {
		String json = "{\"items\":[1,2,3],\"name\":\"shop\"}";
		byte[] gzipped = gzip(json.getBytes(StandardCharsets.UTF_8));
		// pcap global header, little-endian: magic, version 2.4, zone and accuracy 0, snapshot
		// length 65535 and link type 1 (Ethernet).
		pcap.write(le(ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN).putInt(0xa1b2c3d4)
				.putShort((short) 2).putShort((short) 4).putInt(0).putInt(0).putInt(65535).putInt(1)));
		// a gzip body with Content-Length
		exchange(40000, 1000, 7000, "GET /search?q=a%20b HTTP/1.1\r\nHost: shop.example\r\n\r\n",
				concat(ascii("HTTP/1.1 200 OK\r\nContent-Encoding: gzip\r\nContent-Length: " + gzipped.length
						+ "\r\n\r\n"), gzipped));
		// a chunked body in two chunks
		exchange(40001, 3000, 9000, "POST /cart HTTP/1.1\r\nHost: shop.example\r\nContent-Length: 0\r\n\r\n",
				ascii("HTTP/1.1 404 Not Found\r\nTransfer-Encoding: chunked\r\n\r\n6\r\nno suc\r\n"
						+ "7\r\nh item.\r\n0\r\n\r\n"));
		File file = tmp.newFile("capture.pcap");
		FileOutputStream out = new FileOutputStream(file);
		out.write(pcap.toByteArray());
		out.close();

		final List<NetPacketData> requests = new ArrayList<NetPacketData>();
		// Counts down once for each request that is reported with its response attached.
		final CountDownLatch done = new CountDownLatch(2);
		TcpdumpAnalyzer analyzer = new TcpdumpAnalyzer(RuntimeEnvironment.getApplication(), file.getPath());
		analyzer.setProtocal(Constants.PROTOCAL_TYPE.http);
		analyzer.addFilterDataNotify(new FilterDataNotify() {
			public void onError() {
			}

			public void onNewNetPacket(NetPacketData packet, int count) {
			}

			public void onUpdateNetPacket(NetPacketData packet, int count) {
				requests.add(packet);
				done.countDown();
			}
		});
		// The latch wait below gives the two callbacks up to 10 s to arrive.
		analyzer.belnoVo();
		assertTrue("both responses put together", done.await(10, TimeUnit.SECONDS));
		analyzer.stop();

		// The URL is built from the Host header and the path, with %20 decoded to a space.
		assertEquals("http://shop.example/search?q=a b", requests.get(0).getUrl());
		assertEquals(Ip4Type.HTTP, requests.get(0).getProtocol());
		NetPacketData first = requests.get(0).getHttpResponseNetPacketData();
		assertEquals("200", first.getCode());
		// The body was gunzipped according to Content-Encoding and read to exactly Content-Length
		// bytes.
		assertEquals(json, first.getHttpBody());
		assertEquals("http://shop.example/cart", requests.get(1).getUrl());
		assertEquals("404", requests.get(1).getHttpResponseNetPacketData().getCode());
		// The two chunks of 6 and 7 bytes are joined, and the terminating zero-size chunk adds
		// nothing.
		assertEquals("no such item.", requests.get(1).getHttpResponseNetPacketData().getHttpBody());
	}

	/** Request from the phone, the server's response, then the phone's FIN that closes it. */
	private void exchange(int port, long phoneSeq, long serverSeq, String request, byte[] response) {
		// Sequence numbers advance by payload size. For the GET, the request is 52 bytes, so the
		// server acks 1052, and the closing FIN carries seq 1052 and ack 7000 plus the response
		// length.
		byte[] req = ascii(request);
		// Flags 0x18 are PSH+ACK for data segments; 0x11 is FIN+ACK with an empty payload.
		packet(PHONE, SERVER, port, 80, phoneSeq, serverSeq, 0x18, req);
		packet(SERVER, PHONE, 80, port, serverSeq, phoneSeq + req.length, 0x18, response);
		packet(PHONE, SERVER, port, 80, phoneSeq + req.length, serverSeq + response.length, 0x11, new byte[0]);
	}

	/** One pcap record: Ethernet, IPv4 (20 bytes), TCP (20 bytes) and the payload. */
	private void packet(byte[] src, byte[] dst, int srcPort, int dstPort, long seq, long ack, int flags,
			byte[] payload) {
		// 14 bytes of Ethernet plus 20 of IP plus 20 of TCP give 54. The buffer's default
		// big-endian order matches network byte order.
		ByteBuffer frame = ByteBuffer.allocate(54 + payload.length);
		// Both MAC addresses are zero, followed by EtherType 0x0800 for IPv4.
		frame.put(new byte[12]).putShort((short) 0x0800);
		// 0x45 means version 4 with a 5-word header. Total length is 40 plus the payload.
		// Identification and fragment fields are zero, TTL is 64, protocol 6 is TCP, and the
		// checksum is left at zero.
		frame.put((byte) 0x45).put((byte) 0).putShort((short) (40 + payload.length)).putInt(0)
				.put((byte) 64).put((byte) 6).putShort((short) 0).put(src).put(dst);
		// seq and ack are cut to 32 bits. 0x50 sets a 5-word (20-byte) data offset, the window is
		// 65535, and checksum and urgent pointer are zero.
		frame.putShort((short) srcPort).putShort((short) dstPort).putInt((int) seq).putInt((int) ack)
				.put((byte) 0x50).put((byte) flags).putShort((short) 65535).putInt(0);
		frame.put(payload);
		// Record header: fixed seconds and microseconds, then the captured and original lengths,
		// both equal to the whole frame.
		pcap.write(le(ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN).putInt(1700000000)
				.putInt(500).putInt(frame.capacity()).putInt(frame.capacity())), 0, 16);
		pcap.write(frame.array(), 0, frame.capacity());
	}

	/**
	 * Returns the backing array; the caller set little-endian order before its puts, so the bytes
	 * are already in file order.
	 */
	private static byte[] le(ByteBuffer buffer) {
		return buffer.array();
	}

	private static byte[] ascii(String s) {
		return s.getBytes(StandardCharsets.US_ASCII);
	}

	private static byte[] concat(byte[] a, byte[] b) {
		byte[] all = new byte[a.length + b.length];
		System.arraycopy(a, 0, all, 0, a.length);
		System.arraycopy(b, 0, all, a.length, b.length);
		return all;
	}

	/**
	 * Closing the stream writes the gzip trailer, which must happen before the bytes are taken.
	 */
	private static byte[] gzip(byte[] data) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		GZIPOutputStream out = new GZIPOutputStream(bytes);
		out.write(data);
		out.close();
		return bytes.toByteArray();
	}
}
