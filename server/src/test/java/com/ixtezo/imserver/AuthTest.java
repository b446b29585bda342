/*
 * Checks authentication against the shared test server over real TCP connections: accepted and
 * refused tokens, the Server and mp resources, what going online sets off, a second login of the
 * same resource, and what a disconnect tells the user's other connections. Each test takes a token
 * for its own user id and deletes it in a finally block. The tests use distinct user ids, so on
 * the one shared server their connections, status messages and offline messages stay apart.
 */
package com.ixtezo.imserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ixtezo.imserver.TestClient.Frame;
import com.ixtezo.imserver.common.message.AuthRespMessage;
import com.ixtezo.imserver.common.message.ChatMessage;
import com.ixtezo.imserver.common.message.ErrorMessage;
import com.ixtezo.imserver.common.proto.MessageProBuf;
import com.ixtezo.imserver.service.IMBeanUtils;

import java.util.Arrays;
import java.util.HashSet;

import org.bson.Document;
import org.junit.BeforeClass;
import org.junit.Test;
import org.tio.core.Tio;

/**
 * Auth, going online, login conflict and disconnect, over real TCP connections.
 */
public class AuthTest {

	@BeforeClass
	public static void startServer() throws Exception {
		TestServer.start();
	}

	/**
	 * Fails with a clear message when no frame arrived, then decodes the body as an auth response.
	 */
	private static AuthRespMessage authResp(Frame frame) {
		assertNotNull("no auth response", frame);
		return frame.decode(MessageProBuf.AuthRespMessageProBuf.getDescriptor(), AuthRespMessage.class);
	}

	@Test
	public void userAuthRepliesToEveryConnectionOfTheUser() throws Exception {
		// The first reply lists only android; once web authenticates, both connections get a reply
		// listing both resources, compared as a set so their order doesn't matter.
		String token = TestServer.token("10101");
		try (TestClient phone = new TestClient(); TestClient web = new TestClient()) {
			phone.auth("10101/android", token);
			AuthRespMessage first = authResp(phone.await(6));
			assertEquals(1, first.getStatus());
			assertEquals(token, first.getToken());
			assertEquals("android", first.getResources());

			web.auth("10101/web", token);
			AuthRespMessage second = authResp(web.await(6));
			assertEquals(new HashSet<>(Arrays.asList("android", "web")), new HashSet<>(Arrays.asList(second.getResources().split(","))));
			assertEquals(second.getResources(), authResp(phone.await(6)).getResources());
		} finally {
			TestServer.deleteToken(token);
		}
	}

	@Test
	public void wrongOrMissingTokenIsRefused() throws Exception {
		String token = TestServer.token("10102");
		try (TestClient wrong = new TestClient(); TestClient missing = new TestClient(); TestClient other = new TestClient()) {
			// A token the server doesn't know, a null token and another user's valid token are
			// each refused with status 0.
			wrong.auth("10102/android", "no-such-token");
			AuthRespMessage refused = authResp(wrong.await(6));
			assertEquals(0, refused.getStatus());
			assertEquals("im 认证失败 ! ", refused.getArg());

			missing.auth("10102/android", null);
			assertEquals(0, authResp(missing.await(6)).getStatus());

			// a token of another user
			other.auth("10103/android", token);
			assertEquals(0, authResp(other.await(6)).getStatus());
		} finally {
			TestServer.deleteToken(token);
		}
	}

	@Test
	public void serverResourceIsCheckedAgainstTheServerTokenAndMpAgainstItsUserToken() throws Exception {
		String token = TestServer.token("20003");
		try (TestClient server = new TestClient(); TestClient intruder = new TestClient(); TestClient mp = new TestClient()) {
			// A resource of Server is checked against the configured server token, not a user
			// token.
			server.auth("20001/Server", IMBeanUtils.getImconfig().getServerToken());
			assertEquals(1, authResp(server.await(6)).getStatus());
			intruder.auth("20002/Server", "wrong");
			assertEquals(0, authResp(intruder.await(6)).getStatus());
			mp.auth("20003/mp", null);
			assertEquals(0, authResp(mp.await(6)).getStatus());
			// The same mp connection may authenticate again after being refused, and is then
			// accepted with its user's token.
			mp.auth("20003/mp", token);
			assertEquals(1, authResp(mp.await(6)).getStatus());
		} finally {
			TestServer.deleteToken(token);
		}
	}

