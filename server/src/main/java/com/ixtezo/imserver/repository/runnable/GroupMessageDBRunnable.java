/*
 * Queues group chat messages for MongoDB in one collection per room, named from a prefix and the
 * room JID taken from the message head's to field. putMessageToTask builds a document and appends
 * it to the MessageDBInsertRunnable kept for that room in maps, creating one and submitting it to
 * the group executor when none exists. Each runnable gets writeDBExecutorService, and its
 * completion callback removes the room from maps so the next message starts a new runnable.
 */
package com.ixtezo.imserver.repository.runnable;

import com.mongodb.client.MongoDatabase;
import com.ixtezo.imserver.common.message.ChatMessage;
import com.ixtezo.imserver.service.IMBeanUtils;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.bson.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.tio.utils.thread.pool.DefaultThreadFactory;

public class GroupMessageDBRunnable  {

    private MongoDatabase mucMsgDB;
    protected ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    /**
     * Keyed by room JID without the prefix; the collection name given to each runnable adds it, so
     * room "r1" writes to "mucmsg_r1".
     */
    protected ConcurrentHashMap<String,MessageDBInsertRunnable> maps = new ConcurrentHashMap<>();
    private static Logger log = LoggerFactory.getLogger(GroupMessageDBRunnable.class);
    private static final String MUCMsg_ = "mucmsg_";
    private ThreadPoolExecutor writeDBExecutorService;

    public GroupMessageDBRunnable(MongoDatabase mucMsgDB) {
        this.mucMsgDB = mucMsgDB;
        // Uses the same pool shape as the one-to-one store, under its own thread name.
        writeDBExecutorService = new ThreadPoolExecutor(1,
                Runtime.getRuntime().availableProcessors(),
                60, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(),
                DefaultThreadFactory.getInstance("ixtezo-group-db-pool",10),
                new ThreadPoolExecutor.CallerRunsPolicy());
    }

    public void start() {

    }

    /**
     * Unlike one-to-one messages, each group message is stored once, with no receiver or direction
     * fields.
     */
    public void putMessageToTask(final ChatMessage message) {
        try {
            String roomJid = message.getMessageHead().getTo();
            Document dbObj = new Document();
            try {
                dbObj.put("message", message.toString());
                dbObj.put("room_jid", roomJid);
                dbObj.put("sender_jid", message.getMessageHead().getFrom());
                dbObj.put("sender", message.getFromUserId());
                dbObj.put("ts", System.currentTimeMillis());
                dbObj.put("contentType", message.getType());
                dbObj.put("messageId", message.getMessageHead().getMessageId());
                dbObj.put("timeSend", message.getTimeSend());
                dbObj.put("deleteTime", message.getDeleteTime());
                dbObj.put("seqNo", message.getSeqNo());
                if (null != message.getContent())
                    dbObj.put("content", message.getContent());
            } catch (Exception e) {
                // A field that fails is logged, and the partial document is still queued.
                log.error(e.getMessage(), e);
            }
            try {
                // Holding the write lock across get, create and put stops two threads from
                // creating two runnables for one room; the callback takes the same lock before
                // removing the room.
                lock.writeLock().lock();
                MessageDBInsertRunnable runnable = maps.get(roomJid);
                if (null == runnable) {
                    runnable = new MessageDBInsertRunnable(mucMsgDB, MUCMsg_ + roomJid, null, writeDBExecutorService, (finished) -> {
                        lock.writeLock().lock();
                        maps.remove(roomJid);
                        lock.writeLock().unlock();
                    });
                    // The runnable is put in the map before it gets its first document and is
                    // submitted, all while the lock is held.
                    maps.put(roomJid, runnable);
                    runnable.addMessage(dbObj);
                    IMBeanUtils.getIxtezoGroupExecutor().submit(runnable);
                } else {
                    runnable.addMessage(dbObj);
                }
            } catch (Exception e) {
                log.error(e.getMessage());
            } finally {
                lock.writeLock().unlock();
            }
        }catch (Exception e){
            log.error(e.getMessage(), e);
        }
    }
}
