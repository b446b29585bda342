/*
 * Starts a RocketMQ name server on port 9876 and a single broker on port 10911 inside the calling
 * JVM, then creates the two topics. start must run before shutdown has anything to stop. When no
 * store folder is given, each start uses a new temporary folder, so no messages carry over between
 * runs.
 */
package com.ixtezo.stubs;

import java.io.File;
import java.nio.file.Files;

import org.apache.rocketmq.broker.BrokerController;
import org.apache.rocketmq.common.BrokerConfig;
import org.apache.rocketmq.common.MQVersion;
import org.apache.rocketmq.common.TopicConfig;
import org.apache.rocketmq.common.namesrv.NamesrvConfig;
import org.apache.rocketmq.namesrv.NamesrvController;
import org.apache.rocketmq.remoting.netty.NettyClientConfig;
import org.apache.rocketmq.remoting.netty.NettyServerConfig;
import org.apache.rocketmq.remoting.protocol.RemotingCommand;
import org.apache.rocketmq.store.config.MessageStoreConfig;

/**
 * Stand-in for a RocketMQ installation, which no package here serves: RocketMQ's own NameServer
 * (127.0.0.1:9876) and one Broker (broker-a of DefaultCluster), run in this JVM, with the server's
 * topics created at start. The store lies in the folder given, or in a new temporary one.
 */
public class RocketMqLauncher {

	public static final String NAMESRV_ADDR = "127.0.0.1:9876";

	public static final String[] TOPICS = { "userStatusMessage", "pushMessage" };

	private NamesrvController namesrv;

	private BrokerController broker;

	public static void main(String[] args) throws Exception {
		if (null == System.getProperty("logback.configurationFile")) {
			System.setProperty("logback.configurationFile", "stubs-logback.xml");
		}
		RocketMqLauncher launcher = new RocketMqLauncher();
		launcher.start(args.length > 0 ? new File(args[0]) : null);
		Runtime.getRuntime().addShutdownHook(new Thread(launcher::shutdown));
		System.out.println("RocketMQ name server " + NAMESRV_ADDR + " and broker-a started");
		Thread.currentThread().join();
	}

	public void start(File storeDir) throws Exception {
		// Without the remoting version the broker's first registration is dropped.
		System.setProperty(RemotingCommand.REMOTING_VERSION_KEY, Integer.toString(MQVersion.CURRENT_VERSION));
		File home = null != storeDir ? storeDir : Files.createTempDirectory("rocketmq").toFile();

		NamesrvConfig namesrvConfig = new NamesrvConfig();
		namesrvConfig.setRocketmqHome(home.getPath());
		namesrvConfig.setKvConfigPath(new File(home, "namesrv/kvConfig.json").getPath());
		namesrvConfig.setConfigStorePath(new File(home, "namesrv/namesrv.properties").getPath());
		NettyServerConfig namesrvNetty = new NettyServerConfig();
		namesrvNetty.setListenPort(9876);
		namesrv = new NamesrvController(namesrvConfig, namesrvNetty);
		namesrv.initialize();
		namesrv.start();

		BrokerConfig brokerConfig = new BrokerConfig();
		brokerConfig.setRocketmqHome(home.getPath());
		brokerConfig.setBrokerName("broker-a");
		brokerConfig.setBrokerClusterName("DefaultCluster");
		brokerConfig.setNamesrvAddr(NAMESRV_ADDR);
		brokerConfig.setBrokerIP1("127.0.0.1");
		brokerConfig.setBrokerIP2("127.0.0.1");
		brokerConfig.setAutoCreateTopicEnable(true);
		NettyServerConfig brokerNetty = new NettyServerConfig();
		brokerNetty.setListenPort(10911);
		MessageStoreConfig storeConfig = new MessageStoreConfig();
		storeConfig.setStorePathRootDir(new File(home, "store").getPath());
		storeConfig.setStorePathCommitLog(new File(home, "store/commitlog").getPath());
		storeConfig.setMappedFileSizeCommitLog(64 * 1024 * 1024);
		storeConfig.setMappedFileSizeConsumeQueue(30000 * 20);
		broker = new BrokerController(brokerConfig, brokerNetty, new NettyClientConfig(), storeConfig);
		broker.initialize();
		broker.start();
		for (String topic : TOPICS) {
			broker.getTopicConfigManager().updateTopicConfig(new TopicConfig(topic, 4, 4, 6));
		}
		broker.registerBrokerAll(true, false, true);
	}

	public void shutdown() {
		if (null != broker) {
			broker.shutdown();
		}
		if (null != namesrv) {
			namesrv.shutdown();
		}
	}

}
