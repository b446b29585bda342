/*
 * Reads and writes chat messages in MongoDB and answers batch group-history pulls on a client
 * connection. One-to-one messages live in the messages database, group messages in a collection
 * per room named "mucmsg_" plus the room jid, and offline one-to-one messages in the offline
 * database; the last two user-keyed stores are reached through getCollection with a user id.
 * initialize must run first, because it sets the three database fields that every other method
 * reads. Single-message lookups try Redis first and cache any Mongo hit there. History queries
 * sort newest first with a cap and then reverse, so callers receive messages oldest first.
 */
package com.ixtezo.imserver.repository;

import com.alibaba.fastjson.JSON;
import com.mongodb.BasicDBObject;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientURI;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.MongoDatabase;
import com.ixtezo.imserver.CoreService;
import com.ixtezo.imserver.common.IService;
import com.ixtezo.imserver.common.ImConfig;
import com.ixtezo.imserver.common.constant.KConstants;
import com.ixtezo.imserver.common.message.ChatMessage;
import com.ixtezo.imserver.common.message.OffChatMessage;
import com.ixtezo.imserver.common.message.PullBatchGroupMessage;
import com.ixtezo.imserver.common.message.PullBatchGroupRespMessage;
import com.ixtezo.imserver.common.packets.ImPacket;
import com.ixtezo.imserver.common.proto.MessageProBuf;
import com.ixtezo.imserver.common.utils.ProBufUtils;
import com.ixtezo.imserver.service.IMBeanUtils;
import com.ixtezo.imserver.common.utils.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.bson.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.tio.core.ChannelContext;

/**
 * Holds the Mongo database handles as instance state, so a single initialized instance serves
 * every query.
 */
public class MessageRepository extends BaseRepository implements IService {
	private static Logger logger = LoggerFactory.getLogger(MessageRepository.class);

	/**
	 * Used both as the database name and as the name of the collection inside it.
	 */
	private static final String MSGS_DB = "ixtezo_msgs";
	public static final String LASTCHAT_DB = "ixtezo_lastChats";
	/**
	 * The room jid is appended to this prefix to name each group's collection, so a room's
	 * messages are never mixed with another room's.
	 */
	private static final String MUCMsg_ = "mucmsg_";
	private static final String MESSAGE_OFFLINE = "message_offline";
	private MongoDatabase offMsgDB;
	private MongoDatabase chatMsgDB;

	private MongoDatabase mucdb;

	/**
	 * Caps how many messages a room returns in batch pulls; stays 100 unless the configuration
	 * gives a positive value.
	 */
	private int groupOfflineMsgNum = 100;
	private static final String SEQNO_KEY = "seqNo";

	@Override
	public boolean initialize() {

		// A configured value of zero or less keeps the default of 100.
		if (0 < IMBeanUtils.getImconfig().getGroupOfflineMsgNum()) {
			groupOfflineMsgNum = IMBeanUtils.getImconfig().getGroupOfflineMsgNum();
		}

		logger.info("config groupOfflineMsgNum ====> {}",groupOfflineMsgNum);

		ImConfig.MongoConfig mongoConfig = IMBeanUtils.getImconfig().getMongoConfig();
		MongoClient mongoClient = IMBeanUtils.getBeanManager().getMongoClient();
		try {
			// Constructing the URI parses it and throws on a malformed string, which makes
			// initialize log the exception and return false; the parsed object itself is not kept.
			new MongoClientURI(mongoConfig.getUri());

			chatMsgDB = mongoClient.getDatabase(MSGS_DB);

			mucdb = mongoClient.getDatabase(mongoConfig.getRoomDbName());

			IMBeanUtils.getMessageStoreRepositry().initDatabase(chatMsgDB, mucdb);

			// 单聊消息表
			MongoCollection<Document> msgsCollection = chatMsgDB.getCollection(MSGS_DB);

			// 添加必要的索引
			msgsCollection.createIndex(new BasicDBObject("sender", 1));
			msgsCollection.createIndex(new BasicDBObject("receiver", 1));
			msgsCollection.createIndex(new BasicDBObject("sender", 1).append("receiver", 1));
			msgsCollection.createIndex(new BasicDBObject("sender", 1).append("receiver", 1).append("ts", 1));

			// 初始化消息存储库
			IMBeanUtils.getBeanManager().getMessageStoreRepositry().initDatabase(chatMsgDB, mucdb);

			// offMsgDB must be assigned before createOffMsgIndex runs, since that method
			// dereferences it.
			offMsgDB = mongoClient.getDatabase(MESSAGE_OFFLINE);
			createOffMsgIndex();

			return true;
		} catch (Exception ex) {
			// Any exception, index creation included, ends initialization with false; database
			// fields assigned before the failure stay assigned.
			ex.printStackTrace();
			return false;
		}
	}

