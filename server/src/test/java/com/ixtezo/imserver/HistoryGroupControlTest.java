/*
 * Exercises the history and group commands against a running test server. The archive helper
 * writes group messages, and optionally single chats, straight into Mongo with timestamps relative
 * to NOW. The tests then query them through pull (command 12, answered by 13), batch group pull
 * (14, answered by 15), group join and exit (20 and 21, answered by 22) and server control (200).
 * Each test uses its own user and group numbers and deletes its tokens and Redis keys in finally.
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
import com.ixtezo.imserver.common.message.ExitGroupMessage;
import com.ixtezo.imserver.common.message.GroupMessageResp;
import com.ixtezo.imserver.common.message.JoinGroupMessage;
import com.ixtezo.imserver.common.message.OffChatMessage;
import com.ixtezo.imserver.common.message.PullBatchGroupMessage;
import com.ixtezo.imserver.common.message.PullBatchGroupRespMessage;
import com.ixtezo.imserver.common.message.PullMessageHistoryRecord;
import com.ixtezo.imserver.common.message.PullMessageHistoryRecordResp;
import com.ixtezo.imserver.common.message.ServerReqMessage;
import com.ixtezo.imserver.common.proto.MessageProBuf;
import com.ixtezo.imserver.service.IMBeanUtils;

import java.util.Arrays;

import org.bson.Document;
import org.junit.BeforeClass;
import org.junit.Test;

import com.mongodb.client.MongoCollection;

/**
 * Pull history, batch group history, join and exit group, server control.
 */
public class HistoryGroupControlTest {

	/**
	 * Captured once when the class loads, so archived timestamps and query bounds in a test line
	 * up with one another.
	 */
	private static final long NOW = System.currentTimeMillis();

	@BeforeClass
	public static void startServer() throws Exception {
		TestServer.start();
	}

	/**
	 * Stores group messages the way the archive does, at NOW - 3000, - 2000 and - 1000 with seqNo
	 * 1 to 3; with single set, also single chats from 10501 to 10502 at those times.
	 */
	private static void archive(String jid, boolean single) {
		// Group messages go to one collection per room, named mucmsg_ plus the jid. Single chats
		// share collection 0 of ixtezo_msgs.
		MongoCollection<Document> muc = TestServer.mongo("imRoom").getCollection("mucmsg_" + jid);
		MongoCollection<Document> msgs = TestServer.mongo("ixtezo_msgs").getCollection("0");
		for (int i = 1; i <= 3; i++) {
			ChatMessage group = TestClient.chat("10501/android", jid, 2, jid + " " + i);
			// For i = 1, 2, 3 this gives NOW - 3000, NOW - 2000 and NOW - 1000, so the oldest
			// message also has seqNo 1.
			group.setTimeSend(NOW - 4000 + i * 1000);
			group.setSeqNo(i);
			// timeSend and seqNo are stored beside the serialized message, so queries can filter
			// on either one.
			muc.insertOne(new Document("message", group.toString()).append("room_jid", jid).append("timeSend", group.getTimeSend())
					.append("seqNo", (long) i));
			if (single) {
				ChatMessage chat = TestClient.chat("10501/android", "10502", 1, "single " + i);
				chat.setTimeSend(group.getTimeSend());
				msgs.insertOne(new Document("message", chat.toString()).append("sender", "10501").append("receiver", "10502")
						.append("timeSend", chat.getTimeSend()));
			}
		}
	}

	/**
	 * Sends the pull as command 12 and decodes the next command-13 frame as the answer.
	 */
	private static PullMessageHistoryRecordResp pull(TestClient client, PullMessageHistoryRecord pull) throws Exception {
		client.send(12, pull, MessageProBuf.PullMessageHistoryRecordReqProBuf.getDescriptor());
		return client.await(13).decode(MessageProBuf.PullMessageHistoryRecordRespProBuf.getDescriptor(), PullMessageHistoryRecordResp.class);
	}

