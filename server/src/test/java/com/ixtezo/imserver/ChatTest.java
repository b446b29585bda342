/*
 * Sends chats through real connections to the shared test server and checks delivery, sequence
 * numbers, refusals, the offline store and push, and archiving, then drives the archive and push
 * code directly. Connections are made through login, which records their tokens and clients;
 * cleanUp after every test closes them, deletes the tokens, drops the seqNo and roomJidList keys
 * in Redis and turns the save and filter switches back off, so one test's counters, room lists or
 * config don't reach the next. Checks on Mongo poll in 100 ms steps until the documents appear or
 * the tries run out.
 */
package com.ixtezo.imserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ixtezo.imserver.TestClient.Frame;
import com.ixtezo.imserver.common.message.ChatMessage;
import com.ixtezo.imserver.common.message.ErrorMessage;
import com.ixtezo.imserver.common.message.SuccessMessage;
import com.ixtezo.imserver.common.proto.MessageProBuf;
import com.ixtezo.imserver.repository.runnable.LastMessageDBRunnable;
import com.ixtezo.imserver.service.IMBeanUtils;
import com.ixtezo.imserver.service.OffMessagePushService;

import java.util.ArrayList;
import java.util.List;

import org.bson.Document;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import com.mongodb.client.MongoCollection;

/**
 * Single, group and broadcast chat, the keyword filter, the offline store and push, and
 * the archive, through real connections; then the rules they rest on.
 */
public class ChatTest {

	/**
	 * JUnit 4 makes a new instance for each test, so these lists start empty every time.
	 */
	private final List<String> tokens = new ArrayList<>();
	private final List<TestClient> clients = new ArrayList<>();

	@BeforeClass
	public static void startServer() throws Exception {
		TestServer.start();
	}

	@After
	public void cleanUp() throws Exception {
		for (TestClient client : clients) {
			client.close();
		}
		tokens.forEach(TestServer::deleteToken);
		// Dropping the seqNo keys lets each counter start fresh, which the group test relies on
		// when it expects seqNo 1, even on a rerun.
		TestServer.redis().getKeys().deleteByPattern("seqNo:*");
		TestServer.redis().getKeys().deleteByPattern("roomJidList:*");
		IMBeanUtils.getImconfig().setSaveChatMsg(false);
		IMBeanUtils.getImconfig().setSaveMucMsg(false);
		IMBeanUtils.getImconfig().setFilterKeyWord(false);
	}

	/**
	 * A connection authenticated as from ("user/resource").
	 */
	private TestClient login(String from) throws Exception {
		// The token belongs to the bare user id, while auth uses the full user/resource string.
		String token = TestServer.token(CoreService.parseBareUserId(from));
		tokens.add(token);
		TestClient client = new TestClient();
		clients.add(client);
		client.auth(from, token);
		// Any reply to the auth will do; its status isn't checked here.
		assertNotNull(client.await(6));
		return client;
	}

	private static ChatMessage chatOf(Frame frame) {
		assertNotNull("no chat", frame);
		return frame.decode(MessageProBuf.ChatMessage.getDescriptor(), ChatMessage.class);
	}

	private static long seqNoOf(Frame success) {
		assertNotNull("no success reply", success);
		return success.decode(MessageProBuf.CommonSuccessProBuf.getDescriptor(), SuccessMessage.class).getSeqNo();
	}

	/**
	 * Makes the user of from a member of the group, then joins it.
	 */
	private static void join(TestClient client, String from, String jid) throws Exception {
		TestServer.member(CoreService.parseBareUserId(from), jid);
		client.join(from, jid);
		assertNotNull(client.await(22));
	}