	/**
	 * 为数据量超过 10000 的离线消息表创建索引
	 */
	public void createOffMsgIndex() {
		// Counts documents in every collection of the offline database, so the cost grows with the
		// number of collections. MongoDB does not fail when an index with the same key spec
		// already exists, so calling this again is allowed.
		offMsgDB.listCollectionNames().iterator().forEachRemaining((name) -> {
			if (10000 < offMsgDB.getCollection(name).count()) {
				offMsgDB.getCollection(name).createIndex(new Document("receiver", 1));
				offMsgDB.getCollection(name).createIndex(new Document("timeSend", 1));
			}
		});
	}

	/**
	 * Redis is checked first and Mongo is the fallback. A Mongo hit is parsed from the stored
	 * "message" JSON and written back to Redis. Returns null when neither store has the id.
	 */
	public ChatMessage loadGroupMessage(String roomJid, String messageId) {

		ChatMessage message = IMBeanUtils.getRedisService().queryGroupMessage(messageId);
		if (null != message) {
			return message;
		}

		Document query = new Document("messageId", messageId);

		MongoCollection<Document> collection = mucdb.getCollection(MUCMsg_ + roomJid);

		Document document = collection.find(query).first();
		if (null == document) {
			return null;
		}

		message = JSON.parseObject(document.getString("message"), ChatMessage.class);

		if (null != message) {
			IMBeanUtils.getRedisService().saveGroupMessage(message);
		}

		return message;
	}

	/**
	 * 查询群聊某时间之后的消息数量
	 * 
	 * @param jid
	 * @param lastTime
	 * @return
	 */
	public long loadGroupHistoryCount(String jid, long lastTime) {
		MongoCollection<Document> collection = mucdb.getCollection(MUCMsg_ + jid);
		Document query = new Document("room_jid", jid);
		// The bound is strict, so a message sent exactly at lastTime is not counted.
		query.append("timeSend", new Document("$gt", lastTime));
		return collection.count(query);
	}

