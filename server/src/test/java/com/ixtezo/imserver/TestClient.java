/*
 * A blocking TCP client for the tests. Each frame is a 4-byte body length, a 2-byte command and a
 * protobuf body. A daemon thread reads incoming frames into a queue, and await polls that queue,
 * discarding frames of other commands. Static helpers build message heads and chat messages, and
 * instance helpers send auth (command 5), join (20) and chat (10) messages through the
 * synchronized send.
 */
package com.ixtezo.imserver;

import static org.junit.Assert.assertNotNull;

import com.google.protobuf.Descriptors.Descriptor;
import com.ixtezo.imserver.common.message.AuthMessage;
import com.ixtezo.imserver.common.message.ChatMessage;
import com.ixtezo.imserver.common.message.IMessage;
import com.ixtezo.imserver.common.message.JoinGroupMessage;
import com.ixtezo.imserver.common.message.MessageHead;
import com.ixtezo.imserver.common.proto.MessageProBuf;
import com.ixtezo.imserver.common.utils.ProBufUtils;
import com.ixtezo.imserver.common.utils.StringUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A plain TCP client of the frame: 4-byte length, 2-byte command, body.
 */
public class TestClient implements AutoCloseable {

	/**
	 * Keeps the body raw, so the caller picks the descriptor and class when decoding.
	 */
	public static class Frame {
		public final short cmd;
		public final byte[] body;

		Frame(short cmd, byte[] body) {
			this.cmd = cmd;
			this.body = body;
		}

		@SuppressWarnings("unchecked")
		public <T> T decode(Descriptor descriptor, Class<T> clazz) {
			return (T) ProBufUtils.decoderMessageBody(body, descriptor, clazz);
		}
	}

	private final Socket socket;
	private final DataOutputStream out;
	private final BlockingQueue<Frame> frames = new LinkedBlockingQueue<>();
	/**
	 * Volatile because the reader thread writes it and the test thread reads it.
	 */
	private volatile boolean closedByServer;

	public TestClient(int port) throws IOException {
		socket = new Socket("127.0.0.1", port);
		out = new DataOutputStream(socket.getOutputStream());
		// Loops until a read throws. That happens on end of stream from the server, and also after
		// close() on this side, so the flag then turns true as well.
		Thread reader = new Thread(() -> {
			try (DataInputStream in = new DataInputStream(socket.getInputStream())) {
				while (true) {
					int length = in.readInt();
					short cmd = in.readShort();
					// The length covers the body only, not the command.
					byte[] body = new byte[length];
					in.readFully(body);
					frames.add(new Frame(cmd, body));
				}
			} catch (IOException e) {
				closedByServer = true;
			}
		});
		// Daemon, so an open connection does not keep the JVM alive.
		reader.setDaemon(true);
		reader.start();
	}

	public TestClient() throws IOException {
		this(5666);
	}

	/**
	 * Synchronized so the three writes of one frame are never interleaved with another thread's
	 * frame.
	 */
	public synchronized void send(short cmd, byte[] body) throws IOException {
		// DataOutputStream writes big-endian. For example, a 3-byte body with command 10 goes out
		// as 00 00 00 03 00 0A followed by the body.
		out.writeInt(body.length);
		out.writeShort(cmd);
		out.write(body);
		out.flush();
	}

	public void send(int cmd, IMessage message, Descriptor descriptor) throws IOException {
		// The command is narrowed to a short, so values above 32767 wrap.
		send((short) cmd, ProBufUtils.encodeMessageBody(message, descriptor));
	}

	/**
	 * The next frame of that command, skipping others; null after the timeout.
	 */
	public Frame await(int cmd, long timeoutMs) throws InterruptedException {
		// Works to a fixed deadline: each poll waits only for the time left, so skipped frames do
		// not stretch the total. A skipped frame is taken off the queue and lost to later awaits.
		long end = System.currentTimeMillis() + timeoutMs;
		long left;
		while ((left = end - System.currentTimeMillis()) > 0) {
			Frame frame = frames.poll(left, TimeUnit.MILLISECONDS);
			// The short command is widened to int for the comparison.
			if (null != frame && frame.cmd == cmd) {
				return frame;
			}
		}
		return null;
	}

	public Frame await(int cmd) throws InterruptedException {
		return await(cmd, 5000);
	}

	public boolean isClosedByServer() {
		return closedByServer;
	}

	public static MessageHead head(String from, String to, int chatType) {
		MessageHead head = new MessageHead();
		head.setFrom(from);
		head.setTo(to);
		head.setChatType((byte) chatType);
		head.setMessageId(StringUtils.newStanzaId());
		return head;
	}

	/**
	 * Sends command 5 for from ("user/resource") with the token.
	 */
	public void auth(String from, String token) throws IOException {
		AuthMessage auth = new AuthMessage();
		auth.setMessageHead(head(from, null, 10));
		auth.setToken(token);
		send(5, auth, MessageProBuf.AuthMessage.getDescriptor());
	}

	/**
	 * A new connection authenticated as from ("user/resource") with the token; the caller deletes
	 * the token.
	 */
	public static TestClient login(String from, String token) throws Exception {
		TestClient client = new TestClient();
		client.auth(from, token);
		// No auth answer within 5 seconds fails the calling test here.
		assertNotNull(client.await(6));
		return client;
	}

	/**
	 * Sends command 20 for from ("user/resource") to join the group jid.
	 */
	public void join(String from, String jid) throws IOException {
		JoinGroupMessage join = new JoinGroupMessage();
		join.setMessageHead(head(from, jid, 2));
		join.setJid(jid);
		send(20, join, MessageProBuf.JoinGroupMessageProBuf.getDescriptor());
	}

	public static ChatMessage chat(String from, String to, int chatType, String content) {
		ChatMessage message = new ChatMessage();
		message.setMessageHead(head(from, to, chatType));
		message.setFromUserId(CoreService.parseBareUserId(from));
		message.setToUserId(CoreService.parseBareUserId(to));
		message.setContent(content);
		message.setType((short) 1);
		message.setTimeSend(System.currentTimeMillis());
		return message;
	}

	public void sendChat(ChatMessage message) throws IOException {
		send(10, message, MessageProBuf.ChatMessage.getDescriptor());
	}

	@Override
	public void close() throws IOException {
		// Closing the socket also ends the reader thread through an IOException.
		socket.close();
	}

}