	@Test
	public void singleChatReachesEveryConnectionWithOneSeqNoCounterForBothSides() throws Exception {
		TestClient phone = login("10201/android");
		TestClient web = login("10201/web");
		TestClient friend = login("10202/android");

		// The sender's success reply carries the seqNo, the friend's chat carries the same one,
		// and the sender's web connection gets a copy.
		phone.sendChat(TestClient.chat("10201/android", "10202", 1, "hello"));
		long first = seqNoOf(phone.await(100));
		ChatMessage received = chatOf(friend.await(10));
		assertEquals("hello", received.getContent());
		assertEquals(first, received.getSeqNo());
		assertEquals("the sender's other connection gets a copy", "hello", chatOf(web.await(10)).getContent());

		friend.sendChat(TestClient.chat("10202/android", "10201", 1, "hi"));
		// The friend's reply gets first + 1, so one counter serves both directions; e.g. if hello
		// got 7, hi gets 8.
		assertEquals(first + 1, seqNoOf(friend.await(100)));
	}

	@Test
	public void chatToAnOfflineUserIsStoredAndPushed() throws Exception {
		TestClient sender = login("10203/android");
		// 10204 never logs in, so the chat must show up in collection 0 of message_offline within
		// about 5 s and be published on pushMessage; the stored document is deleted afterwards.
		sender.sendChat(TestClient.chat("10203/android", "10204", 1, "are you there 10204"));
		assertNotNull(sender.await(100));
		MongoCollection<Document> offline = TestServer.mongo("message_offline").getCollection("0");
		Document stored = null;
		for (int i = 0; i < 50 && null == stored; i++) {
			Thread.sleep(100);
			stored = offline.find(new Document("receiver", "10204")).first();
		}
		assertNotNull(stored);
		assertEquals("are you there 10204", stored.getString("content"));
		assertTrue(TestServer.awaitMq("pushMessage", "are you there 10204", 10000));
		offline.deleteMany(new Document("receiver", "10204"));
	}

	@Test
	public void messageWhoseSenderFieldsDisagreeIsDroppedAndABadIdGetsAnError() throws Exception {
		TestClient sender = login("10205/android");
		TestClient friend = login("10206/android");
		ChatMessage forged = TestClient.chat("10205/android", "10206", 1, "forged");
		// from says 10205 but fromUserId says 10299, and then neither the sender nor the friend
		// may get any frame.
		forged.setFromUserId("10299");
		sender.sendChat(forged);
		assertNull(sender.await(100, 1000));
		assertNull(friend.await(10, 500));

		// A chat to the non-numeric id abc gets an error frame whose arg is 消息格式异常 instead.
		sender.sendChat(TestClient.chat("10205/android", "abc", 1, "to nobody"));
		Frame error = sender.await(-1);
		assertNotNull(error);
		assertEquals("消息格式异常", error.decode(MessageProBuf.CommonErrorProBuf.getDescriptor(), ErrorMessage.class).getArg());
	}

	@Test
	public void groupChatReachesTheBoundConnectionsWithAGroupSeqNoAndIsPushed() throws Exception {
		TestClient member = login("10207/android");
		TestClient other = login("10208/android");
		TestClient outsider = login("10209/android");
		join(member, "10207/android", "g10207");
		join(other, "10208/android", "g10207");

		// Both members get the chat with seqNo 1, the outsider gets nothing, and the push must
		// carry roomJid g10207.
		member.sendChat(TestClient.chat("10207/android", "g10207", 2, "to the group"));
		ChatMessage received = chatOf(other.await(10));
		assertEquals("to the group", received.getContent());
		assertEquals(1, received.getSeqNo());
		assertEquals(1, chatOf(member.await(10)).getSeqNo());
		assertNull(outsider.await(10, 500));
		assertTrue(TestServer.awaitMq("pushMessage", "\"roomJid\":\"g10207\"", 10000));
	}

	@Test
	public void broadcastReachesEveryConnection() throws Exception {
		TestClient sender = login("10210/android");
		TestClient other = login("10211/android");
		// A chatType 3 message to all reaches the other connection relabelled as chatType 1.
		sender.sendChat(TestClient.chat("10210/android", "all", 3, "broadcast 10210"));
		assertNotNull(sender.await(100));
		ChatMessage received = chatOf(other.await(10));
		assertEquals("broadcast 10210", received.getContent());
		assertEquals(1, received.getMessageHead().getChatType());
	}

