/*
 * Runs the two client programs as child JVMs against the shared test server and checks what they
 * cause: the load client's chats landing in the offline store, and the interactive client's typed
 * line reaching a logged-in receiver. A third test plays the server side itself on a plain socket,
 * to see the client's first frame and the receipt it sends back for a chat. The child processes
 * use this JVM's java binary and class path, and their output goes to a temp file that the tests
 * read afterwards.
 */
package com.ixtezo.imclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ixtezo.imserver.TestClient;
import com.ixtezo.imserver.TestServer;
import com.ixtezo.imserver.common.message.AuthMessage;
import com.ixtezo.imserver.common.message.ChatMessage;
import com.ixtezo.imserver.common.message.MessageReceiptStatus;
import com.ixtezo.imserver.common.proto.MessageProBuf;
import com.ixtezo.imserver.common.utils.ProBufUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.bson.Document;
import org.junit.BeforeClass;
import org.junit.Test;
import org.tio.core.ChannelContext;
import org.tio.core.intf.Packet;

import com.mongodb.client.MongoCollection;

/**
 * The two client programs, each in a JVM of its own, against the started server; and
 * the receipt BaseClientHandler answers a chat with.
 */
public class ClientProgramsTest {

	@BeforeClass
	public static void startServer() throws Exception {
		TestServer.start();
	}

	/**
	 * Builds the command java -cp <this class path> <main class> followed by args, so the child
	 * sees the same classes as the test; stderr is merged into the output file, so the log checks
	 * see both streams.
	 */
	private static Process start(Class<?> main, File output, String... args) throws Exception {
		String[] command = new String[4 + args.length];
		command[0] = new File(System.getProperty("java.home"), "bin/java").getPath();
		command[1] = "-cp";
		command[2] = System.getProperty("java.class.path");
		command[3] = main.getName();
		System.arraycopy(args, 0, command, 4, args.length);
		return new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(output).start();
	}

	@Test
	public void loadClientConnectionsEachSendChatsThatAreStoredForTheOfflineUser() throws Exception {
		// Counting the matching offline documents first means leftovers from earlier runs don't
		// count toward the nine new ones this run must add.
		MongoCollection<Document> offline = TestServer.mongo("message_offline").getCollection("20");
		Document query = new Document("receiver", "200000").append("content", "1111111");
		long before = offline.countDocuments(query);
		File output = File.createTempFile("client", ".log");
		Process client = start(IMClientStarter.class, output, "x", "3", "127.0.0.1", "1", "300");
		try {
			long stored = before;
			// Polls at most 100 times at 100 ms, about 10 s, and stops as soon as nine new
			// documents exist.
			for (int i = 0; i < 100 && stored < before + 9; i++) {
				Thread.sleep(100);
				stored = offline.countDocuments(query);
			}
			assertTrue("stored " + (stored - before), stored >= before + 9);
			String log = new String(Files.readAllBytes(output.toPath()), StandardCharsets.UTF_8);
			assertTrue(log, log.contains("connCount  =====> 3"));
		} finally {
			client.destroy();
			client.waitFor(10, TimeUnit.SECONDS);
			// Removes every offline document for receiver 200000, not only the ones this run
			// added.
			offline.deleteMany(new Document("receiver", "200000"));
		}
	}

