/*
 * Holds the server's settings as plain fields plus three nested groups for Redis, Mongo and the
 * message queue. The constructor only keeps the Properties, so every getter returns 0, false or
 * null until initImConfig runs and fills the fields in place. The nested groups have no setters;
 * initImConfig writes their private fields directly, which Java allows from the enclosing class.
 * toString turns the whole object into JSON.
 */
package com.ixtezo.imserver.common;

import com.alibaba.fastjson.JSON;

import java.util.Properties;

/**
 * The server's settings, read from a properties file by initImConfig. The save and keyword flags
 * and the heartbeat timeout are later set from Redis app:config.
 */
public class ImConfig {

	/**
	 * Source of every value initImConfig reads; it has no getter and is marked transient, so it
	 * stays out of the JSON from toString.
	 */
	private transient Properties properties;

	/**
	 * Not read by initImConfig; it stays null until setPropertyFile is called.
	 */
	private String propertyFile;
	private int bindPort;
	private String serverToken;
	private String messageHandlerNameSpace;
	private int groupOfflineMsgNum;
	private long heartbeatTimeout;
	private boolean cluster;
	private boolean pushUserStatus;
	private boolean saveChatMsg;
	private boolean saveMucMsg;
	private boolean filterKeyWord;
	private boolean xx;

	private RedisConfig redisConfig = new RedisConfig();
	private MongoConfig mongoConfig = new MongoConfig();
	private MQConfig mqConfig = new MQConfig();

	public ImConfig(Properties properties) {
		this.properties = properties;
	}

	public void initImConfig() {
		// A missing key takes the default, 5666 here. A value that is present but not numeric
		// makes parseInt throw NumberFormatException, which leaves the fields before it filled and
		// the rest untouched.
		bindPort = Integer.parseInt(properties.getProperty("bindPort", "5666"));
		serverToken = properties.getProperty("serverToken");
		messageHandlerNameSpace = properties.getProperty("messageHandlerNameSpace");
		groupOfflineMsgNum = Integer.parseInt(properties.getProperty("groupOfflineMsgNum", "0"));
		// parseBoolean gives true only for "true", ignoring case; a missing key or any other text
		// gives false. The key is isCluster, not cluster.
		cluster = Boolean.parseBoolean(properties.getProperty("isCluster"));
		pushUserStatus = Boolean.parseBoolean(properties.getProperty("pushUserStatus"));

		// address and password have no default and stay null when absent. The numeric settings
		// fall back, so a missing redis.timeout gives 3000 and a missing redis.connectionPoolSize
		// gives 16.
		redisConfig.address = properties.getProperty("redis.address");
		redisConfig.database = Integer.parseInt(properties.getProperty("redis.database", "0"));
		redisConfig.password = properties.getProperty("redis.password");
		redisConfig.timeout = Integer.parseInt(properties.getProperty("redis.timeout", "3000"));
		redisConfig.connectTimeout = Integer.parseInt(properties.getProperty("redis.connectTimeout", "10000"));
		redisConfig.pingConnectionInterval = Integer.parseInt(properties.getProperty("redis.pingConnectionInterval", "30000"));
		redisConfig.connectionMinimumIdleSize = Integer.parseInt(properties.getProperty("redis.connectionMinimumIdleSize", "4"));
		redisConfig.connectionPoolSize = Integer.parseInt(properties.getProperty("redis.connectionPoolSize", "16"));

		// roomDbName falls back to imRoom; uri and apiUri stay null when absent.
		mongoConfig.uri = properties.getProperty("mongo.uri");
		mongoConfig.apiUri = properties.getProperty("mongo.apiUri");
		mongoConfig.roomDbName = properties.getProperty("mongo.roomDbName", "imRoom");

		mqConfig.nameAddr = properties.getProperty("mq.nameAddr");
	}

	@Override
	public String toString() {
		// fastjson lists what the getters expose, nested groups included.
		return JSON.toJSONString(this);
	}

	public String getPropertyFile() {
		return propertyFile;
	}

	public void setPropertyFile(String propertyFile) {
		this.propertyFile = propertyFile;
	}

	public int getBindPort() {
		return bindPort;
	}

	public String getServerToken() {
		return serverToken;
	}

	public String getMessageHandlerNameSpace() {
		return messageHandlerNameSpace;
	}

	public int getGroupOfflineMsgNum() {
		return groupOfflineMsgNum;
	}

	/**
	 * No property sets it; it stays 0 until setHeartbeatTimeout is called.
	 */
	public long getHeartbeatTimeout() {
		return heartbeatTimeout;
	}

	public void setHeartbeatTimeout(long heartbeatTimeout) {
		this.heartbeatTimeout = heartbeatTimeout;
	}

	public boolean isCluster() {
		return cluster;
	}

	public boolean isPushUserStatus() {
		return pushUserStatus;
	}

	public boolean isSaveChatMsg() {
		return saveChatMsg;
	}

	public void setSaveChatMsg(boolean saveChatMsg) {
		this.saveChatMsg = saveChatMsg;
	}

	public boolean isSaveMucMsg() {
		return saveMucMsg;
	}

	public void setSaveMucMsg(boolean saveMucMsg) {
		this.saveMucMsg = saveMucMsg;
	}

	public boolean isFilterKeyWord() {
		return filterKeyWord;
	}

	public void setFilterKeyWord(boolean filterKeyWord) {
		this.filterKeyWord = filterKeyWord;
	}

	public boolean isXx() {
		return xx;
	}

	public RedisConfig getRedisConfig() {
		return redisConfig;
	}

	public MongoConfig getMongoConfig() {
		return mongoConfig;
	}

	public MQConfig getMqConfig() {
		return mqConfig;
	}

	/**
	 * Has only getters; its values come from the redis. keys in initImConfig.
	 */
	public static class RedisConfig {
		private String address;
		private int database;
		private String password;
		private int timeout;
		private int connectTimeout;
		private int pingConnectionInterval;
		private int connectionMinimumIdleSize;
		private int connectionPoolSize;

		public String getAddress() {
			return address;
		}

		public int getDatabase() {
			return database;
		}

		public String getPassword() {
			return password;
		}

		public int getTimeout() {
			return timeout;
		}

		public int getConnectTimeout() {
			return connectTimeout;
		}

		public int getPingConnectionInterval() {
			return pingConnectionInterval;
		}

		public int getConnectionMinimumIdleSize() {
			return connectionMinimumIdleSize;
		}

		public int getConnectionPoolSize() {
			return connectionPoolSize;
		}
	}

	public static class MongoConfig {
		private String uri;
		private String apiUri;
		private String roomDbName;

		public String getUri() {
			return uri;
		}

		public String getApiUri() {
			return apiUri;
		}

		public String getRoomDbName() {
			return roomDbName;
		}
	}

	public static class MQConfig {
		private String nameAddr;

		public String getNameAddr() {
			return nameAddr;
		}
	}

}