	@Test
	public void pullHistoryAnswersWithTheStoredMessagesOldestFirst() throws Exception {
		archive("g10501", true);
		TestServer.member("10501", "g10501");
		String[] tokens = { TestServer.token("10501"), TestServer.token("10509") };
		try (TestClient client = TestClient.login("10501/android", tokens[0]); TestClient other = TestClient.login("10509/android", tokens[1])) {
			PullMessageHistoryRecord pull = new PullMessageHistoryRecord();
			pull.setMessageHead(TestClient.head("10501/android", null, 1));
			pull.setJid("10502");
			pull.setSize(2);
			PullMessageHistoryRecordResp single = pull(client, pull);
			// With size 2 over three stored chats, the answer keeps singles 2 and 3 and lists them
			// from older to newer.
			assertEquals("the newest two, oldest first", Arrays.asList("single 2", "single 3"),
					Arrays.asList(single.getMessageList().get(0).getContent(), single.getMessageList().get(1).getContent()));
			// The reused request still names 10501 in its head. 10509 still gets no list, so the
			// server judges by the connection's user.
			assertNull("another user's history is not theirs", pull(other, pull).getMessageList());

			pull.setMessageHead(TestClient.head("10501/android", null, 2));
			pull.setJid("g10501");
			pull.setSize(10);
			// The window from NOW - 2500 to NOW - 1500 holds only the second archived message, at
			// NOW - 2000.
			pull.setStartTime(NOW - 2500);
			pull.setEndTime(NOW - 1500);
			PullMessageHistoryRecordResp group = pull(client, pull);
			assertEquals(1, group.getMessageList().size());
			assertEquals("g10501 2", group.getMessageList().get(0).getContent());
			assertNull("nor a group they are not in", pull(other, pull).getMessageList());
		} finally {
			TestServer.deleteToken(tokens[0]);
			TestServer.deleteToken(tokens[1]);
			TestServer.redis().getKeys().deleteByPattern("roomJidList:*");
		}
	}

	@Test
	public void batchGroupHistoryAnswersEachGroupWithNewerMessages() throws Exception {
		archive("g10503", false);
		archive("g10504", false);
		archive("g10598", false);
		TestServer.member("10503", "g10503");
		TestServer.member("10503", "g10504");
		String token = TestServer.token("10503");
		try (TestClient client = TestClient.login("10503/android", token)) {
			PullBatchGroupMessage pull = new PullBatchGroupMessage();
			pull.setMessageHead(TestClient.head("10503/android", null, 2));
			// g10504's empty time means 0, whatever the group before it had; 10503 is not in g10598
			pull.setJidList(Arrays.asList("g10503," + (NOW - 2500), "g10504,,2", "g10599," + (NOW - 2500), "g10598,0"));
			client.send(14, pull, MessageProBuf.PullBatchGroupMessageReqProBuf.getDescriptor());
			// A command-100 frame comes first, then one command-15 answer per group that has
			// something, in request order.
			assertNotNull(client.await(100));

			PullBatchGroupRespMessage byTime = client.await(15).decode(MessageProBuf.PullGroupMessageRespProBuf.getDescriptor(),
					PullBatchGroupRespMessage.class);
			assertEquals("g10503", byTime.getJid());
			assertEquals(2, byTime.getCount());
			OffChatMessage last = byTime.getMessageList().get(1);
			assertEquals("g10503 3", last.getContent());
			// Only the last message in a group's answer has offend set.
			assertTrue(last.isOffend());
			assertFalse(byTime.getMessageList().get(0).isOffend());

			PullBatchGroupRespMessage bySeqNo = client.await(15).decode(MessageProBuf.PullGroupMessageRespProBuf.getDescriptor(),
					PullBatchGroupRespMessage.class);
			assertEquals("g10504", bySeqNo.getJid());
			assertEquals(1, bySeqNo.getCount());
			assertEquals("g10504 3", bySeqNo.getMessageList().get(0).getContent());
			// Neither g10599 nor g10598 produces a third answer within 500 ms.
			assertNull("a group with nothing newer, or not the user's, gets no answer", client.await(15, 500));
		} finally {
			TestServer.deleteToken(token);
			TestServer.redis().getKeys().deleteByPattern("roomJidList:*");
		}
	}

