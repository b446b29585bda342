/*
 * Builds the reply head in a StringBuilder, encodes it as UTF-8, and copies the head and then the
 * body into one buffer flipped for reading.
 */
package com.ixtezo.imserver.common.http;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.Map;

import org.tio.core.ChannelContext;
import org.tio.core.TioConfig;
import org.tio.http.common.HeaderName;
import org.tio.http.common.HeaderValue;

/**
 * Writes the status line, the headers and the body of a reply.
 */
public class HttpResponseEncoder {

	public static ByteBuffer encode(HttpResponse httpResponse, TioConfig tioConfig, ChannelContext channelContext) throws UnsupportedEncodingException {
		StringBuilder head = new StringBuilder();
		// The version written is always HTTP/1.1, whatever the request used.
		head.append("HTTP/1.1 ").append(httpResponse.getStatus().getStatus()).append(' ').append(httpResponse.getStatus().getDescription()).append("\r\n");
		for (Map.Entry<HeaderName, HeaderValue> header : httpResponse.getHeaders().entrySet()) {
			head.append(header.getKey().name).append(": ").append(header.getValue().value).append("\r\n");
		}
		// The empty line ends the head; without it the client would read the body as more headers.
		head.append("\r\n");
		byte[] headBytes = head.toString().getBytes("utf-8");
		byte[] body = httpResponse.getBytes();
		// Sized exactly to head plus body, with a null body counted as zero bytes.
		ByteBuffer buffer = ByteBuffer.allocate(headBytes.length + (null == body ? 0 : body.length));
		buffer.put(headBytes);
		if (null != body) {
			buffer.put(body);
		}
		// flip sets the limit to the bytes written and the position to 0, so the caller can read
		// the buffer.
		buffer.flip();
		return buffer;
	}

}
