/*
 * Finds the blank line that ends an HTTP request head, then splits the head into a request line
 * and lower-cased headers.
 */
package com.ixtezo.imserver.common.http;

import com.ixtezo.imserver.common.ws.WsServerConfig;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

import org.tio.core.ChannelContext;
import org.tio.core.exception.AioDecodeException;

/**
 * Reads the head of an HTTP request, up to the blank line. Returns null, and consumes nothing,
 * until the whole head is in the buffer.
 */
public class HttpRequestDecoder {

	public static HttpRequest decode(ByteBuffer buffer, int limit, int position, int readableLength, ChannelContext channelContext,
			WsServerConfig serverConfig) throws AioDecodeException {
		int end = -1;
		// Scans from position for CR LF CR LF; the test i + 3 < limit keeps all four reads inside
		// the buffer.
		for (int i = position; i + 3 < limit; i++) {
			if (buffer.get(i) == '\r' && buffer.get(i + 1) == '\n' && buffer.get(i + 2) == '\r' && buffer.get(i + 3) == '\n') {
				end = i;
				break;
			}
		}
		if (end < 0) {
			return null;
		}
		byte[] head = new byte[end - position];
		buffer.get(head);
		// Skips past the four terminator bytes, so the next decode starts right after the head.
		buffer.position(end + 4);
		String[] lines;
		try {
			lines = new String(head, serverConfig.getCharset()).split("\r\n");
		} catch (UnsupportedEncodingException e) {
			throw new AioDecodeException(e);
		}
		// Needs at least a method and a path; for "GET /ws HTTP/1.1" these are GET and /ws.
		String[] requestLine = lines[0].split(" ");
		if (requestLine.length < 2) {
			throw new AioDecodeException("bad request line: " + lines[0]);
		}
		HttpRequest request = new HttpRequest(requestLine[0], requestLine[1]);
		for (int i = 1; i < lines.length; i++) {
			int colon = lines[i].indexOf(':');
			// Lines with no colon, or with the colon first, are skipped. A repeated header keeps
			// its last value.
			if (colon > 0) {
				request.getHeaders().put(lines[i].substring(0, colon).trim().toLowerCase(), lines[i].substring(colon + 1).trim());
			}
		}
		return request;
	}

}