	@Test
	public void joinBindsAndSendsRecentHistoryExitUnbinds() throws Exception {
		archive("g10505", false);
		TestServer.member("10505", "g10505");
		String[] tokens = { TestServer.token("10505"), TestServer.token("10506") };
		try (TestClient member = TestClient.login("10505/android", tokens[0]); TestClient sender = TestClient.login("10506/android", tokens[1])) {
			JoinGroupMessage join = new JoinGroupMessage();
			join.setMessageHead(TestClient.head("10506/android", "g10505", 2));
			join.setJid("g10505");
			join.setSeconds(60000);
			sender.send(20, join, MessageProBuf.JoinGroupMessageProBuf.getDescriptor());
			// 10506 was never made a member of g10505, so its join is refused with status 0.
			assertEquals("not a member", 0, sender.await(22).decode(MessageProBuf.GroupMessageRespProBuf.getDescriptor(), GroupMessageResp.class).getStatus());
			assertNull("so no history", sender.await(10, 500));

			join.setMessageHead(TestClient.head("10505/android", "g10505", 2));
			member.send(20, join, MessageProBuf.JoinGroupMessageProBuf.getDescriptor());
			GroupMessageResp joined = member.await(22).decode(MessageProBuf.GroupMessageRespProBuf.getDescriptor(), GroupMessageResp.class);
			assertEquals(1, joined.getStatus());
			assertFalse(joined.isExit());
			// After a successful join, the archived messages arrive as command-10 chats, oldest
			// first.
			for (int i = 1; i <= 3; i++) {
				assertEquals("g10505 " + i, member.await(10).decode(MessageProBuf.ChatMessage.getDescriptor(), ChatMessage.class).getContent());
			}
			sender.sendChat(TestClient.chat("10506/android", "g10505", 2, "live"));
			// The non-member's post still reaches the joined member, while its refused join leaves
			// it getting nothing back.
			assertEquals("live", member.await(10).decode(MessageProBuf.ChatMessage.getDescriptor(), ChatMessage.class).getContent());
			assertNull("nor live messages", sender.await(10, 500));

			ExitGroupMessage exit = new ExitGroupMessage();
			exit.setMessageHead(TestClient.head("10505/android", "g10505", 2));
			exit.setJid("g10505");
			member.send(21, exit, MessageProBuf.ExitGroupMessageProBuf.getDescriptor());
			GroupMessageResp left = member.await(22).decode(MessageProBuf.GroupMessageRespProBuf.getDescriptor(), GroupMessageResp.class);
			assertEquals(1, left.getStatus());
			assertTrue(left.isExit());
			sender.sendChat(TestClient.chat("10506/android", "g10505", 2, "after exit"));
			// After the exit, a later post to the group no longer reaches the member within 1 s.
			assertNull(member.await(10, 1000));
		} finally {
			TestServer.deleteToken(tokens[0]);
			TestServer.deleteToken(tokens[1]);
			TestServer.redis().getKeys().deleteByPattern("seqNo:*");
			TestServer.redis().getKeys().deleteByPattern("roomJidList:*");
		}
	}

	@Test
	public void serverControlReloadsAppConfigAndKeywords() throws Exception {
		MongoCollection<Document> keyWord = TestServer.mongo("imserver").getCollection("keyWord");
		// The assertions below expect an XMPPTimeout of 100 to become a 105000 heartbeat timeout.
		// They also expect isSaveMsg 1 to turn chat saving on while group saving stays off.
		TestServer.redis().getBucket("app:config").set("{\"XMPPTimeout\":100,\"isSaveMsg\":1,\"isKeyWord\":1}");
		String[] tokens = { TestServer.token("10507"), TestServer.token("10508") };
		try (TestClient admin = TestClient.login("10507/android", tokens[0]); TestClient friend = TestClient.login("10508/android", tokens[1])) {
			// The keyword is inserted before the control message so the reload picks it up.
			keyWord.insertOne(new Document("word", "forbidden10507"));
			ServerReqMessage control = new ServerReqMessage();
			control.setMessageHead(TestClient.head("10507/android", null, 10));
			control.setType((short) 1);
			admin.send(200, control, MessageProBuf.ServerReqMessageProBuf.getDescriptor());
			// The control command sends no answer to wait for, so a fixed pause lets the reload
			// finish.
			Thread.sleep(1000);
			assertEquals(105000, IMBeanUtils.getImconfig().getHeartbeatTimeout());
			// The new timeout must reach the tio group context as well as the IM config.
			assertEquals(105000, IMBeanUtils.getServerGroupContext().heartbeatTimeout);
			assertTrue(IMBeanUtils.getImconfig().isSaveChatMsg());
			assertFalse(IMBeanUtils.getImconfig().isSaveMucMsg());

			admin.sendChat(TestClient.chat("10507/android", "10508", 1, "say forbidden10507"));
			// A chat containing the keyword comes back as a command -1 error whose arg is the
			// matched word, and the receiver gets nothing.
			Frame error = admin.await(-1);
			assertNotNull(error);
			assertEquals("forbidden10507", error.decode(MessageProBuf.CommonErrorProBuf.getDescriptor(), ErrorMessage.class).getArg());
			assertNull(friend.await(10, 500));
		} finally {
			TestServer.deleteToken(tokens[0]);
			TestServer.deleteToken(tokens[1]);
			TestServer.redis().getBucket("app:config").delete();
			// Emptying the collection, reloading keywords and resetting both flags undoes the
			// shared server state this test changed.
			keyWord.deleteMany(new Document());
			IMBeanUtils.getServiceRepository().getAllKeyWord();
			IMBeanUtils.getImconfig().setSaveChatMsg(false);
			IMBeanUtils.getImconfig().setFilterKeyWord(false);
		}
	}
}
