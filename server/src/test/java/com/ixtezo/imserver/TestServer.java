package com.ixtezo.imserver;

import com.ixtezo.imserver.common.utils.PropertiesUtil;
import com.ixtezo.imserver.service.IMBeanUtils;
import com.ixtezo.stubs.RocketMqLauncher;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.rocketmq.client.consumer.DefaultMQPushConsumer;
import org.apache.rocketmq.client.consumer.listener.ConsumeConcurrentlyStatus;
import org.apache.rocketmq.common.consumer.ConsumeFromWhere;
import org.bson.Document;
import org.redisson.api.RedissonClient;

import com.mongodb.client.MongoDatabase;

/**
 * The server of the tests, started once a JVM the way IMServerStarter.main starts it: on the
 * real Redis, the MongoDB stand-in in this JVM on a free port, and RocketMQ's launcher. Every
 * message that reaches the two topics is kept in MQ_MESSAGES as "topic|body".
 */
public class TestServer {

	public static final List<String> MQ_MESSAGES = new CopyOnWriteArrayList<>();

	public static int mongoPort;

	private static boolean started;

	public static synchronized void start() throws Exception {
		if (started) {
			return;
		}
		MongoServer mongo = new MongoServer(new MemoryBackend());
		mongoPort = mongo.bind().getPort();
		new RocketMqLauncher().start(null);
		DefaultMQPushConsumer consumer = new DefaultMQPushConsumer("testConsumer");
		consumer.setNamesrvAddr(RocketMqLauncher.NAMESRV_ADDR);
		consumer.setConsumeFromWhere(ConsumeFromWhere.CONSUME_FROM_FIRST_OFFSET);
		for (String topic : RocketMqLauncher.TOPICS) {
			consumer.subscribe(topic, "*");
		}
		consumer.registerMessageListener((org.apache.rocketmq.client.consumer.listener.MessageListenerConcurrently) (messages, context) -> {
			messages.forEach(m -> MQ_MESSAGES.add(m.getTopic() + "|" + new String(m.getBody(), StandardCharsets.UTF_8)));
			return ConsumeConcurrentlyStatus.CONSUME_SUCCESS;
		});
		consumer.start();
		IMServerStarter.main(new String[] { writeProperties(5666, false).getPath() });
		waitForPort(5666);
		started = true;
	}

	/**
	 * The default properties with the stand-in's Mongo URI, the TCP port and the cluster flag.
	 */
	public static File writeProperties(int port, boolean cluster) throws Exception {
		Properties properties = PropertiesUtil.loadPropertyFile("classpath:imserver.properties");
		properties.setProperty("mongo.uri", "mongodb://127.0.0.1:" + mongoPort + "/imserver");
		properties.setProperty("bindPort", String.valueOf(port));
		properties.setProperty("isCluster", String.valueOf(cluster));
		File file = File.createTempFile("imserver", ".properties");
		file.deleteOnExit();
		try (OutputStream out = new FileOutputStream(file)) {
			properties.store(out, null);
		}
		return file;
	}

	public static void waitForPort(int port) throws InterruptedException {
		for (int i = 0; i < 300; i++) {
			try (Socket socket = new Socket()) {
				socket.connect(new InetSocketAddress("127.0.0.1", port), 200);
				return;
			} catch (Exception e) {
				Thread.sleep(100);
			}
		}
		throw new IllegalStateException("nothing listens on " + port);
	}

	/**
	 * Waits up to timeoutMs for a RocketMQ message of the topic whose body holds the text.
	 */
	public static boolean awaitMq(String topic, String text, long timeoutMs) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		while (System.currentTimeMillis() < end) {
			if (MQ_MESSAGES.stream().anyMatch(m -> m.startsWith(topic + "|") && m.contains(text))) {
				return true;
			}
			Thread.sleep(100);
		}
		return false;
	}

	public static RedissonClient redis() {
		return IMBeanUtils.getRedisService().getRedissonClient();
	}

	/**
	 * Makes a login token for the user in Redis; the caller deletes it.
	 */
	public static String token(String userId) {
		String token = "t" + userId + "x" + System.nanoTime();
		redis().getBucket("loginToken:userId:" + token).set(userId);
		return token;
	}

	public static void deleteToken(String token) {
		redis().getBucket("loginToken:userId:" + token).delete();
	}

	public static MongoDatabase mongo(String database) {
		return IMBeanUtils.getMongoClient().getDatabase(database);
	}

	/**
	 * Makes the user a member of the group in MongoDB; the caller deletes roomJidList:userId.
	 */
	public static void member(String userId, String jid) {
		mongo("ixtezo_roomJids_userId").getCollection("0").insertOne(new Document("userId", Integer.valueOf(userId)).append("jid", jid));
	}
}
