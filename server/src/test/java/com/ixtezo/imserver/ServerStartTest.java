/*
 * Starts the shared server once per JVM and checks three things against it. A ping sent on a new,
 * unauthenticated connection is followed by a normal login on that same socket. Logging in makes
 * the online count show up in Redis, under a key built from the host name and port, and clearing
 * the count removes that key. A properties path that cannot be read makes IMServerStarter.main
 * return without replacing the bean manager that IMBeanUtils holds.
 */
package com.ixtezo.imserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ixtezo.imserver.common.message.PingMessage;
import com.ixtezo.imserver.common.proto.MessageProBuf;
import com.ixtezo.imserver.service.IMBeanManager;
import com.ixtezo.imserver.service.IMBeanUtils;

import java.net.InetAddress;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Start, ping and the online count, on the server started as IMServerStarter.main
 * starts it.
 */
public class ServerStartTest {

	@BeforeClass
	public static void startServer() throws Exception {
		// TestServer.start returns at once once the server is up, so every test class can call it.
		TestServer.start();
	}

	@Test
	public void pingIsTakenSilentlyAndTheConnectionStaysOpen() throws Exception {
		String token = TestServer.token("10302");
		try (TestClient client = new TestClient()) {
			PingMessage ping = new PingMessage();
			ping.setMessageHead(TestClient.head("10301/android", null, 10));
			client.send(99, ping, MessageProBuf.PingMessageProBuf.getDescriptor());
			// Waits the full second and drops every frame whose command is not -1, so no queued
			// frame can reach the later await.
			assertNull(client.await(-1, 1000));
			client.auth("10302/android", token);
			// Command 6 is the auth answer. Getting one after the ping shows the socket is still
			// open.
			assertNotNull("the connection still answers", client.await(6));
		} finally {
			TestServer.deleteToken(token);
		}
	}

	@Test
	public void onlineUserCountIsWrittenToRedis() throws Exception {
		// Port 5666 is the TCP port TestServer starts the server on.
		String key = "onlineUserCount:" + InetAddress.getLocalHost().getHostName() + ":5666";
		String token = TestServer.token("10303");
		try (TestClient client = new TestClient()) {
			client.auth("10303/android", token);
			assertNotNull(client.await(6));
			CoreService.refreshOnlineUserCount();
			// The check is ">= 1" because connections left by other tests in this JVM may still be
			// counted.
			assertTrue(TestServer.redis().getAtomicLong(key).get() >= 1);
			IMBeanUtils.getRedisService().clearOnlineUserCount();
			// A count of 0 from countExists means the key was deleted, not set to zero.
			assertEquals(0, TestServer.redis().getKeys().countExists(key));
		} finally {
			TestServer.deleteToken(token);
		}
	}

	@Test
	public void unreadablePropertiesPathStopsTheStartBeforeAnyService() throws Exception {
		IMBeanManager running = IMBeanUtils.getBeanManager();
		IMServerStarter.main(new String[] { "/no/such/imserver.properties" });
		// The same instance afterwards shows main built no new bean manager.
		assertSame("no new services were built, so nothing more listens", running, IMBeanUtils.getBeanManager());
	}
}