	/**
	 * 批量拉取群历史消息，每个群最多 groupOfflineMsgNum 条
	 * 
	 * @param channelContext
	 * @param pullBatchGroupMessageReq
	 */
	public void pullBatchGroupHistoryMessage(ChannelContext channelContext,
			PullBatchGroupMessage pullBatchGroupMessageReq) {

		// With no jid list nothing is sent, not even an empty reply.
		if (null == pullBatchGroupMessageReq.getJidList()) {
			return;
		}

		PullBatchGroupRespMessage groupHistoryMessage = null;

		long lastTime = 0;
		long lastSeqNo = 0;
		long endTime = pullBatchGroupMessageReq.getEndTime();
		String from = pullBatchGroupMessageReq.getMessageHead().getFrom();
		if (KConstants.isDebug) {
			logger.info("pullBatchGroupHistoryMessage userId > {}  endTime {}", from, endTime);
		}

		try {
			// Only the groups of the authenticated user are answered.
			List<String> roomJids = IMBeanUtils.getGroupRepository().queryUserRoomsJidList(Integer.valueOf(channelContext.userid));

			// Each entry has the form "jid,lastTime,lastSeqNo". For example, "r1,0,42" gives
			// lastTime 0 and three parts, so the seqNo query runs from 42. "r1,500" and "r1" both
			// take the time query, from 500 and from 0.
			for (String str : pullBatchGroupMessageReq.getJidList()) {
				// A closed connection stops the whole batch; rooms later in the list get no reply.
				if (channelContext.isClosed) {// 连接已关闭则结束
					logger.error(" channelContext isClosed => {} " + from);
					return;
				}
				String[] split = str.split(",");
				String jid = split[0];
				// Rooms the user is not a member of are skipped without any reply. A non-numeric
				// channel userid makes Integer.valueOf throw before the loop, and nothing is sent.
				if (!roomJids.contains(jid)) {
					continue;
				}
				// Each group starts from its own time and seqNo; an empty or missing one counts as 0.
				lastTime = 0;
				lastSeqNo = 0;

				if (1 < split.length && !StringUtils.isEmpty(split[1])) {
					// A non-numeric time or seqNo throws out of the loop into the outer catch, so
					// this room and every room after it go unanswered.
					lastTime = Long.parseLong(split[1]);
				}
				if ((0 == lastTime) && (2 < split.length)) {
					// 根据最大的seqNo 来查询消息
					if (!StringUtils.isEmpty(split[2])) {
						lastSeqNo = Long.parseLong(split[2]);
					}
					groupHistoryMessage = queryGroupHistoryMessageBySeqNo(jid, lastSeqNo);
				} else {
					groupHistoryMessage = queryGroupHistoryMessage(jid, lastTime, endTime);
				}

				// Null means no message matched, so that room gets no packet.
				if (null == groupHistoryMessage) {
					continue;
				}

				// Every room's packet carries the request's message id.
				groupHistoryMessage.setMessageId(pullBatchGroupMessageReq.getMessageHead().getMessageId());

				ImPacket imPacket = ProBufUtils.encodeImPacket(groupHistoryMessage,
						MessageProBuf.PullGroupMessageRespProBuf.getDescriptor());
				imPacket.setCommand((short) 15);
				CoreService.send(channelContext, imPacket);
			}
		} catch (Exception e) {
			// Only the exception message is logged; packets already sent for earlier rooms stay
			// sent.
			logger.error(e.getMessage());
		}
	}

	/**
	 * 加载群历史聊天纪录
	 * 
	 * @param jid
	 * @param seconds
	 * @return
	 */
	public List<ChatMessage> loadGroupHistoryMessage(String jid, long seconds) {
		// Returns at most the 100 newest room messages inside a window ending now, reordered
		// oldest first. A document that fails to parse is logged and skipped, so fewer than 100
		// may come back.
		List<ChatMessage> result = new ArrayList<>();

		Document query = new Document("room_jid", jid);
		query.append("timeSend", new Document("$gt", System.currentTimeMillis() - seconds));
		Document sort = new Document("timeSend", -1);

		MongoCollection<Document> collection = mucdb.getCollection(MUCMsg_ + jid);
		MongoCursor<Document> iterator = collection.find(query).sort(sort).limit(100).iterator();

		String messageStr = null;
		try {
			while (iterator.hasNext()) {
				try {

					Document document = iterator.next();

					messageStr = document.getString("message");

					ChatMessage message = JSON.parseObject(messageStr, ChatMessage.class);
					if (null == message) {
						continue;
					}
					result.add(message);
				} catch (Exception e) {

					logger.error(" Exception {}", e.getMessage());
				}

			}
		} finally {
			if (null != iterator) {
				iterator.close();
			}
		}
		Collections.reverse(result);

		return result;
	}

	/**
	 * 查询 消息最大的SeqNo
	 * 
	 * @param sender
	 * @param receive
	 * @return
	 */
	public long queryChatMaxSeqNo(long sender, String receive) {

		// The sender id is turned into a string here, so the match works only against documents
		// that store the sender as a string.
		Document query = new Document("sender", sender + "");
		query.append("receiver", receive);
		MongoCollection<Document> collection = getCollection(chatMsgDB, sender);
		return queryMaxSeqNo(collection, query);
	}

	/**
	 * 群聊。 查询消息最大的SeqNo
	 * 
	 * @param jid
	 * @return
	 */
	public long queryGroupMaxSeqNo(String jid) {
		Document query = new Document("room_jid", jid);
		MongoCollection<Document> collection = mucdb.getCollection(MUCMsg_ + jid);
		return queryMaxSeqNo(collection, query);
	}