	@Test
	public void interactiveClientSendsTypedLinesToUser10000() throws Exception {
		String token = TestServer.token("10000");
		File output = File.createTempFile("client2", ".log");
		try (TestClient receiver = new TestClient()) {
			receiver.auth("10000/android", token);
			assertNotNull(receiver.await(6));
			// The receiver is authenticated before the console client starts, so the line typed
			// next can reach it as a live chat frame.
			Process client = start(IMClientStarter2.class, output, "127.0.0.1");
			OutputStream in = client.getOutputStream();
			in.write("hello from the console\n".getBytes(StandardCharsets.UTF_8));
			in.flush();
			TestClient.Frame chat = receiver.await(10, 20000);
			assertNotNull(chat);
			assertEquals("hello from the console", chat.decode(MessageProBuf.ChatMessage.getDescriptor(), ChatMessage.class).getContent());
			// The help text must then appear exactly twice in the log; split with limit -1 keeps
			// trailing empty pieces, so a match at the very end still counts, e.g. "a使用指南b使用指南"
			// splits into 3 pieces, giving 2.
			in.write("?\nexit\n".getBytes(StandardCharsets.UTF_8));
			in.flush();
			assertTrue(client.waitFor(20, TimeUnit.SECONDS));
			assertEquals(0, client.exitValue());
			String log = new String(Files.readAllBytes(output.toPath()), StandardCharsets.UTF_8);
			assertEquals(log, 2, log.split("使用指南", -1).length - 1);
			assertTrue(log, log.contains("Thanks for using! bye bye."));
		} finally {
			TestServer.deleteToken(token);
		}
	}

	@Test
	public void clientLogsInOnConnectAndAnswersAChatWithAReceipt() throws Exception {
		// Port 0 asks the system for a free port, and this test then accepts the client's
		// connection and speaks the framing by hand.
		try (ServerSocket server = new ServerSocket(0)) {
			IMClient client = new IMClient();
			client.setUserId("10701");
			client.setResource("android");
			// initIMClient runs on its own thread so this thread is free to accept the connection;
			// the handler ignores receipts and returns no heartbeat packet, and the listener
			// builds the auth message from the client's connection string.
			new Thread(() -> client.initIMClient("127.0.0.1", server.getLocalPort(), new BaseClientHandler() {
				@Override
				public void handlerReceipt(String messageId) {
				}

				@Override
				public Packet heartbeatPacket(ChannelContext channelContext) {
					return null;
				}
			}, new BaseClientListener() {
				@Override
				public AuthMessage authUserMessage(ChannelContext channelContext, BaseIMClient imClient) {
					AuthMessage auth = new AuthMessage();
					auth.setMessageHead(TestClient.head(imClient.getConnStr(), null, 10));
					return auth;
				}
			})).start();
			try (Socket socket = server.accept()) {
				socket.setSoTimeout(10000);
				DataInputStream in = new DataInputStream(socket.getInputStream());
				// A frame is a 4-byte body length, a 2-byte command and the body; the client's
				// first frame must carry command 5.
				assertEquals(5, readFrame(in, null));

				ChatMessage chat = TestClient.chat("10702/android", "10701", 1, "please confirm");
				byte[] body = ProBufUtils.encodeMessageBody(chat, MessageProBuf.ChatMessage.getDescriptor());
				DataOutputStream out = new DataOutputStream(socket.getOutputStream());
				// The chat goes out in the same framing with command 10.
				out.writeInt(body.length);
				out.writeShort(10);
				out.write(body);
				out.flush();

				// A one-element array lets readFrame hand back the decoded receipt alongside the
				// command it returns.
				MessageReceiptStatus[] receipt = new MessageReceiptStatus[1];
				// The client must answer with command 11, whose body names the chat's messageId
				// and chatType 1.
				assertEquals(11, readFrame(in, receipt));
				assertEquals(chat.getMessageHead().getMessageId(), receipt[0].getMessageId());
				assertEquals(1, receipt[0].getMessageHead().getChatType());
			}
		}
	}

	private static short readFrame(DataInputStream in, MessageReceiptStatus[] receipt) throws Exception {
		// The length is read before the command but counts only the body, so the array is sized
		// from it and filled after the command.
		byte[] body = new byte[in.readInt()];
		short cmd = in.readShort();
		in.readFully(body);
		if (null != receipt) {
			receipt[0] = (MessageReceiptStatus) ProBufUtils.decoderMessageBody(body, MessageProBuf.MessageReceiptStatusProBuf.getDescriptor(),
					MessageReceiptStatus.class);
		}
		return cmd;
	}
}
