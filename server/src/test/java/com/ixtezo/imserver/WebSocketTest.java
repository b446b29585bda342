/*
 * Drives the WebSocket listener on port 5280 against the same server the TCP tests use. A binary
 * message here is a 2-byte command followed by the protobuf body, with no length prefix. The
 * Frames listener queues every binary message it receives, and its await decodes the first one
 * with the wanted command. The tests log a browser-side client in and exchange chats with TCP
 * clients. They also check that a group message and a broadcast reach both kinds of connection.
 * Finally, an upgrade request without a key gets no answer. Each test's finally block deletes the
 * tokens and Redis keys it created.
 */
package com.ixtezo.imserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import com.ixtezo.imserver.common.message.AuthMessage;
import com.ixtezo.imserver.common.message.AuthRespMessage;
import com.ixtezo.imserver.common.message.ChatMessage;
import com.ixtezo.imserver.common.message.GroupMessageResp;
import com.ixtezo.imserver.common.message.IMessage;
import com.ixtezo.imserver.common.message.JoinGroupMessage;
import com.ixtezo.imserver.common.message.SuccessMessage;
import com.ixtezo.imserver.common.proto.MessageProBuf;
import com.ixtezo.imserver.common.utils.ProBufUtils;

import com.google.protobuf.Descriptors.Descriptor;

import java.io.InputStream;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A WebSocket client on 5280 upgrades, logs in and chats with a TCP client both ways, and
 * shares a group and broadcasts with TCP clients.
 */
public class WebSocketTest {

	@BeforeClass
	public static void startServer() throws Exception {
		TestServer.start();
	}

	/**
	 * Collects the binary frames a WebSocket receives, as command and body.
	 */
	private static class Frames implements WebSocket.Listener {
		/**
		 * Each onBinary call is queued as one frame, and the last flag is not looked at.
		 */
		final BlockingQueue<ByteBuffer> frames = new LinkedBlockingQueue<>();

		@Override
		public CompletionStage<?> onBinary(WebSocket webSocket, ByteBuffer data, boolean last) {
			// Copies the data because the listener's buffer is not guaranteed to stay valid once
			// onBinary returns.
			ByteBuffer copy = ByteBuffer.allocate(data.remaining());
			frames.add((ByteBuffer) copy.put(data).flip());
			// Asks for the next message. Without this, the WebSocket stops delivering after the
			// first one.
			webSocket.request(1);
			return null;
		}

		<T> T await(int cmd, Descriptor descriptor, Class<T> clazz) throws InterruptedException {
			long end = System.currentTimeMillis() + 5000;
			while (System.currentTimeMillis() < end) {
				ByteBuffer frame = frames.poll(100, TimeUnit.MILLISECONDS);
				// getShort reads the first two bytes big-endian and moves the position past them,
				// so what remains is the body. Frames of other commands are dropped.
				if (null != frame && frame.getShort() == cmd) {
					byte[] body = new byte[frame.remaining()];
					frame.get(body);
					return clazz.cast(ProBufUtils.decoderMessageBody(body, descriptor, clazz));
				}
			}
			return null;
		}
	}

	private static void send(WebSocket webSocket, int cmd, IMessage message, Descriptor descriptor) {
		byte[] body = ProBufUtils.encodeMessageBody(message, descriptor);
		// For example, command 5 with a 20-byte body goes out as one 22-byte binary message
		// starting 00 05. join() waits until the send completes.
		webSocket.sendBinary((ByteBuffer) ByteBuffer.allocate(2 + body.length).putShort((short) cmd).put(body).flip(), true).join();
	}

	/**
	 * Sends command 5 for from ("user/resource") with the token, and returns the answer.
	 */
	private static AuthRespMessage auth(WebSocket webSocket, Frames frames, String from, String token) throws InterruptedException {
		AuthMessage auth = new AuthMessage();
		auth.setMessageHead(TestClient.head(from, null, 10));
		auth.setToken(token);
		send(webSocket, 5, auth, MessageProBuf.AuthMessage.getDescriptor());
		return frames.await(6, MessageProBuf.AuthRespMessageProBuf.getDescriptor(), AuthRespMessage.class);
	}