	/**
	 * 通用： 查询 消息最大的SeqNo
	 * 
	 * @param collection
	 * @param query
	 * @return
	 */
	private long queryMaxSeqNo(MongoCollection<Document> collection, Document query) {

		// Projecting only seqNo and sorting it descending makes the first document the maximum.
		// Returns 0 when nothing matches or that document has no seqNo.
		Document first = collection.find(query).projection(new Document(SEQNO_KEY, 1))
				.sort(new Document(SEQNO_KEY, -1)).first();
		if ((null != first) && (null != first.get(SEQNO_KEY))) {
			return first.getLong(SEQNO_KEY);
		}
		return 0;
	}

	/**
	 * 查询 SeqNo 大于 lastSeqNo 的群历史消息
	 * 
	 * @param jid
	 * @param lastSeqNo
	 * @return
	 */
	public PullBatchGroupRespMessage queryGroupHistoryMessageBySeqNo(String jid, long lastSeqNo) {
		int limit = groupOfflineMsgNum;

		Document query = new Document("room_jid", jid);
		query.append(SEQNO_KEY, new Document("$gt", lastSeqNo));
		MongoCollection<Document> collection = mucdb.getCollection(MUCMsg_ + jid);

		// The count covers every match, not just the capped page, so the result's count can exceed
		// its list. For example, 250 matches with a cap of 100 give limit 100 and count 250.
		long count = collection.count(query);

		// Returning early on zero also keeps limit from being 0, which Mongo would treat as no
		// limit.
		if (0 == count) {
			return null;
		}

		if (count < groupOfflineMsgNum) {
			limit = (int) count;
		}
		// Filtered by seqNo but ordered by timeSend, so the page holds the newest matches by send
		// time.
		Document sort = new Document("timeSend", -1);
		MongoCursor<Document> iterator = collection.find(query).sort(sort).limit(limit).iterator();
		String messageStr = null;

		LinkedList<OffChatMessage> messageList = new LinkedList<>();
		try {
			while (iterator.hasNext()) {
				try {

					Document document = iterator.next();

					messageStr = document.getString("message");

					OffChatMessage message = JSON.parseObject(messageStr, OffChatMessage.class);
					if (null == message) {
						continue;
					}
					messageList.add(message);
				} catch (Exception e) {
					logger.error(e.getMessage(), e);
				}
			}
		} finally {
			if (null != iterator) {
				iterator.close();
			}
		}

		// Reversing puts messages oldest first. Only the newest message, now last, is flagged with
		// setOffend(true).
		if (!messageList.isEmpty()) {
			Collections.reverse(messageList);
			messageList.getLast().setOffend(true);
		}

		PullBatchGroupRespMessage result = new PullBatchGroupRespMessage();
		result.setJid(jid);
		result.setCount(count);
		result.setMessageList(messageList);

		return result;
	}

	/**
	 * 根据时间范围 查询 群聊 历史聊天记录，最多 groupOfflineMsgNum 条，messageList 按时间正序
	 */
	public PullBatchGroupRespMessage queryGroupHistoryMessage(String jid, long startTime, long endTime) {
		int limit = groupOfflineMsgNum;

		Document query = new Document("room_jid", jid);
		// When endTime is not greater than startTime, for example start 500 and end 0, the upper
		// bound is dropped and only timeSend > 500 applies.
		if (startTime < endTime) {
			query.append("timeSend", new Document("$gt", startTime).append("$lt", endTime));
		} else {
			query.append("timeSend", new Document("$gt", startTime));
		}

		MongoCollection<Document> collection = mucdb.getCollection(MUCMsg_ + jid);
		long count = collection.count(query);

		if (0 == count) {
			return null;
		}

		if (count < groupOfflineMsgNum) {
			limit = (int) count;
		}

		Document sort = new Document("timeSend", -1);

		MongoCursor<Document> iterator = collection.find(query).sort(sort).limit(limit).iterator();

		LinkedList<OffChatMessage> messageList = new LinkedList<>();

		String messageStr = null;
		try {
			while (iterator.hasNext()) {
				try {

					Document document = iterator.next();

					messageStr = document.getString("message");

					OffChatMessage message = JSON.parseObject(messageStr, OffChatMessage.class);
					if (null == message) {
						continue;
					}
					messageList.add(message);
				} catch (Exception e) {
					logger.error(e.getMessage(), e);
				}
			}

		} finally {
			if (null != iterator) {
				iterator.close();
			}
		}

		if (!messageList.isEmpty()) {
			Collections.reverse(messageList);
			messageList.getLast().setOffend(true);
		}
		PullBatchGroupRespMessage result = new PullBatchGroupRespMessage();
		result.setJid(jid);
		result.setCount(count);
		result.setMessageList(messageList);

		return result;
	}