	@Test
	public void keywordIsRefusedRecordedAndNotDelivered() throws Exception {
		MongoCollection<Document> keyWord = TestServer.mongo("imserver").getCollection("keyWord");
		keyWord.insertOne(new Document("word", "BadWord"));
		try {
			// getAllKeyWord is called after the insert and again after the cleanup, so the keyword
			// list it reads follows the collection for this test and the ones after it.
			IMBeanUtils.getServiceRepository().getAllKeyWord();
			IMBeanUtils.getImconfig().setFilterKeyWord(true);
			TestClient sender = login("10212/android");
			TestClient friend = login("10213/android");
			// The stored word is BadWord but the message has badword; the match ignores case, the
			// error arg is badword, and one interception record is kept with the sender as a
			// number.
			sender.sendChat(TestClient.chat("10212/android", "10213", 1, "this is a badword here"));
			ErrorMessage error = sender.await(-1).decode(MessageProBuf.CommonErrorProBuf.getDescriptor(), ErrorMessage.class);
			assertEquals(-2, error.getCode());
			assertEquals("badword", error.getArg());
			assertNull(friend.await(10, 500));
			assertEquals(1, TestServer.mongo("imserver").getCollection("msgIntercept").countDocuments(new Document("sender", 10212L)));
		} finally {
			keyWord.deleteMany(new Document());
			IMBeanUtils.getServiceRepository().getAllKeyWord();
		}
	}

	@Test
	public void deliveredChatsAreArchivedWithTheLastChat() throws Exception {
		IMBeanUtils.getImconfig().setSaveChatMsg(true);
		IMBeanUtils.getImconfig().setSaveMucMsg(true);
		TestClient sender = login("10214/android");
		TestClient friend = login("10215/android");
		ChatMessage single = TestClient.chat("10214/android", "10215", 1, "archive me");
		sender.sendChat(single);
		assertNotNull(friend.await(10));
		join(sender, "10214/android", "g10214");
		ChatMessage group = TestClient.chat("10214/android", "g10214", 2, "archive the group");
		sender.sendChat(group);
		assertNotNull(sender.await(10));

		String id = single.getMessageHead().getMessageId();
		MongoCollection<Document> msgs = TestServer.mongo("ixtezo_msgs").getCollection("0");
		MongoCollection<Document> muc = TestServer.mongo("imRoom").getCollection("mucmsg_g10214");
		MongoCollection<Document> lastChats = TestServer.mongo("ixtezo_lastChats").getCollection("0");
		// Polls up to about 15 s until all three stores hold their records: two copies of the
		// single chat, one from 10215 with direction 1, one group message in mucmsg_g10214, and a
		// last-chat entry for 10214 with 10215.
		for (int i = 0; i < 150 && !(2 == msgs.countDocuments(new Document("messageId", id)) && 1 == muc.countDocuments()
				&& 0 < lastChats.countDocuments(new Document("userId", "10214").append("jid", "10215"))); i++) {
			Thread.sleep(100);
		}
		assertEquals("both copies", 2, msgs.countDocuments(new Document("messageId", id)));
		assertEquals(1, msgs.countDocuments(new Document("messageId", id).append("sender", "10215").append("direction", 1)));
		assertEquals("archive the group", muc.find().first().getString("content"));
		assertEquals("archive me", lastChats.find(new Document("userId", "10214").append("jid", "10215")).first().getString("content"));
	}

	@Test
	public void aLastChatBufferedWhileTheOneBeforeIsWrittenIsWrittenNext() throws Exception {
		ChatMessage older = TestClient.chat("10220/android", "10221", 1, "older");
		older.setSeqNo(1);
		ChatMessage newer = TestClient.chat("10220/android", "10221", 1, "newer");
		newer.setSeqNo(2);
		// The subclass buffers newer while older is being written, from inside refreshLastChat;
		// the second runTask must then write newer, so a chat buffered during a write is not lost.
		LastMessageDBRunnable lastChats = new LastMessageDBRunnable() {
			@Override
			public void refreshLastChat(ChatMessage lastModel) {
				super.refreshLastChat(lastModel);
				if (older == lastModel) {
					putLastChat(newer);
				}
			}
		};
		lastChats.putLastChat(older);
		lastChats.runTask();
		lastChats.runTask();
		assertEquals("newer", TestServer.mongo("ixtezo_lastChats").getCollection("0")
				.find(new Document("userId", "10220").append("jid", "10221")).first().getString("content"));
	}

