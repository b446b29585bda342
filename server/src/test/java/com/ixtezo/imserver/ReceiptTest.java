/*
 * Checks receipt tracking for single chats on a running test server. A receiver that acknowledges
 * one of two delivered chats with command 11 should have only the other one resent. Closing the
 * receiver's connection should move the pending chat into the offline Mongo collection. The second
 * test zeroes the ack timeout and runs the per-connection wait-ack task by hand, counting resends
 * until the chat is stored offline.
 */
package com.ixtezo.imserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.ixtezo.imserver.common.message.ChatMessage;
import com.ixtezo.imserver.common.message.MessageReceiptStatus;
import com.ixtezo.imserver.common.proto.MessageProBuf;
import com.ixtezo.imserver.service.IMBeanUtils;
import com.ixtezo.imserver.service.ReceiptLogicService;

import java.lang.reflect.Field;

import org.bson.Document;
import org.junit.BeforeClass;
import org.junit.Test;
import org.tio.core.ChannelContext;
import org.tio.core.Tio;

import com.mongodb.client.MongoCollection;

/**
 * A delivered chat is tracked until its receipt; unacknowledged ones are resent, and stored
 * offline when the receiving connection closes.
 */
public class ReceiptTest {

	@BeforeClass
	public static void startServer() throws Exception {
		TestServer.start();
	}

	@Test
	public void unacknowledgedChatIsResentAcknowledgedOneIsNotAndCloseStoresItOffline() throws Exception {
		String senderToken = TestServer.token("10401");
		String receiverToken = TestServer.token("10402");
		MongoCollection<Document> offline = TestServer.mongo("message_offline").getCollection("0");
		try (TestClient sender = TestClient.login("10401/android", senderToken)) {
			// The receiver is closed by hand midway, so it is not a resource of the try.
			TestClient receiver = TestClient.login("10402/android", receiverToken);
			ChatMessage acked = TestClient.chat("10401/android", "10402", 1, "acked");
			ChatMessage unacked = TestClient.chat("10401/android", "10402", 1, "unacked");
			sender.sendChat(acked);
			sender.sendChat(unacked);
			assertNotNull(receiver.await(10));
			assertNotNull(receiver.await(10));

			MessageReceiptStatus receipt = new MessageReceiptStatus();
			receipt.setMessageHead(TestClient.head("10402/android", "10401", 1));
			// The receipt names the acknowledged chat's message id and goes from 10402 back to
			// 10401.
			receipt.setMessageId(acked.getMessageHead().getMessageId());
			receiver.send(11, receipt, MessageProBuf.MessageReceiptStatusProBuf.getDescriptor());

			// The resend comes from the server's periodic scan, so the wait allows up to 30 s.
			TestClient.Frame resent = receiver.await(10, 30000);
			assertNotNull("resent within 30 s", resent);
			assertEquals("unacked", resent.decode(MessageProBuf.ChatMessage.getDescriptor(), ChatMessage.class).getContent());
			assertNull("the acknowledged one is not resent", receiver.await(10, 500));

			receiver.close();
			Document stored = null;
			// Polls for up to about 5 s, since the offline copy is written after the close
			// returns.
			for (int i = 0; i < 50 && null == stored; i++) {
				Thread.sleep(100);
				stored = offline.find(new Document("messageId", unacked.getMessageHead().getMessageId())).first();
			}
			assertNotNull("stored offline at close", stored);
			// The acknowledged chat must leave no offline copy.
			assertEquals(0, offline.countDocuments(new Document("messageId", acked.getMessageHead().getMessageId())));
		} finally {
			offline.deleteMany(new Document("receiver", "10402"));
			TestServer.deleteToken(senderToken);
			TestServer.deleteToken(receiverToken);
		}
	}

	@Test
	public void unacknowledgedChatIsResentFiveTimesThenStoredOffline() throws Exception {
		String senderToken = TestServer.token("10403");
		String receiverToken = TestServer.token("10404");
		MongoCollection<Document> offline = TestServer.mongo("message_offline").getCollection("0");
		// Every unacknowledged chat is due at once, so the test runs the scan itself.
		Field ackTimeout = ReceiptLogicService.class.getDeclaredField("ACKTIMEOUT");
		ackTimeout.setAccessible(true);
		long timeout = ackTimeout.getLong(null);
		// ACKTIMEOUT is static, so the change reaches the running server. The finally block puts
		// the saved value back for later tests.
		ackTimeout.setLong(null, 0);
		try (TestClient sender = TestClient.login("10403/android", senderToken); TestClient receiver = TestClient.login("10404/android", receiverToken)) {
			ChatMessage unacked = TestClient.chat("10403/android", "10404", 1, "never acknowledged");
			sender.sendChat(unacked);
			assertNotNull(receiver.await(10));
			// Takes the first connection of user 10404 to reach the task the server attaches to
			// it.
			ChannelContext channel = Tio.getChannelContextsByUserid(IMBeanUtils.getServerGroupContext(), "10404").getObj().iterator().next();
			Runnable scan = null;
			// The task appears only after the server starts tracking the delivered chat, so this
			// waits up to about 5 s for it.
			for (int i = 0; i < 50 && null == scan; i++) {
				Thread.sleep(100);
				scan = (Runnable) channel.getAttribute("waitack_task");
			}
			Document stored = null;
			int resent = 0;
			// Each pass runs one scan, then counts every resend that arrives with no more than 300
			// ms between frames. Passes stop once the chat is found offline, and the total must be
			// exactly five resends.
			for (int i = 0; i < 10 && null == stored; i++) {
				scan.run();
				while (null != receiver.await(10, 300)) {
					resent++;
				}
				stored = offline.find(new Document("messageId", unacked.getMessageHead().getMessageId())).first();
			}
			assertNotNull("stored offline after its last resend", stored);
			assertEquals(5, resent);
		} finally {
			ackTimeout.setLong(null, timeout);
			offline.deleteMany(new Document("receiver", "10404"));
			TestServer.deleteToken(senderToken);
			TestServer.deleteToken(receiverToken);
		}
	}
}
