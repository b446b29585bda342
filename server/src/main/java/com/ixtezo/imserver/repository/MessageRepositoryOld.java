/*
 * Stores chat messages in MongoDB and reads them back for history, offline delivery and
 * recent-conversation lists. initialize opens the message, recent-chat, room and offline
 * databases, creates indexes and starts a background thread. Messages then reach storage either
 * directly through archiveMessage or through offerMessage, which queues them for that thread.
 * Two-party messages are written twice, once into each party's collection, and update both
 * parties' recent-chat rows; room messages go into one collection per room and update one shared
 * row per room. The read methods rebuild messages from the JSON kept in each document's message
 * field.
 */
package com.ixtezo.imserver.repository;

import com.alibaba.fastjson.JSON;
import com.mongodb.BasicDBObject;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientURI;
import com.mongodb.MongoCredential;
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

import org.bson.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.tio.core.ChannelContext;

public class MessageRepositoryOld extends BaseRepository implements IService {
    private static Logger logger = LoggerFactory.getLogger(MessageRepositoryOld.class);

    private static final String MSGS_DB = "ixtezo_msgs";

    private static final String LASTCHAT_DB = "ixtezo_lastChats";

    private static final String LASTCHAT_MUC_COLLECTION = "lastChats_muc";

    private static final String MUCMsg_ = "mucmsg_";

    private static final String MESSAGE_OFFLINE = "message_offline";

    // 离线消息
    private MongoDatabase offMsgDB;


    // 单聊主要点对点
    private MongoDatabase chatMsgDB;


    // 最近联系人
    private MongoDatabase lastMsgDB;


    // 群聊
    private MongoDatabase mucdb;

    /**
     * Unbounded hand-off queue between offerMessage and the background thread; it is drained only
     * after initialize has started that thread.
     */
    Queue<ChatMessage> queue = new LinkedBlockingQueue<ChatMessage>();

    MessageRepositoryThread thread;

