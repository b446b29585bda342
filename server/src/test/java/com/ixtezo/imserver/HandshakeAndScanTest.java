/*
 * Checks the HTTP side of the WebSocket handshake and the handler package scan without starting a
 * server. A raw upgrade request is decoded, turned into a 101 response and encoded back to text.
 * The scanner's file list for the handler package is then compared with the expected names.
 */
package com.ixtezo.imserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ixtezo.imserver.common.http.HttpRequest;
import com.ixtezo.imserver.common.http.HttpRequestDecoder;
import com.ixtezo.imserver.common.http.HttpResponse;
import com.ixtezo.imserver.common.http.HttpResponseEncoder;
import com.ixtezo.imserver.common.scanner.ClassScanner;
import com.ixtezo.imserver.common.ws.WsServerConfig;
import com.ixtezo.imserver.hander.WsServerAioHandler;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.TreeSet;

import org.junit.Test;

/**
 * The upgrade request and its accept key, and the scan that finds the message handlers.
 */
public class HandshakeAndScanTest {

	/**
	 * The key header is written in mixed case, so the decoder must match header names regardless
	 * of case. The closing blank line ends the head.
	 */
	private static final String UPGRADE = "GET /chat HTTP/1.1\r\nHost: 127.0.0.1\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
			+ "SEC-WebSocket-KEY: dGhlIHNhbXBsZSBub25jZQ==\r\nSec-WebSocket-Version: 13\r\n\r\n";

	@Test
	public void upgradeRequestGetsTheAcceptKeyOfItsKey() throws Exception {
		WsServerConfig config = new WsServerConfig(5280, true);
		byte[] bytes = UPGRADE.getBytes(StandardCharsets.UTF_8);
		// Dropping the last two bytes leaves the head without its closing blank line, so the
		// decoder returns null and waits for more input.
		ByteBuffer part = ByteBuffer.wrap(bytes, 0, bytes.length - 2).slice();
		assertNull("an unfinished head waits for more", HttpRequestDecoder.decode(part, part.limit(), 0, part.limit(), null, config));

		ByteBuffer whole = ByteBuffer.wrap(bytes);
		HttpRequest request = HttpRequestDecoder.decode(whole, whole.limit(), 0, whole.limit(), null, config);
		// A complete request consumes every byte of the buffer.
		assertEquals(bytes.length, whole.position());
		HttpResponse response = WsServerAioHandler.updateWebSocketProtocol(request, null);
		String text = StandardCharsets.UTF_8.decode(HttpResponseEncoder.encode(response, null, null)).toString();
		assertTrue(text, text.startsWith("HTTP/1.1 101 Switching Protocols\r\n"));
		// The accept value is derived from the request's key by the WebSocket handshake rule. The
		// response writes this header name in lower case.
		assertTrue(text, text.contains("sec-websocket-accept: s3pPLMBiTxaQ9kYGzzhZRbK+xOo=\r\n"));
		assertTrue(text, text.toLowerCase().contains("upgrade: websocket\r\n"));
		assertTrue(text.endsWith("\r\n\r\n"));

		ByteBuffer noKey = ByteBuffer.wrap("GET / HTTP/1.1\r\nUpgrade: websocket\r\n\r\n".getBytes(StandardCharsets.UTF_8));
		// With no key header there is nothing to answer, so no upgrade response is built.
		assertNull(WsServerAioHandler.updateWebSocketProtocol(HttpRequestDecoder.decode(noKey, noKey.limit(), 0, noKey.limit(), null, config), null));
	}

	@Test
	public void scannerFindsTheSevenMessageHandlers() throws Exception {
		String[] names = new ClassScanner().scannerPackage("com.ixtezo.imserver.message.hander", ".class");
		// Both sides become sorted sets, so only the names matter, not the order the scan returns
		// them in.
		assertEquals(new TreeSet<>(Arrays.asList("GroupMessageHandler.class", "PingMessageHandler.class", "PullMessageHandler.class",
				"ReceiptMessageHandler.class", "SendMessageHandler.class", "ServerMessageHandler.class", "UserMessageHandler.class")),
				new TreeSet<>(Arrays.asList(names)));
	}
}
