/*
 * Wraps a single-server Redisson client that the IM server uses as shared state between nodes:
 * login tokens, the app config, cached room-jid lists per user, short-lived copies of chat and
 * group messages, per-conversation sequence counters and a per-node online user count. initialize
 * must run first, since every other method reads redissonClient. Keys are built by formatting the
 * constants below with ids.
 */
package com.ixtezo.imserver.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.ixtezo.imserver.common.AbstractService;
import com.ixtezo.imserver.common.ImConfig;
import com.ixtezo.imserver.common.message.ChatMessage;
import com.ixtezo.imserver.common.utils.StringUtils;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.redisson.Redisson;
import org.redisson.api.RAtomicLong;
import org.redisson.api.RBucket;
import org.redisson.api.RList;
import org.redisson.api.RedissonClient;
import org.redisson.codec.JsonJacksonCodec;
import org.redisson.config.Config;
import org.redisson.config.SingleServerConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RedisService  extends AbstractService{

    private static Logger logger = LoggerFactory.getLogger(RedisService.class);

    /**
     * Set only by initialize; null until it succeeds.
     */
    private RedissonClient redissonClient;

    public static final String GET_USERID_BYTOKEN="loginToken:userId:%s";

    public static final String GET_ACCESS_TOKEN_BY_USER_ID = "loginToken:token:%s";

    public static final String GET_SESSION_BY_ACCESS_TOKEN = "login:%s:session";

    public static final String GET_USER_BY_USERID = "user:%s:data";

    /**
     * Holds an RList of room jids per user, filled lazily by queryUserRoomJidList and expiring
     * after 7 days.
     */
    public static final String ROOMJID_LIST = "roomJidList:%s";
    
    public static final String GET_CONFIG = "app:config";

    //消息
    public static final String MESSAGE_CHAT = "chatMessage:%s";

    public static final String MESSAGE_GROUP = "groupMessage:%s";

    //消息序号, 单聊按会话双方 id 从小到大
    public static final String CHAT_SEQNO = "seqNo:chat:%s_%s";

    public static final String GROUP_SEQNO = "seqNo:group:%s";

    //节点在线用户数, host:port
    public static final String ONLINE_USER_COUNT = "onlineUserCount:%s";
    
    public RedissonClient getRedissonClient() {
        return redissonClient;
    }
    
    /**
     * The client is created before initConfig because initConfig reads the config through it. Any
     * exception from either step returns false, even if the client was already assigned.
     */
    public boolean initialize() {
        ImConfig.RedisConfig redis = IMBeanUtils.getImconfig().getRedisConfig();
        logger.info("redissonSingle start ");
        try {
            Config config = new Config();
            // Every value goes through Jackson JSON, so ChatMessage objects and strings are stored
            // as JSON.
            config.setCodec(new JsonJacksonCodec());
            SingleServerConfig serverConfig = config.useSingleServer()
                    .setAddress(redis.getAddress())
                    .setDatabase(redis.getDatabase());
            serverConfig.setKeepAlive(true);
            serverConfig.setPingConnectionInterval(redis.getPingConnectionInterval());
            serverConfig.setTimeout(redis.getTimeout());
            serverConfig.setConnectTimeout(redis.getConnectTimeout());
            serverConfig.setConnectionMinimumIdleSize(redis.getConnectionMinimumIdleSize());
            serverConfig.setConnectionPoolSize(redis.getConnectionPoolSize());
            // The password is sent only when configured; empty means an unauthenticated
            // connection.
            if (!StringUtils.isEmpty(redis.getPassword())) {
            	serverConfig.setPassword(redis.getPassword());
            }
            redissonClient= Redisson.create(config);
            logger.info("redissonSingle create end ");
            initConfig();
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
        
        return true;
    }

    /**
     * Copies the Redis-held app config into ImConfig and the group context; a missing config key
     * leaves ImConfig untouched.
     */
    public void initConfig() {
    	JSONObject config = getConfig();
    	if (config == null) {
    		return;
    	}
    	// fastjson's getIntValue yields 0 for absent keys, so each flag defaults to off.
    	int xmppTimeout = config.getIntValue("XMPPTimeout");
    	int saveMsgFlag = config.getIntValue("isSaveMsg");
    	int saveMucMsgFlag = config.getIntValue("isSaveMucMsg");
    	int isMsgSendTime = config.getIntValue("isMsgSendTime");
    	int keywordFlag = config.getIntValue("isKeyWord");
    	logger.info("initConfig ===> "+config.toJSONString());
    	if (xmppTimeout == 0) {
    		xmppTimeout = 180;
    	}
    	// Adds a 5-second margin and converts to milliseconds, e.g. the 180 default gives 185000
    	// ms.
    	IMBeanUtils.getImconfig().setHeartbeatTimeout((xmppTimeout + 5 ) * 1000);
    	// Only the exact value 1 enables a flag; 2 or -1 count as off.
    	IMBeanUtils.getImconfig().setSaveChatMsg(1 == saveMsgFlag ? true : false);
    	IMBeanUtils.getImconfig().setSaveMucMsg(1 == saveMucMsgFlag ? true : false);
        IMBeanUtils.getImconfig().setFilterKeyWord(1 == keywordFlag ? true : false);
    	IMBeanUtils.getBeanManager().getGroupContext().setHeartbeatTimeout(IMBeanUtils.getImconfig().getHeartbeatTimeout());
    }


    public JSONObject getConfig() {
        RBucket<String> bucket =  redissonClient.getBucket(GET_CONFIG);
        String json = bucket.get();
        return JSON.parseObject(json);
    }

    public String getAccess_token(long userId) {
        String key = String.format(GET_ACCESS_TOKEN_BY_USER_ID,userId);
        RBucket<String> bucket =  redissonClient.getBucket(key);
        return bucket.get();
    }

    public String getUserIdByToken(String access_token) {
        String key = String.format(GET_USERID_BYTOKEN,access_token);
        RBucket<String> bucket =  redissonClient.getBucket(key);
        return bucket.get();
    }

    /**
     * Cache-aside read: an empty Redis list falls back to the group repository and returns that
     * list directly.
     */
    public List<String> queryUserRoomJidList(Integer userId) {
        String key = String.format(ROOMJID_LIST , userId);
        RList<String> roomJIdList = redissonClient.getList(key);
        if (0 == roomJIdList.size()) {
            List<String> roomJids = IMBeanUtils.getGroupRepository().queryUserRoomsJidList(userId);
            // An empty result is never cached, so users in no rooms query the repository on every
            // call.
            if (0 < roomJids.size()) {
            	roomJIdList.addAll(roomJids);
                // 7L * 24 * 3600 = 604800 seconds; the long literal keeps the product in long
                // arithmetic.
                roomJIdList.expire(7L * 24 * 3600, TimeUnit.SECONDS);
            }
            return roomJids;
        }
        return roomJIdList.readAll();
    }

    public void updateUserRoomJidList(Integer userId) {
        String key = String.format(ROOMJID_LIST , userId);
        RList<String> roomJIdList = redissonClient.getList(key);
        
        // Replaces the cached list with a fresh query and restarts the 7-day expiry.
        roomJIdList.delete();
        roomJIdList.addAll(IMBeanUtils.getGroupRepository().queryUserRoomsJidList(userId));
        roomJIdList.expire(7L * 24 * 3600, TimeUnit.SECONDS);
    }

    /**
     * Removes the key whatever its type, so the next queryUserRoomJidList reloads from the
     * repository.
     */
    public void deleteUserRoomJidList(Integer userId) {
        String key = String.format(ROOMJID_LIST , userId);
        RBucket<List<String>> bucket = redissonClient.getBucket(key);
        if (bucket.isExists())
            bucket.delete();
    }

	public ChatMessage queryChatMessage(String messageId) {
		String key = String.format(MESSAGE_CHAT,messageId);
        RBucket<ChatMessage> bucket =  redissonClient.getBucket(key);
        return bucket.get();
	}

	public void saveChatMessage(ChatMessage chatMessage) {
		String key = String.format(MESSAGE_CHAT,chatMessage.getMessageHead().getMessageId());
		
        RBucket<ChatMessage> bucket =  redissonClient.getBucket(key);
        // The write is asynchronous and not awaited, and the copy expires after one hour.
        bucket.setAsync(chatMessage, 3600L, TimeUnit.SECONDS);
	}

	public ChatMessage queryGroupMessage(String messageId) {
		String key = String.format(MESSAGE_GROUP,messageId);
        RBucket<ChatMessage> bucket =  redissonClient.getBucket(key);
        return bucket.get();
	}

	public void saveGroupMessage(ChatMessage chatMessage) {
		String key = String.format(MESSAGE_GROUP,chatMessage.getMessageHead().getMessageId());
        RBucket<ChatMessage> bucket =  redissonClient.getBucket(key);
        // Same one-hour, unawaited write as saveChatMessage but under the group key.
        bucket.setAsync(chatMessage, 3600L, TimeUnit.SECONDS);
	}

	/**
	 * The next seqNo of a single-chat conversation: one counter whichever side sends. A missing
	 * counter starts from the highest seqNo stored for the conversation. Ids that are not numbers
	 * throw NumberFormatException.
	 */
	public long createMessageSeqNo(String sender, String receiver) {
		long senderId = Long.parseLong(sender);
		long receiverId = Long.parseLong(receiver);
		// Ordering the ids makes both directions share one key, e.g. sender 7 and receiver 3 both
		// use seqNo:chat:3_7.
		String key = String.format(CHAT_SEQNO, Math.min(senderId, receiverId), Math.max(senderId, receiverId));
		RAtomicLong seqNo = redissonClient.getAtomicLong(key);
		if (!seqNo.isExists()) {
			// compareAndSet from 0 lets only one concurrent caller seed the counter; if the stored
			// maximum is 41, the next call returns 42.
			seqNo.compareAndSet(0, IMBeanUtils.getMessageRepository().queryChatMaxSeqNo(senderId, receiver));
		}
		return seqNo.incrementAndGet();
	}

	/**
	 * The next seqNo of a group, starting from the highest one stored.
	 */
	public long createGroupMessageSeqNo(String jid) {
		RAtomicLong seqNo = redissonClient.getAtomicLong(String.format(GROUP_SEQNO, jid));
		if (!seqNo.isExists()) {
			// Seeded like the chat counter, so two nodes racing on a new group cannot both apply
			// the stored maximum.
			seqNo.compareAndSet(0, IMBeanUtils.getMessageRepository().queryGroupMaxSeqNo(jid));
		}
		return seqNo.incrementAndGet();
	}

	public void refreshOnlineUserCount(int count) {
		// Overwrites this node's count rather than adding to it, so each call must pass the full
		// current total.
		redissonClient.getAtomicLong(onlineUserCountKey()).set(count);
	}

	public void clearOnlineUserCount() {
		// Deletes this node's key so the node no longer reports a count.
		redissonClient.getAtomicLong(onlineUserCountKey()).delete();
	}

	private String onlineUserCountKey() {
		return String.format(ONLINE_USER_COUNT, getNodeName());
	}

	/**
	 * This node's name among the nodes sharing Redis: host:port.
	 */
	public String getNodeName() {
		String host;
		try {
			// Resolved on every call; if resolution fails, "localhost" is used, so hosts that all
			// fail with the same port share one key.
			host = InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			host = "localhost";
		}
		return host + ":" + IMBeanUtils.getImconfig().getBindPort();
	}
}