    @Override
    public boolean initialize() {
        ImConfig.MongoConfig mongoConfig = IMBeanUtils.getImconfig().getMongoConfig();

        MongoClient mongoClient = IMBeanUtils.getBeanManager().getMongoClient();
        try {
            MongoClientURI uri = new MongoClientURI(mongoConfig.getUri());
            // Credentials are added for the message, recent-chat and room databases only when the
            // URI carries a user name; the offline database gets none here.
            if (null != uri.getUsername()) {
                MongoCredential chatMsg_Credentials = MongoCredential.createCredential(uri.getUsername(), MSGS_DB,
                        uri.getPassword());
                MongoCredential lastMsg_Credentials = MongoCredential.createCredential(uri.getUsername(), LASTCHAT_DB,
                        uri.getPassword());
                mongoClient.getCredentialsList().add(chatMsg_Credentials);
                mongoClient.getCredentialsList().add(lastMsg_Credentials);
            }
            chatMsgDB = mongoClient.getDatabase(MSGS_DB);

            lastMsgDB = mongoClient.getDatabase(LASTCHAT_DB);

            if (null != uri.getUsername()) {
                MongoCredential imRoom_Credentials = MongoCredential.createCredential(uri.getUsername(), "imRoom", uri.getPassword());
                mongoClient.getCredentialsList().add(imRoom_Credentials);
            }
            mucdb = mongoClient.getDatabase("imRoom");

            // Indexes go on a collection named after its database; the sender, receiver and time
            // compound index serves lookups by both parties within a time range.
            MongoCollection<Document> msgsCollection = chatMsgDB.getCollection(MSGS_DB);
            msgsCollection.createIndex(new BasicDBObject("sender", 1));
            msgsCollection.createIndex(new BasicDBObject("receiver", 1));
            msgsCollection.createIndex(new BasicDBObject("sender", 1).append("receiver", 1));
            msgsCollection.createIndex(new BasicDBObject("sender", 1).append("receiver", 1).append("ts", 1));

            MongoCollection<Document> lastMsgCollection = lastMsgDB.getCollection(LASTCHAT_DB);
            lastMsgCollection.createIndex(new BasicDBObject("timeSend", 1));

            offMsgDB = mongoClient.getDatabase(MESSAGE_OFFLINE);

            // The thread starts only after every database field is set; an exception before this
            // point returns false with no thread running.
            thread = new MessageRepositoryThread();
            thread.start();
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * 消息存仓库
     * 
     * @param model
     */
    public void archiveMessage(ChatMessage model) {
        // Chat type 1 is stored as a two-party message and 2 as a room message; any other type is
        // not stored.
        if (1 == model.getMessageHead().getChatType()) {
            storeChatMessage(model);
        } else if (2 == model.getMessageHead().getChatType()) {
            storeGroupMessage(model);
        }
    }

    /**
     * 存档单聊消息记录
     * 
     * @param model
     */
    private void storeChatMessage(ChatMessage model) {
        // Content types are filtered in this order: 0 is dropped; 26 is a read receipt whose
        // content is the message id to mark read in the sender's collection; 500 to 599 become
        // friend records; 900 to 999 are dropped; and anything above 120 except 202 is dropped.
        // For example, types 1 and 202 are stored, while 150 and 950 are not.
        if (0 == model.getType()) {
            return;

        }
        if (26 == model.getType()) {
            IMBeanUtils.getMessageRepository().updateMsgReadStatus(Long.valueOf(model.getFromUserId()), model.getContent());
            return;
        }

        // 好友消息
        if (5 == (model.getType() / 100)) {
            String from = model.getMessageHead().getFrom();
            String to = model.getMessageHead().getTo();
            String sender = CoreService.parseBareUserId(from);
            String receiver = CoreService.parseBareUserId(to);

            IMBeanUtils.getBeanManager().getNewFirendRepository().saveNewFirendRecord(sender, receiver, from, model.getType(),
                    model.getContent());
            return;
        }
        if (9 == (model.getType() / 100)) {
            return;
        }

        if (120 < model.getType() && 202 != model.getType()) {
            return;
        }

        // The whole message is kept as text in the message field, which the load methods parse
        // back; the other fields exist for queries and sorting.
        Document dbObj = new Document();
        dbObj.put("message", model.toString());
        dbObj.put("direction", 0);
        dbObj.put("sender", model.getFromUserId());
        dbObj.put("receiver", model.getToUserId());

        // When the sender and receiver ids are equal, the full from and to addresses are used
        // instead, so the two copies still differ in sender and receiver.
        if (model.getFromUserId().equals(model.getToUserId())) {
            dbObj.put("sender", model.getMessageHead().getFrom());
            dbObj.put("receiver", model.getMessageHead().getTo());
        }

        dbObj.put("sender_jid", model.getMessageHead().getFrom());
        dbObj.put("receiver_jid", model.getMessageHead().getTo());
        dbObj.put("ts", System.currentTimeMillis());
        dbObj.put("contentType", model.getType());
        dbObj.put("messageId", model.getMessageHead().getMessageId());
        dbObj.put("timeSend", model.getTimeSend());
        dbObj.put("deleteTime", model.getDeleteTime());
        dbObj.put("isRead", 0);
        dbObj.put("isEncrypt", model.isEncrypt());

        if (null != model.getContent()) {
            dbObj.put("content", model.getContent());
        }


        // The first copy, direction 0, goes into the sender's collection chosen by numeric user
        // id, so fromUserId must parse as a long.
        getCollection(chatMsgDB, Long.valueOf(model.getFromUserId())).insertOne(dbObj);

        // The second copy, direction 1, swaps sender and receiver, so in each user's collection
        // the sender field names that collection's owner; pullChatHistoryMessage relies on this.
        dbObj.replace("direction", 1);
        dbObj.replace("sender", model.getToUserId());
        dbObj.replace("receiver", model.getFromUserId());

        if (model.getFromUserId().equals(model.getToUserId())) {
            dbObj.put("sender", model.getMessageHead().getTo());
            dbObj.put("receiver", model.getMessageHead().getFrom());
        }

        // insertOne sets a generated _id on the document; removing it lets the second insert get
        // its own id instead of repeating the first.
        dbObj.remove("_id");

        getCollection(chatMsgDB, Long.valueOf(model.getToUserId())).insertOne(dbObj);


        // 更新最近对话
        LastChatModel lastChat = new LastChatModel();
        lastChat.setMessageId(model.getMessageHead().getMessageId());
        lastChat.setContent(model.getContent());
        lastChat.setUserId(model.getFromUserId());
        lastChat.setJid(model.getToUserId());
        lastChat.setIsRoom(0);
        lastChat.setType(model.getType());
        lastChat.setTimeSend(model.getTimeSend());
        lastChat.setEncrypt(model.isEncrypt());
        lastChat.setEncryptType(model.getEncryptType());
        lastChat.setFrom(model.getMessageHead().getFrom());
        lastChat.setTo(model.getMessageHead().getTo());
        lastChat.setFromUserName(model.getFromUserName());
        lastChat.setToUserName(model.getToUserName());
        refreshLastChat(lastChat);
    }

    private void storeGroupMessage(ChatMessage model) {
        try {
            // Type 0 and read receipts of type 26 are not stored for rooms; any exception is
            // printed and that message is not stored.
            if (0 != model.getType()) {

                // 群已读
                if (26 == model.getType()) {
                    return;
                }
                String roomJid = model.getMessageHead().getTo();

                Document dbObj = new Document();
                dbObj.put("message", model.toString());
                dbObj.put("room_jid", roomJid);
                dbObj.put("sender_jid", model.getMessageHead().getFrom());


                dbObj.put("sender", model.getFromUserId());
                dbObj.put("ts", System.currentTimeMillis());
                dbObj.put("contentType", model.getType());
                dbObj.put("messageId", model.getMessageHead().getMessageId());
                dbObj.put("timeSend", model.getTimeSend());
                dbObj.put("deleteTime", model.getDeleteTime());

                if (null != model.getContent()) {
                    dbObj.put("content", model.getContent());
                }

                // Each room has its own collection, named mucmsg_ followed by the room address
                // taken from the message head's to field.
                mucdb.getCollection(MUCMsg_ + roomJid).insertOne(dbObj);

                // 更新最近会话
                LastChatModel lastChat = new LastChatModel();
                lastChat.setMessageId(model.getMessageHead().getMessageId());
                lastChat.setContent(model.getContent());
                lastChat.setUserId(model.getFromUserId());
                lastChat.setJid(roomJid);
                // isRoom 1 makes refreshLastChat write to the shared room collection, keyed by
                // room alone.
                lastChat.setIsRoom(1);
                lastChat.setType(model.getType());
                lastChat.setTimeSend(model.getTimeSend());
                lastChat.setEncrypt(model.isEncrypt());
                lastChat.setEncryptType(model.getEncryptType());
                lastChat.setFrom(model.getMessageHead().getFrom());
                lastChat.setTo(model.getMessageHead().getTo());
                lastChat.setFromUserName(model.getFromUserName());
                lastChat.setToUserName(model.getToUserName());
                refreshLastChat(lastChat);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public ChatMessage loadGroupMessage(String roomJid, String messageId) {
        Document query = new Document("messageId", messageId);

        MongoCollection<Document> collection = mucdb.getCollection(MUCMsg_ + roomJid);

        Document document = collection.find(query).first();
        // Returns null when no document in the room collection has this message id.
        if (null == document) {
            return null;

        }
        ChatMessage msg = JSON.parseObject(document.getString("message"), ChatMessage.class);
        return msg;
    }

    /**
     * 统计群消息数量
     * 
     * @param jid
     * @param lastTime
     * @return
     */
    public long loadGroupHistoryCount(String jid, long lastTime) {

        MongoCollection<Document> collection = mucdb.getCollection(MUCMsg_ + jid);

        Document query = new Document("room_jid", jid);

        // Counts only messages sent strictly after lastTime.
        query.append("timeSend", new Document("$gt", lastTime));

        return collection.count(query);

    }

    public void pullBatchGroupHistoryMessage(ChannelContext channelContext, PullBatchGroupMessage pullBatchGroupMessageReq) {
        // Each jidList entry holds a room address and a last-seen time separated by a comma; for
        // example, room1,500 gives jid room1 and lastTime 500.
        if (null == pullBatchGroupMessageReq.getJidList()) {
            return;
        }

        String jid = null;

        String[] split = null;

        long lastTime = 0;

        // 返回当前时间的群消息历史
        long endTime = pullBatchGroupMessageReq.getEndTime();
        PullBatchGroupRespMessage groupHistoryMessage = null;
        ImPacket imPacket = null;

        String from = pullBatchGroupMessageReq.getMessageHead().getFrom();

        try {
            for (String jidItem : pullBatchGroupMessageReq.getJidList()) {

                // A closed connection ends the batch, and the remaining rooms are not queried.
                if (channelContext.isClosed) {
                    logger.error(" channelContext isClosed => {} " + from);
                    return;
                }

                if (KConstants.isDebug)
                    logger.info("pull message userId > {}  jid {}", from, jidItem);

                // jidItem 格式: 群JID,最后时间
                split = jidItem.split(",");
                // Entries with fewer than two parts are skipped; a time that is not a number
                // throws, and the catch below then ends the whole batch.
                if (2 > split.length) {
                    continue;
                }
                jid = split[0];
                lastTime = Long.valueOf(split[1]);

                // Rooms with nothing in the window are skipped; every other room is sent as its
                // own command 15 packet carrying the request's message id.
                groupHistoryMessage = queryGroupHistoryMessage(jid, lastTime, endTime);
                if (null == groupHistoryMessage) {
                    continue;
                }
                groupHistoryMessage.setMessageId(pullBatchGroupMessageReq.getMessageHead().getMessageId());

                imPacket = ProBufUtils.encodeImPacket(groupHistoryMessage, MessageProBuf.PullGroupMessageRespProBuf.getDescriptor());
                imPacket.setCommand((short) 15);
                CoreService.send(channelContext, imPacket);
            }
        } catch (Exception e) {
            logger.error(e.getMessage());
        }

    }

    /**
     * 同步群消息
     * 
     * @param jid
     * @param seconds
     * @return
     */
    public List<ChatMessage> loadGroupHistoryMessage(String jid, long seconds) {
        List<ChatMessage> result = new ArrayList<ChatMessage>();
        Document query = new Document("room_jid", jid);

        // The window is the value of seconds subtracted directly from the current time in
        // milliseconds.
        query.append("timeSend", new Document("$gt", System.currentTimeMillis() - seconds));

        // 最新的时间靠前
        Document sort = new Document("timeSend", -1);

        MongoCollection<Document> collection = mucdb.getCollection(MUCMsg_ + jid);

        // Takes the 100 newest messages in the window, then the reverse below puts them oldest
        // first; a document that fails to parse is logged and skipped.
        MongoCursor<Document> iterator = collection.find(query).sort(sort).limit(100).iterator();
        String messageStr = null;
        try {
            while (iterator.hasNext()) {
                try {
                    messageStr = iterator.next().getString("message");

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
     * 同步群消息
     * 
     * @param jid
     * @param startTime
     * @param endTime
     * @return
     */
    public PullBatchGroupRespMessage queryGroupHistoryMessage(String jid, long startTime, long endTime) {
        long count = 0;
        int limit = 20;
        Document query = new Document("room_jid", jid);
        // Both bounds are exclusive, so a message sent exactly at startTime or endTime is not
        // returned.
        query.append("timeSend", new Document("$gt", startTime).append("$lt", endTime));


        // 群消息查询集合名 mucmsg_ +群JID
        MongoCollection<Document> collection = mucdb.getCollection(MUCMsg_ + jid);

        // count is the total in the window and is reported as it is, while at most 20 messages are
        // loaded: with 35 matches, the result says 35 and holds the 20 newest, oldest first.
        count = collection.count(query);
        if (0 == count) {
            return null;
        }

        if (count < limit) {
            limit = (int) count;
        }

        // 最新的时间靠前
        Document sort = new Document("timeSend", -1);

        MongoCursor<Document> iterator = collection.find(query).sort(sort).limit(limit).iterator();
        LinkedList<OffChatMessage> messageList = new LinkedList<OffChatMessage>();
        String messageStr = null;
        OffChatMessage message = null;
        try {
            while (iterator.hasNext()) {
                try {
                    messageStr = iterator.next().getString("message");

                    message = JSON.parseObject(messageStr, OffChatMessage.class);
                    if (null == message) {
                        continue;
                    }

                    messageList.add(message);
                } catch (Exception e) {
                    logger.error(" Exception {}", e.getMessage());
                }
            }
        } finally {
            if (null != iterator) {
                iterator.close();
            }
        }

        Collections.reverse(messageList);

        PullBatchGroupRespMessage result = new PullBatchGroupRespMessage();
        result.setJid(jid);
        result.setCount(count);
        result.setMessageList(messageList);
        return result;
    }

    /**
     * 同步群消息
     * 
     * @param jid
     * @param size
     * @param startTime
     * @param endTime
     * @return
     */
    public List<ChatMessage> pullGroupHistoryMessage(String jid, int size, long startTime, long endTime) {
        List<ChatMessage> result = new ArrayList<ChatMessage>();
        Document query = new Document("room_jid", jid);

        MongoCollection<Document> collection = mucdb.getCollection(MUCMsg_ + jid);

        Document timeRange = new Document();
        // A bound of zero or below is left out, and with both left out every message in the room
        // matches; size caps how many of the newest are taken, and MongoDB treats a limit of 0 as
        // no limit.
        if (0 < startTime) {
            timeRange.append("$gt", startTime);
        }
        if (0 < endTime) {
            timeRange.append("$lt", endTime);
        }
        if (!timeRange.isEmpty()) {
            query.append("timeSend", timeRange);
        }


        // 最新的时间靠前
        Document sort = new Document("timeSend", -1);

        MongoCursor<Document> iterator = collection.find(query).sort(sort).limit(size).iterator();
        String messageStr = null;
        try {
            while (iterator.hasNext()) {
                try {
                    messageStr = iterator.next().getString("message");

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
     * 更新最近对话
     * 
     * @param model
     */
    public void refreshLastChat(LastChatModel model) {
        // A row without a jid is never written.
        if (null == model.getJid()) {
            return;
        }

        MongoCollection<Document> collection = null;
        // Two-party rows live in the owner's collection; room rows share one collection queried by
        // jid alone, so one row per room is kept, whoever sent last.
        if (0 == model.getIsRoom()) {
            collection = getCollection(lastMsgDB, Long.valueOf(model.getUserId()));
        } else {
            collection = lastMsgDB.getCollection(LASTCHAT_MUC_COLLECTION);
        }

        collection.find().first();

        Document query = new Document("jid", model.getJid());

        Document values = new Document("type", model.getType());
        values.append("messageId", model.getMessageId());

        values.append("timeSend", model.getTimeSend());
        values.append("content", model.getContent());

        values.append("userId", model.getUserId());

        values.append("jid", model.getJid());
        values.append("isRoom", model.getIsRoom());

        values.append("isEncrypt", model.isEncrypt());
        values.append("encryptType", model.getEncryptType());
        values.append("from", model.getFrom());
        values.append("to", model.getTo());
        values.append("fromUserName", model.getFromUserName());
        values.append("toUserName", model.getToUserName());


        // 群消息无需按用户区分会话
        if (1 != model.getIsRoom()) {
            query.append("userId", model.getUserId());
        }

        // Updates every matching row when any exists, otherwise inserts a new one.
        if (0 < collection.count(query)) {
            collection.updateMany(query, new Document("$set", values));
        } else {
            collection.insertOne(values);
        }

        // 不为讨论组要更新双方的消息
        if (1 != model.getIsRoom() && !model.getUserId().equals(model.getJid())) {

            // 给对方刷新消息
            if (1 != model.getIsRoom()) {
                query.replace("userId", model.getJid());
                query.replace("jid", model.getUserId());

                values.replace("userId", model.getJid());
                values.replace("jid", model.getUserId());
            }

            // insertOne above may have added an _id to values; removing it lets a second insert
            // get its own id and keeps $set from carrying it.
            values.remove("_id");
            collection = getCollection(lastMsgDB, Long.valueOf(model.getJid()));

            if (0 < collection.count(query)) {
                collection.updateMany(query, new Document("$set", values));
            } else {
                collection.insertOne(values);
            }
        }
    }


    /**
     * 更新消息读取状态
     * 
     * @param sender
     * @param msgId
     */
    public void updateMsgReadStatus(long sender, String msgId) {
        if (null == msgId) {
            return;
        }
        Document query = new Document("messageId", msgId);
        // updateOne marks only the first matching document as read, and the message id is looked
        // up in the sender's collection only.
        getCollection(chatMsgDB, sender).updateOne(query, new Document("$set", new BasicDBObject("isRead", 1)));
    }

    public void deleteChatOffToJID(String userJid) {

    }

    /**
     * 加载单聊消息
     * 
     * @param userId
     * @param messageId
     */
    public ChatMessage loadChatMessage(String userId, String messageId) {

        Document query = new Document("messageId", messageId);

        // userId must parse as an int to choose the collection; the method returns null when no
        // document has the message id.
        MongoCollection<Document> collection = getCollection(chatMsgDB, Integer.valueOf(userId));

        Document document = collection.find(query).first();
        if (null == document) {
            return null;

        }
        ChatMessage msg = JSON.parseObject(document.getString("message"), ChatMessage.class);
        return msg;
    }

    /**
     * 分页
     * 
     * @param userJid
     * @param toJid
     * @param size
     * @param startTime
     * @param endTime
     * @return
     */
    public List<ChatMessage> pullChatHistoryMessage(String userJid, String toJid, int size, long startTime, long endTime) {

        List<ChatMessage> result = new ArrayList<ChatMessage>();
        // Each user's collection stores both directions with that user as sender, so this query
        // returns both sides of the conversation with toJid; userJid must parse as an int to
        // choose the collection.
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

        // Takes the newest size messages in the range and reverses them below to oldest first;
        // bounds follow the same rules as pullGroupHistoryMessage.
        MongoCursor<Document> iterator = collection.find(query).sort(sort).limit(size).iterator();
        String messageStr = null;
        while (iterator.hasNext()) {
            try {
                messageStr = iterator.next().getString("message");

                ChatMessage message = JSON.parseObject(messageStr, ChatMessage.class);
                if (null == message) {
                    continue;
                }
                result.add(message);
            } catch (Exception e) {
                logger.error(" Exception {}", e.getMessage());
            }
        }
        Collections.reverse(result);
        return result;
    }

    // 获取离线消息, delete 为 true 时删除读到的消息
    public Queue<ChatMessage> loadChatOffToJID(String userJid, boolean delete) {
        Queue<ChatMessage> result = new LinkedList<ChatMessage>();
        Document query = new Document("receiver", userJid);
        // Offline messages come back in send order, oldest first.
        Document sort = new Document("timeSend", 1);
        MongoCollection<Document> collection = getCollection(offMsgDB, Integer.valueOf(userJid));

        MongoCursor<Document> iterator = collection.find(query).sort(sort).iterator();
        String messageStr = null;
        // The documents read here; one stored meanwhile stays for the next load.
        List<Object> ids = new ArrayList<Object>();
        try {
            while (iterator.hasNext()) {
                try {
                    Document document = iterator.next();
                    // The id is recorded before parsing, so a document that fails to parse or
                    // parses to null is also deleted when delete is true.
                    ids.add(document.get("_id"));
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

        if (delete) {
            // Deletion runs after reading and uses only the recorded ids; when nothing was read
            // the $in list is empty and nothing is deleted.
            collection.deleteMany(new Document("_id", new Document("$in", ids)));
        }

        return result;
    }

    public void storeChatOffMessage(ChatMessage message) {
        try {
            Document dbObj = new Document();
            dbObj.put("message", message.toString());
            dbObj.put("to", message.getMessageHead().getTo());
            dbObj.put("from", message.getMessageHead().getFrom());
            dbObj.put("sender", message.getFromUserId());
            dbObj.put("receiver", message.getToUserId());
            dbObj.put("contentType", message.getType());
            dbObj.put("messageId", message.getMessageHead().getMessageId());
            dbObj.put("timeSend", message.getTimeSend());
            dbObj.put("content", message.getContent());
            // The message is stored in the receiver's offline collection, so toUserId must parse
            // as an int; any failure is logged and the message is not kept.
            getCollection(offMsgDB, Integer.valueOf(message.getToUserId())).insertOne(dbObj);
        } catch (Exception e) {
            logger.error(e.getMessage());
        }
    }

    public boolean offerMessage(ChatMessage message) {
        // This LinkedBlockingQueue has no set capacity, so offer returns true unless the queue
        // already holds Integer.MAX_VALUE messages.
        return queue.offer(message);
    }

    public class MessageRepositoryThread extends Thread {
        @Override
        public void run() {
            while (true) {
                // An empty queue is checked again every two seconds, so a queued message may wait
                // up to that long before it is stored.
                if (queue.isEmpty()) {
                    try {
                        Thread.sleep(2000);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    continue;
                }
                ChatMessage message = queue.poll();
                // A message that fails to store is logged, and the thread goes on with the next one.
                try {
                    // Uses the same chat-type routing as archiveMessage: type 1 goes to two-party
                    // storage, type 2 to room storage, and any other type is dropped.
                    if (1 == message.getMessageHead().getChatType()) {

                        storeChatMessage(message);
                    } else if (2 == message.getMessageHead().getChatType()) {

                        storeGroupMessage(message);
                    }
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                }
            }
        }
    }

}