	/**
	 * 根据时间范围 查询 群聊 历史聊天纪录
	 * 
	 * @param jid
	 * @param size
	 * @param startTime
	 * @param endTime
	 * @return
	 */
	public List<ChatMessage> pullGroupHistoryMessage(String jid, int size, long startTime, long endTime) {
		// Each bound is applied only when positive, so 0 for both returns the newest size messages
		// of the whole room. A size of 0 reaches limit(0), which Mongo treats as no limit.
		List<ChatMessage> result = new ArrayList<>();
		Document query = new Document("room_jid", jid);
		MongoCollection<Document> collection = mucdb.getCollection(MUCMsg_ + jid);

		Document timeRange = new Document();
		if (0 < startTime) {
			timeRange.append("$gt", startTime);
		}

		if (0 < endTime) {
			timeRange.append("$lt", endTime);
		}

		if (!timeRange.isEmpty()) {
			query.append("timeSend", timeRange);
		}

		Document sort = new Document("timeSend", -1);

		MongoCursor<Document> iterator = collection.find(query).sort(sort).limit(size).iterator();

		String messageStr = null;
		try {
			while (iterator.hasNext()) {
				try {

					Document document = iterator.next();

					messageStr = document.getString("message");

					ChatMessage message = JSON.parseObject(messageStr, ChatMessage.class);
					if (null == message) {
						continue;
					}

					result.add(message);
				} catch (Exception e) {
					logger.error(e.getMessage(), e);
				}
			}
		} finally {
			if (null != iterator) {
				iterator.close();
			}
		}
		Collections.reverse(result);
		return result;
	}

	/**
	 * 更新消息已读状态
	 * 
	 * @param sender
	 * @param msgId
	 */
	public void updateMsgReadStatus(long sender, String msgId) {
		// A null id is ignored. Otherwise every document with that messageId in the sender's
		// collection gets isRead set to 1.
		if (null == msgId) {
			return;
		}
		Document query = new Document("messageId", msgId);

		getCollection(chatMsgDB, sender).updateMany(query, new Document("$set", new BasicDBObject("isRead", 1)));
	}

	public void deleteChatOffToJID(String userJid) {
	}

	/**
	 * 根据消息id 查询单聊消息实体
	 * 
	 * @param userId
	 * @param messageId
	 * @return
	 */
	public ChatMessage loadChatMessage(String userId, String messageId) {

		ChatMessage message = IMBeanUtils.getRedisService().queryChatMessage(messageId);
		if (null != message) {
			return message;
		}

		Document query = new Document("messageId", messageId);
		// A non-numeric userId throws NumberFormatException, and it is not caught here; this
		// happens only on a Redis miss.
		MongoCollection<Document> collection = getCollection(chatMsgDB, Integer.valueOf(userId));

		Document document = collection.find(query).first();

		if (null == document) {
			return null;
		}

		message = JSON.parseObject(document.getString("message"), ChatMessage.class);

		if (null != message) {
			IMBeanUtils.getRedisService().saveChatMessage(message);
		}

		return message;
	}

