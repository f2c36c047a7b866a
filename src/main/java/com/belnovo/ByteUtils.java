package com.belnovo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.zip.GZIPInputStream;

/**
 * Decoding of HTTP bodies: chunked transfer coding and gzip.
 */
public class ByteUtils {

	/**
	 * The data of a chunked body (hex size line, data, CRLF ... up to the 0 chunk). A body cut off
	 * in the capture gives the data up to the cut.
	 */
	public static byte[] getChunkData(byte[] body) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int pos = 0;
		while (pos < body.length) {
			int lineEnd = pos;
			while (lineEnd + 1 < body.length && !(body[lineEnd] == '\r' && body[lineEnd + 1] == '\n')) {
				lineEnd++;
			}
			if (lineEnd + 1 >= body.length) {
				break;
			}
			String sizeLine = new String(body, pos, lineEnd - pos).trim();
			int extension = sizeLine.indexOf(';');
			if (extension >= 0) {
				sizeLine = sizeLine.substring(0, extension).trim();
			}
			int size;
			try {
				size = Integer.parseInt(sizeLine, 16);
			} catch (NumberFormatException e) {
				break;
			}
			if (size <= 0) {
				break;
			}
			pos = lineEnd + 2;
			int n = Math.min(size, body.length - pos);
			out.write(body, pos, n);
			pos += n + 2;
		}
		return out.toByteArray();
	}

	/** Unzips a gzip body. */
	public static byte[] decompress(byte[] data) throws Exception {
		GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(data));
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}
}
