/*
 * Runs a two-node cluster check. The test JVM is node 1 with a cluster service attached, and a
 * child JVM started through this class's main is node 2 on its own ports. Users on each node
 * authenticate, exchange a direct chat and a group chat across the nodes, and then the node 2 user
 * disconnects, so a chat to them must land in the offline Mongo collection instead. The finally
 * block removes the cluster wiring, the child process, tokens, stored messages and Redis keys so
 * later tests in the same JVM see a single node.
 */
package com.ixtezo.imserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ixtezo.imserver.cluster.ImClusterServiceIfc;
import com.ixtezo.imserver.common.ImConfig;
import com.ixtezo.imserver.common.message.ChatMessage;
import com.ixtezo.imserver.common.proto.MessageProBuf;
import com.ixtezo.imserver.common.ws.WsMsgHandler;
import com.ixtezo.imserver.common.ws.WsServerConfig;
import com.ixtezo.imserver.hander.WsServerAioHandler;
import com.ixtezo.imserver.service.IMBeanManager;
import com.ixtezo.imserver.service.IMBeanUtils;

import java.io.File;
import java.net.ServerSocket;
import java.util.concurrent.TimeUnit;

import org.bson.Document;
import org.junit.BeforeClass;
import org.junit.Test;

import com.mongodb.client.MongoCollection;

/**
 * Two nodes share online status and deliver to each other's users and group members. Node 1
 * is the test's server with the cluster service opened; node 2 runs in a second JVM.
 */
public class ClusterTest {

	/**
	 * Node 2: IMServerStarter.main's steps, with the WebSocket port moved (args: properties,
	 * WebSocket port).
	 */
	public static void main(String[] args) throws Exception {
		// Keeps the starter's order. The WebSocket handler is swapped in before IMBeanUtils is
		// initialized with this config, and startupAfter runs only once start has returned.
		// args[1] is a spare free port, so node 2's WebSocket listener does not collide with node
		// 1's.
		IMServerStarter starter = new IMServerStarter();
		ImServerConfig config = (ImServerConfig) starter.getTioServer().getServerTioConfig();
		config.setWsServerAioHandler(new WsServerAioHandler(new WsServerConfig(Integer.parseInt(args[1]), true), new WsMsgHandler()));
		ImConfig imConfig = IMServerStarter.initImConfig(args[0]);
		IMBeanUtils.initialize(imConfig, config);
		IMBeanUtils.initializeService();
		Runtime.getRuntime().addShutdownHook(new Thread(() -> IMBeanUtils.getBeanManager().shutdown()));
		starter.start("", imConfig.getBindPort());
		IMBeanUtils.getBeanManager().startupAfter();
	}

	@BeforeClass
	public static void startServer() throws Exception {
		TestServer.start();
	}

	/**
	 * Binding port 0 lets the operating system pick an unused port, and the socket closes on
	 * return so the caller can bind that number.
	 */
	private static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	@Test
	public void usersOnTwoNodesChatAndShareAGroupAndAnOfflineOneIsStored() throws Exception {
		IMBeanManager node1 = IMBeanUtils.getBeanManager();
		// The service is loaded by its class name and must be initialized before node 1 is given
		// it.
		ImClusterServiceIfc cluster = (ImClusterServiceIfc) Class.forName(ImClusterServiceIfc.CLASSNAME).newInstance();
		cluster.initialize();
		node1.setImClusterService(cluster);

		int port2 = freePort();
		File log = File.createTempFile("node2", ".log");
		// Runs this class's main with the same java binary and class path, and sends the child's
		// output and errors to a temp log.
		Process node2 = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), ClusterTest.class.getName(), TestServer.writeProperties(port2, true).getPath(),
				String.valueOf(freePort())).redirectErrorStream(true).redirectOutput(log).start();
		String token1 = TestServer.token("10801");
		String token2 = TestServer.token("10802");
		TestServer.member("10801", "g10801");
		TestServer.member("10802", "g10801");
		MongoCollection<Document> offline = TestServer.mongo("message_offline").getCollection("0");
		try {
			// Node 2 boots in its own JVM, so no client connects until it listens on port2.
			TestServer.waitForPort(port2);
			try (TestClient onNode1 = new TestClient()) {
				onNode1.auth("10801/android", token1);
				assertEquals(6, onNode1.await(6).cmd);
				TestClient onNode2 = new TestClient(port2);
				onNode2.auth("10802/android", token2);
				assertNotNull(onNode2.await(6, 10000));

				onNode1.sendChat(TestClient.chat("10801/android", "10802", 1, "across the cluster"));
				assertNotNull(onNode1.await(100));
				TestClient.Frame chat = onNode2.await(10, 10000);
				assertNotNull("delivered on node 2", chat);
				assertEquals("across the cluster", chat.decode(MessageProBuf.ChatMessage.getDescriptor(), ChatMessage.class).getContent());
				// The pause gives any offline write time to appear before the test checks that a
				// delivered chat left nothing stored for 10802.
				Thread.sleep(500);
				assertEquals(0, offline.countDocuments(new Document("receiver", "10802")));

				onNode1.join("10801/android", "g10801");
				assertNotNull(onNode1.await(22, 10000));
				onNode2.join("10802/android", "g10801");
				assertNotNull(onNode2.await(22, 10000));
				onNode2.sendChat(TestClient.chat("10802/android", "g10801", 2, "to the group from node 2"));
				TestClient.Frame groupChat = onNode1.await(10, 10000);
				assertNotNull("group chat delivered on node 1", groupChat);
				assertEquals("to the group from node 2", groupChat.decode(MessageProBuf.ChatMessage.getDescriptor(), ChatMessage.class).getContent());

				onNode2.close();
				// Polls for up to 50 × 100 ms, about 5 s, until the cluster stops reporting 10802
				// online, so the next chat is sent after the user is gone.
				for (int i = 0; i < 50 && cluster.userIsOnline("10802"); i++) {
					Thread.sleep(100);
				}
				onNode1.sendChat(TestClient.chat("10801/android", "10802", 1, "after you left"));
				assertNotNull(onNode1.await(100));
				Document stored = null;
				// Polls up to about 5 s, since the offline document is written after the send
				// returns.
				for (int i = 0; i < 50 && null == stored; i++) {
					Thread.sleep(100);
					stored = offline.find(new Document("receiver", "10802").append("content", "after you left")).first();
				}
				assertNotNull("stored offline", stored);
			}
		} finally {
			// Node 2 must exit within 20 s. Clearing both the cluster service and the group
			// context's cluster config puts the shared server back in single-node mode.
			node2.destroy();
			assertTrue(node2.waitFor(20, TimeUnit.SECONDS));
			node1.setImClusterService(null);
			IMBeanUtils.getServerGroupContext().setTioClusterConfig(null);
			cluster.shutdown();
			offline.deleteMany(new Document("receiver", "10802"));
			TestServer.deleteToken(token1);
			TestServer.deleteToken(token2);
			TestServer.redis().getKeys().deleteByPattern("seqNo:*");
			TestServer.redis().getKeys().deleteByPattern("clusterUserOnline:*");
			TestServer.redis().getKeys().deleteByPattern("roomJidList:*");
		}
	}
}