	@Test
	public void goingOnlinePublishesStatusBindsGroupsAndPushesOfflineMessages() throws Exception {
		String token = TestServer.token("10104");
		// The room list in Redis is cleared first so the check below sees only the room this test
		// adds.
		TestServer.redis().getList("roomJidList:10104").delete();
		TestServer.member("10104", "room10104");
		ChatMessage first = TestClient.chat("10105/android", "10104", 1, "first");
		ChatMessage second = TestClient.chat("10105/android", "10104", 1, "second");
		// Gives the two stored messages distinct send times, first before second, matching the
		// order in which they must arrive.
		second.setTimeSend(first.getTimeSend() + 1);
		IMBeanUtils.getMessageRepository().storeChatOffMessage(first);
		IMBeanUtils.getMessageRepository().storeChatOffMessage(second);
		Thread.sleep(500);
		// Loading with false must read both without removing them, so they are still there for the
		// login to push.
		assertEquals("read without deleting", 2, IMBeanUtils.getMessageRepository().loadChatOffToJID("10104", false).size());
		try (TestClient client = new TestClient()) {
			client.auth("10104/android", token);
			assertEquals(1, authResp(client.await(6)).getStatus());
			assertEquals("first", client.await(10).decode(MessageProBuf.ChatMessage.getDescriptor(), ChatMessage.class).getContent());
			assertEquals("second", client.await(10).decode(MessageProBuf.ChatMessage.getDescriptor(), ChatMessage.class).getContent());

			// After the offline chats, a status message 10104:1:android must be published, the
			// connection bound to room10104, the Redis room list filled, and nothing left for
			// 10104 in collection 0 of message_offline.
			assertTrue(TestServer.awaitMq("userStatusMessage", "10104:1:android", 10000));
			assertEquals(1, Tio.getByGroup(IMBeanUtils.getServerGroupContext(), "room10104").size());
			assertEquals(Arrays.asList("room10104"), TestServer.redis().getList("roomJidList:10104").readAll());
			assertEquals(0, TestServer.mongo("message_offline").getCollection("0").countDocuments(new Document("receiver", "10104")));

			// A second membership plus updateUserRoomJidList must bring the cached list to both
			// rooms.
			TestServer.member("10104", "room10104b");
			IMBeanUtils.getRedisService().updateUserRoomJidList(10104);
			assertEquals(new HashSet<>(Arrays.asList("room10104", "room10104b")), new HashSet<>(IMBeanUtils.getRedisService().queryUserRoomJidList(10104)));
		} finally {
			TestServer.deleteToken(token);
			TestServer.redis().getList("roomJidList:10104").delete();
		}
	}

	@Test
	public void secondLoginOfTheSameResourceRemovesTheOlderConnection() throws Exception {
		String token = TestServer.token("10106");
		try (TestClient older = new TestClient(); TestClient newer = new TestClient()) {
			older.auth("10106/android", token);
			assertEquals(1, authResp(older.await(6)).getStatus());
			newer.auth("10106/android", token);
			// The older connection must get a -3 frame carrying error code -2, the newer one is
			// accepted, and the server then closes the older one; the loop waits up to about 3 s
			// for that.
			Frame conflict = older.await(-3);
			assertNotNull(conflict);
			assertEquals(-2, conflict.decode(MessageProBuf.CommonErrorProBuf.getDescriptor(), ErrorMessage.class).getCode());
			assertEquals(1, authResp(newer.await(6)).getStatus());
			for (int i = 0; i < 30 && !older.isClosedByServer(); i++) {
				Thread.sleep(100);
			}
			assertTrue(older.isClosedByServer());
		} finally {
			TestServer.deleteToken(token);
		}
	}

	@Test
	public void disconnectTellsTheOtherResourcesOrPublishesOffline() throws Exception {
		String token = TestServer.token("10107");
		try (TestClient phone = new TestClient()) {
			phone.auth("10107/android", token);
			authResp(phone.await(6));
			TestClient web = new TestClient();
			web.auth("10107/web", token);
			authResp(web.await(6));
			authResp(phone.await(6));
			// Closing web while phone stays tells phone with status 2 and only android left, and
			// no offline status may be published within 1 s.
			web.close();
			AuthRespMessage remaining = authResp(phone.await(6));
			assertEquals(2, remaining.getStatus());
			assertEquals("android", remaining.getResources());
			assertFalse(TestServer.awaitMq("userStatusMessage", "10107:0:", 1000));
		} finally {
			TestServer.deleteToken(token);
		}
		// Only once phone, the last connection, is closed by the try block must 10107:0:android be
		// published.
		assertTrue(TestServer.awaitMq("userStatusMessage", "10107:0:android", 10000));
	}
}