	@Test
	public void archiveRulesFollowTheMessageType() throws Exception {
		IMBeanUtils.getImconfig().setSaveChatMsg(true);
		MongoCollection<Document> msgs = TestServer.mongo("ixtezo_msgs").getCollection("0");
		// Of types 0, 121, 901 and 202 only 202 is archived; the 300 ms pause after the first one
		// appears gives the others time to show up if they were going to.
		for (int type : new int[] { 0, 121, 901, 202 }) {
			ChatMessage message = TestClient.chat("10216/android", "10217", 1, "type " + type);
			message.setType((short) type);
			IMBeanUtils.getMessageStoreRepositry().offerMessage(message);
		}
		// Type 500 is not archived but writes a friend record for each side: for 10217 with
		// direction 1, and for 10216 with from kept.
		ChatMessage friendRequest = TestClient.chat("10216/android", "10217", 1, "be my friend");
		friendRequest.setType((short) 500);
		IMBeanUtils.getMessageStoreRepositry().offerMessage(friendRequest);

		Document query = new Document("sender", "10216");
		for (int i = 0; i < 80 && 0 == msgs.countDocuments(query); i++) {
			Thread.sleep(100);
		}
		Thread.sleep(300);
		assertEquals("only 202 of these is archived", 1, msgs.countDocuments(query));
		String storedId = msgs.find(query).first().getString("messageId");
		Document friendRecord = TestServer.mongo("ixtezo_newFirend").getCollection("0").find(new Document("userId", "10217").append("toUserId", "10216")).first();
		assertEquals(1, friendRecord.getInteger("direction").intValue());
		assertEquals("10216/android", TestServer.mongo("ixtezo_newFirend").getCollection("0").find(new Document("userId", "10216")).first().getString("from"));

		// A type 26 message whose content is the archived messageId sets isRead on that copy,
		// checked right after offerMessage with no wait.
		ChatMessage read = TestClient.chat("10216/android", "10217", 1, storedId);
		read.setType((short) 26);
		IMBeanUtils.getMessageStoreRepositry().offerMessage(read);
		assertEquals(1, msgs.find(new Document("messageId", storedId).append("sender", "10216")).first().getInteger("isRead").intValue());
	}

	@Test
	public void offlinePushLeavesOutTheTypesThatNeedNone() throws Exception {
		// Types 26, 702 and 801 and a group chat of type 905 must not be pushed, while a single
		// chat of type 905 is; offMessagePush pushes one message directly.
		OffMessagePushService push = IMBeanUtils.getBeanManager().getOffMessagePushService();
		for (int type : new int[] { 26, 702, 801, 905 }) {
			ChatMessage message = TestClient.chat("10218/android", "10219", 1, "push type " + type);
			message.setType((short) type);
			push.addMessage(message);
		}
		ChatMessage group = TestClient.chat("10218/android", "g10218", 2, "push group type 905");
		group.setType((short) 905);
		push.addMessage(group);

		assertTrue(TestServer.awaitMq("pushMessage", "push type 905", 10000));
		push.offMessagePush(TestClient.chat("10218/android", "10219", 1, "pushed on its own"));
		assertTrue(TestServer.awaitMq("pushMessage", "pushed on its own", 10000));
		// The extra second lets any late push arrive before the short checks that the left-out
		// messages were not published.
		Thread.sleep(1000);
		for (String left : new String[] { "push type 26", "push type 702", "push type 801", "push group type 905" }) {
			assertFalse(left, TestServer.awaitMq("pushMessage", left, 10));
		}
	}
}