	/**
	 * 根据时间范围 拉取单聊消息
	 * 
	 * @param userJid
	 * @param toJid
	 * @param size
	 * @param startTime
	 * @param endTime
	 * @return
	 */
	public List<ChatMessage> pullChatHistoryMessage(String userJid, String toJid, int size, long startTime,
			long endTime) {
		List<ChatMessage> result = new ArrayList<>();
		// Matches only messages from userJid to toJid, so the other direction of the conversation
		// is not included.
		Document query = new Document("sender", userJid);
		query.append("receiver", toJid);

		Document timeRange = new Document();
		if (0 < startTime) {
			timeRange.append("$gt", startTime);
		}

		if (0 < endTime) {
			timeRange.append("$lt", endTime);
		}

		if (!timeRange.isEmpty()) {
			query.append("timeSend", timeRange);
		}

		Document sort = new Document("timeSend", -1);

		MongoCollection<Document> collection = getCollection(chatMsgDB, Integer.valueOf(userJid));
		MongoCursor<Document> iterator = collection.find(query).sort(sort).limit(size).iterator();

		String messageStr = null;

		try {
			while (iterator.hasNext()) {
				try {

					Document document = iterator.next();

					messageStr = document.getString("message");

					ChatMessage message = JSON.parseObject(messageStr, ChatMessage.class);
					if (null == message) {
						continue;
					}

					result.add(message);
				} catch (Exception e) {
					logger.error(e.getMessage(), e);
				}
			}
		} finally {
			iterator.close();
		}

		Collections.reverse(result);
		return result;
	}

	/**
	 * 加载用户全部离线单聊消息，delete 为 true 时从离线表中删除读到的消息
	 * 
	 * @param userJid
	 */
	public List<OffChatMessage> loadChatOffToJID(String userJid, boolean delete) {

		// An ascending sort already yields oldest first, so unlike the group queries no reversal
		// is needed; only the last message is flagged with setOffend.
		LinkedList<OffChatMessage> result = new LinkedList<>();
		MongoCollection<Document> collection;
		Document query = new Document("receiver", userJid);
		Document sort = new Document("timeSend", 1);
		collection = getCollection(offMsgDB,Integer.valueOf(userJid));

		MongoCursor<Document> iterator = collection.find(query).sort(sort).iterator();
		// The documents read here; one stored meanwhile stays for the next load.
		List<Object> ids = new ArrayList<>();

		try {
			while (iterator.hasNext()) {
				try {

					Document document = iterator.next();
					// The id is recorded before parsing, so with delete set, a document whose
					// message fails to parse is removed along with the good ones.
					ids.add(document.get("_id"));

					String messageStr = document.getString("message");

					OffChatMessage message = JSON.parseObject(messageStr, OffChatMessage.class);
					if (null == message) {
						continue;
					}

					result.add(message);

				} catch (Exception e) {
					logger.error(e.getMessage(), e);
				}
			}
		} finally {
			if (null != iterator) {
				iterator.close();
			}
		}
		// Deletion happens only when at least one message parsed. If every document failed to
		// parse, none is deleted.
		if (!result.isEmpty()) {
			result.getLast().setOffend(true);
			if (delete) {
				collection.deleteMany(new Document("_id", new Document("$in", ids)));
			}
		}

		return result;
	}

	/**
	 * 离线消息处理, 异步存储离线单聊消息
	 * 
	 * @param message
	 */
	public void storeChatOffMessage(ChatMessage message) {

		// Returns at once and stores on the group executor. A failure is only logged, so the
		// caller cannot tell whether the message was saved.
		IMBeanUtils.getIxtezoGroupExecutor().submit(() -> {
			try {

				Document dbObj = new Document();
				// The loaders read this "message" field back with JSON.parseObject.
				dbObj.put("message", message.toString());
				dbObj.put("to", message.getMessageHead().getTo());
				dbObj.put("from", message.getMessageHead().getFrom());
				dbObj.put("sender", message.getFromUserId());
				dbObj.put("receiver", message.getToUserId());
				dbObj.put("contentType", message.getType());
				dbObj.put("messageId", message.getMessageHead().getMessageId());
				dbObj.put("timeSend", message.getTimeSend());
				dbObj.put("content", message.getContent());

				long userId = 0l;

				try {
					// If the receiver id is not numeric, the bare user id parsed from the head's
					// "to" value picks the collection instead. If that fails too, the outer catch
					// logs the error and the message is not stored.
					userId = Long.valueOf(message.getToUserId());
				} catch (NumberFormatException e) {
					userId = Long.valueOf(CoreService.parseBareUserId(message.getMessageHead().getTo()));
				}
				MongoCollection<Document> collection = getCollection(offMsgDB, userId);
				collection.insertOne(dbObj);
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}
		});
	}
}