	@Test
	public void webSocketClientLogsInAndChatsWithATcpClient() throws Exception {
		String wsToken = TestServer.token("10601");
		String tcpToken = TestServer.token("10602");
		Frames frames = new Frames();
		// join() blocks until the upgrade handshake has finished.
		WebSocket webSocket = HttpClient.newHttpClient().newWebSocketBuilder().buildAsync(URI.create("ws://127.0.0.1:5280/"), frames).join();
		try (TestClient tcp = new TestClient()) {
			AuthRespMessage resp = auth(webSocket, frames, "10601/web", wsToken);
			assertNotNull(resp);
			// A status of 1 is what a successful login answers with here.
			assertEquals(1, resp.getStatus());

			tcp.auth("10602/android", tcpToken);
			assertNotNull(tcp.await(6));

			send(webSocket, 10, TestClient.chat("10601/web", "10602", 1, "from the browser"), MessageProBuf.ChatMessage.getDescriptor());
			// The sender gets an answer of command 100 for its chat.
			assertNotNull(frames.await(100, MessageProBuf.CommonSuccessProBuf.getDescriptor(), SuccessMessage.class));
			assertEquals("from the browser", tcp.await(10).decode(MessageProBuf.ChatMessage.getDescriptor(), ChatMessage.class).getContent());

			tcp.sendChat(TestClient.chat("10602/android", "10601", 1, "from the socket"));
			// Chat type 1 is used for one-to-one messages in both directions.
			assertEquals("from the socket", frames.await(10, MessageProBuf.ChatMessage.getDescriptor(), ChatMessage.class).getContent());
			webSocket.sendClose(WebSocket.NORMAL_CLOSURE, "bye").join();
		} finally {
			TestServer.deleteToken(wsToken);
			TestServer.deleteToken(tcpToken);
			// Removes the seqNo keys these chats created in Redis.
			TestServer.redis().getKeys().deleteByPattern("seqNo:*");
		}
	}

	/**
	 * Each connection gets a group message or broadcast framed by its own protocol, and one
	 * connection's encoding is not shared by the others.
	 */
	@Test
	public void groupChatAndBroadcastReachWebSocketAndTcpMembersAlike() throws Exception {
		String[] tokens = { TestServer.token("10603"), TestServer.token("10604"), TestServer.token("10605") };
		for (String userId : new String[] { "10603", "10604", "10605" }) {
			// Group membership goes into MongoDB before any client logs in.
			TestServer.member(userId, "g10603");
		}
		Frames frames = new Frames();
		WebSocket webSocket = HttpClient.newHttpClient().newWebSocketBuilder().buildAsync(URI.create("ws://127.0.0.1:5280/"), frames).join();
		try (TestClient sender = new TestClient(); TestClient member = new TestClient()) {
			assertNotNull(auth(webSocket, frames, "10603/web", tokens[0]));
			JoinGroupMessage join = new JoinGroupMessage();
			join.setMessageHead(TestClient.head("10603/web", "g10603", 2));
			join.setJid("g10603");
			send(webSocket, 20, join, MessageProBuf.JoinGroupMessageProBuf.getDescriptor());
			// Command 22 is the answer to a join.
			assertNotNull(frames.await(22, MessageProBuf.GroupMessageRespProBuf.getDescriptor(), GroupMessageResp.class));
			TestClient[] tcp = { sender, member };
			for (int i = 0; i < tcp.length; i++) {
				// For i = 0 this gives "10604/android" with tokens[1]; for i = 1 it gives
				// "10605/android" with tokens[2].
				String from = "1060" + (4 + i) + "/android";
				tcp[i].auth(from, tokens[1 + i]);
				assertNotNull(tcp[i].await(6));
				tcp[i].join(from, "g10603");
				assertNotNull(tcp[i].await(22));
			}

			// Five rounds alternate a group message (chat type 2) with a broadcast to "all" (type
			// 3). Each message must reach the web client and both TCP clients, the sender
			// included. Frames of other commands, such as acknowledgements, are skipped by await.
			for (int round = 0; round < 5; round++) {
				for (String to : new String[] { "g10603", "all" }) {
					String content = to + " " + round;
					sender.sendChat(TestClient.chat("10604/android", to, "all".equals(to) ? 3 : 2, content));
					assertEquals(content, frames.await(10, MessageProBuf.ChatMessage.getDescriptor(), ChatMessage.class).getContent());
					for (TestClient client : tcp) {
						assertEquals(content, client.await(10).decode(MessageProBuf.ChatMessage.getDescriptor(), ChatMessage.class).getContent());
					}
				}
			}
			// After ten messages, none of the three connections may have been closed by the
			// server.
			assertFalse(sender.isClosedByServer() || member.isClosedByServer() || webSocket.isInputClosed());
			webSocket.sendClose(WebSocket.NORMAL_CLOSURE, "bye").join();
		} finally {
			for (String token : tokens) {
				TestServer.deleteToken(token);
			}
			TestServer.redis().getKeys().deleteByPattern("seqNo:*");
			// Removes the cached membership lists. The documents in MongoDB stay.
			TestServer.redis().getKeys().deleteByPattern("roomJidList:*");
		}
	}

	@Test
	public void upgradeWithoutAKeyFailsAndTheConnectionCloses() throws Exception {
		try (Socket socket = new Socket("127.0.0.1", 5280)) {
			socket.setSoTimeout(5000);
			// The request has no Sec-WebSocket-Key or Sec-WebSocket-Version header.
			socket.getOutputStream().write("GET / HTTP/1.1\r\nHost: 127.0.0.1\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n\r\n"
					.getBytes(StandardCharsets.UTF_8));
			InputStream in = socket.getInputStream();
			// read returns -1 when the server closes the socket. If nothing arrives for 5 seconds,
			// the socket timeout throws instead.
			assertEquals("closed without an answer", -1, in.read());
		}
	}
}
