/*
 * Holds one ChatMessage per conversation key and, on each runTask pass, writes it to MongoDB as a
 * last-chat row. putLastChat files group messages under the group address and one-to-one messages
 * under a sender_receiver key; runTask walks that buffer, hands each entry to refreshLastChat and
 * then drops it. refreshLastChat turns the message into a LastChatModel, picks the target
 * collection, and either updates the existing row or inserts one. A one-to-one chat between two
 * different users is written twice, once from each side. Construction needs the bean manager's
 * Mongo client to exist already.
 */
package com.ixtezo.imserver.repository.runnable;

import com.mongodb.MongoClient;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.ixtezo.imserver.common.message.ChatMessage;
import com.ixtezo.imserver.repository.LastChatModel;
import com.ixtezo.imserver.repository.MessageRepository;
import com.ixtezo.imserver.service.IMBeanUtils;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.bson.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LastMessageDBRunnable extends BaseRepositoryMapRunnable<ChatMessage> {
	/**
	 * Group chats share this one collection; one-to-one rows go to collections named by
	 * getCollectionName(userId).
	 */
	private static final String LASTCHAT_MUC_COLLECTION = "lastChats_muc";
	private MongoDatabase lastMsgDB;
	/**
	 * Looked up by collection name in getMongoCollection before asking the database; a miss falls
	 * back to lastMsgDB.getCollection without storing the result here.
	 */
	protected ConcurrentHashMap<String, MongoCollection<Document>> dbMaps = new ConcurrentHashMap<String, MongoCollection<Document>>();
	/**
	 * Only the write lock is taken in this class, around each removal in runTask.
	 */
	protected ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
	private MongoCollection<Document> lastMucCollection;

	private static Logger log = LoggerFactory.getLogger(LastMessageDBRunnable.class);

	public LastMessageDBRunnable() {
		// Reads the client through IMBeanUtils, so this object must be built after
		// IMBeanManager.initialize has created it; before that getMongoClient returns null and
		// getDatabase throws NullPointerException.
		MongoClient mongoClient = IMBeanUtils.getBeanManager().getMongoClient();
		this.lastMsgDB = mongoClient.getDatabase(MessageRepository.LASTCHAT_DB);
		lastMucCollection = this.lastMsgDB.getCollection(LASTCHAT_MUC_COLLECTION);
	}

	/**
	 * Resolves the user's collection name, then returns the handle from dbMaps or, on a miss, the
	 * database's collection of that name. Exceptions from getCollectionName propagate;
	 * refreshLastChat catches NumberFormatException on its own to log the message that caused it.
	 */
	public MongoCollection<Document> getMongoCollection(String userId) throws Exception {
		String collectionName = getCollectionName(userId);

		MongoCollection<Document> lastMsgCollection = dbMaps.get(collectionName);
		if (null == lastMsgCollection) {
			lastMsgCollection = this.lastMsgDB.getCollection(collectionName);
		}
		return lastMsgCollection;
	}

	/**
	 * Group messages are keyed by the group address in head.to, one-to-one messages by
	 * fromUserId_toUserId. For example, 10 to 20 gives "10_20", so a reply from 20 to 10 uses a
	 * different key. Messages of any other chat type are not buffered.
	 */
	public void putLastChat(ChatMessage value) {
		// 2: 群聊, 1: 单聊
		if (2 == value.getMessageHead().getChatType()) {
			this.addMsg(value.getMessageHead().getTo(), value);
		} else if (1 == value.getMessageHead().getChatType()) {
			this.addMsg(value.getFromUserId() + "_" + value.getToUserId(), value);
		}
	}

	/**
	 * 刷新
	 * 
	 */
	@Override
	public void runTask() {
		try {
			Map.Entry<String, ChatMessage> entry = null;
			// 更新
			Iterator<Map.Entry<String, ChatMessage>> iterator = maps.entrySet().iterator();
			while (iterator.hasNext()) {
				entry = iterator.next();
				// A Mongo failure inside refreshLastChat is not caught here. It reaches the outer
				// catch, which ends this pass and leaves the failed entry and every unvisited one
				// in maps for the next run.
				refreshLastChat(entry.getValue());
				try {
					// The write lock covers only the removal, not the database write above it. The
					// key is removed only while it still holds the value written, so a newer
					// message buffered meanwhile stays for the next run.
					lock.writeLock().lock();
					maps.remove(entry.getKey(), entry.getValue());
				} catch (Exception e) {
					log.error(e.getMessage(), e);
				} finally {
					lock.writeLock().unlock();
				}
			}
		} catch (Exception e) {
			log.error(e.toString(), e);
		}
	}

	/**
	 * For chat type 2 the row is keyed by the group in head.to and flagged isRoom 1; for type 1 it
	 * is keyed by the receiver's user id and flagged 0. Every other field is copied the same way
	 * in both branches.
	 */
	public void refreshLastChat(ChatMessage lastModel) {

		LastChatModel lastChat = null;
		if (2 == lastModel.getMessageHead().getChatType()) {
			lastChat = new LastChatModel();
			lastChat.setMessageId(lastModel.getMessageHead().getMessageId());
			lastChat.setContent(lastModel.getContent());
			lastChat.setUserId(lastModel.getFromUserId());
			lastChat.setJid(lastModel.getMessageHead().getTo());
			lastChat.setIsRoom(1);
			lastChat.setType(lastModel.getType());
			lastChat.setTimeSend(lastModel.getTimeSend());
			lastChat.setEncrypt(lastModel.isEncrypt());
			lastChat.setEncryptType(lastModel.getEncryptType());
			lastChat.setFrom(lastModel.getMessageHead().getFrom());
			lastChat.setTo(lastModel.getMessageHead().getTo());
			lastChat.setFromUserName(lastModel.getFromUserName());
			lastChat.setToUserName(lastModel.getToUserName());
			lastChat.setSeqNo(lastModel.getSeqNo());
		} else if (1 == lastModel.getMessageHead().getChatType()) {
			lastChat = new LastChatModel();
			lastChat.setMessageId(lastModel.getMessageHead().getMessageId());
			lastChat.setContent(lastModel.getContent());
			lastChat.setUserId(lastModel.getFromUserId());
			lastChat.setJid(lastModel.getToUserId());
			lastChat.setIsRoom(0);
			lastChat.setType(lastModel.getType());
			lastChat.setTimeSend(lastModel.getTimeSend());
			lastChat.setEncrypt(lastModel.isEncrypt());
			lastChat.setEncryptType(lastModel.getEncryptType());
			lastChat.setFrom(lastModel.getMessageHead().getFrom());
			lastChat.setTo(lastModel.getMessageHead().getTo());
			lastChat.setFromUserName(lastModel.getFromUserName());
			lastChat.setToUserName(lastModel.getToUserName());
			lastChat.setSeqNo(lastModel.getSeqNo());
		} else {
			// 未知情况
			return;
		}

		MongoCollection<Document> lastMsgCollection = null;

		try {
			// One-to-one rows go to the sender's collection, group rows to the shared
			// lastChats_muc collection.
			if (0 == lastChat.getIsRoom()) {
				lastMsgCollection = getMongoCollection(lastChat.getUserId());
			} else {
				lastMsgCollection = lastMucCollection;
			}
		} catch (NumberFormatException e) {
			log.error("error {} ===> {} ", e.getMessage(), lastModel.toString());
			return;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return;
		}

		// query adds an ordering guard so that an update only overwrites an older row, while
		// insertQuery only tests whether a row for this conversation exists at all.
		Document query = new Document("jid", lastChat.getJid());
		Document insertQuery = new Document("jid", lastChat.getJid());
		// A positive sequence number decides the order; otherwise send time does. Example: the
		// stored seqNo is 7 and the incoming one is 5, so the row exists and nothing is inserted,
		// but seqNo < 5 matches nothing and the newer row stays.
		if (0 < lastChat.getSeqNo()) {
			query.append("seqNo", new Document("$lt", lastChat.getSeqNo()));
		} else {
			query.append("timeSend", new Document("$lt", lastChat.getTimeSend()));
		}

	    Document values = new Document("type",lastChat.getType());
		values.append("messageId",lastChat.getMessageId());
		values.append("timeSend",lastChat.getTimeSend());
		values.append("content",lastChat.getContent());
		values.append("userId",lastChat.getUserId());
		values.append("jid",lastChat.getJid());
		values.append("isRoom",lastChat.getIsRoom());
		values.append("isEncrypt",lastChat.isEncrypt());
		values.append("encryptType",lastChat.getEncryptType());
		values.append("from",lastChat.getFrom());
		values.append("to",lastChat.getTo());
		values.append("fromUserName",lastChat.getFromUserName());
		values.append("toUserName",lastChat.getToUserName());
		values.append("seqNo",lastChat.getSeqNo());
		
		// In the group collection a row is keyed by jid alone; one-to-one rows also need the
		// owner's userId.
		if (1 != lastChat.getIsRoom()) {
			query.append("userId", lastChat.getUserId());
			insertQuery.append("userId", lastChat.getUserId());
		}

		// When the conversation has a row but the guard excludes it, neither branch writes, so an
		// older message that arrives late cannot replace a newer one.
		if(0 < lastMsgCollection.count(insertQuery)) {
			lastMsgCollection.updateMany(query, new Document("$set", values));
		} else {
			lastMsgCollection.insertOne(values);
		}
		// For a one-to-one chat between two different users, the row is written again from the
		// receiver's side: userId and jid are swapped in both filters and in the values, and the
		// receiver's collection is used. Example: A to B writes (userId A, jid B) to A's
		// collection, then (userId B, jid A) to B's. Messages to oneself and group messages are
		// written once.
		if (!(1 == lastChat.getIsRoom() || lastChat.getUserId().equals(lastChat.getJid()))) {
			if (1 != lastChat.getIsRoom()) {
				insertQuery.replace("userId", lastChat.getJid());
				insertQuery.replace("jid", lastChat.getUserId());
				query.replace("userId", lastChat.getJid());
				query.replace("jid", lastChat.getUserId());
				values.replace("userId", lastChat.getJid());
				values.replace("jid", lastChat.getUserId());
			}
			// The driver's insertOne adds a generated _id to values when it has none; removing it
			// keeps the mirror row from carrying the first row's id.
			values.remove("_id");
			try {
				lastMsgCollection = getMongoCollection(lastChat.getJid());
			} catch (NumberFormatException e) {
				log.error("error {} ===> {} ", e.getMessage(), lastModel.toString());
				return;
			} catch (Exception e) {
				log.error(e.getMessage(), e);
				return;
			}

			if(0 < lastMsgCollection.count(insertQuery)) {
				lastMsgCollection.updateMany(query, new Document("$set", values));
			} else {
				lastMsgCollection.insertOne(values);
			}

		}
	}
}
