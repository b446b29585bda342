/*
 * Stores each one-to-one chat message twice in MongoDB, once for the sender's side and once for
 * the receiver's, in collections named from user ids. putMessageToTask turns a ChatMessage into a
 * BSON document, derives a collection key for each user and hands the document to the
 * MessageDBInsertRunnable kept for that key in runableMaps. A new runnable is submitted to the
 * group executor, and later messages for the same key are appended to it while it stays in the
 * map. Each runnable gets writeDBExecutorService, and its completion callback removes its key so
 * the next message starts a fresh one.
 */
package com.ixtezo.imserver.repository.runnable;

import com.mongodb.client.MongoCollection;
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

public class ChatMessageDBRunnable  {

    private MongoDatabase chatMsgDB;
    /**
     * Cache read by getMongoCollection; nothing in this class adds to it.
     */
    protected ConcurrentHashMap<String, MongoCollection<Document>> dbMaps = new ConcurrentHashMap<>();
    /**
     * Holds one pending insert runnable per collection key; putMessageToTask adds entries and the
     * runnable's completion callback removes them.
     */
    protected ConcurrentHashMap<String,MessageDBInsertRunnable> runableMaps = new ConcurrentHashMap<>();
    /**
     * Guards the self-message path and the removal done by its callback, so that lookup, creation
     * and put for a key happen as one step there.
     */
    protected ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    private static Logger log = LoggerFactory.getLogger(ChatMessageDBRunnable.class);

    private ThreadPoolExecutor writeDBExecutorService;
    protected static final int MIN_USERID = 100000;
    protected static final int DB_REMAINDER = 10000;

    
    
    protected MongoCollection<Document> getCollection(MongoDatabase database, String userId) throws Exception {
    	
  	  String collectionName = getCollectionName(Long.valueOf(userId));
        return database.getCollection(collectionName);
	  }

	  /**
	   * Uses the same rule as the base repository class: 1234567 gives "123" and any id up to
	   * 100000 gives "0".
	   */
	  protected String getCollectionName(long userId) throws Exception {
		  long remainder =0;
		  
		  if(userId >MIN_USERID) {
			  remainder = userId/DB_REMAINDER;
		  }
		  
		  return String.valueOf(remainder);
	  }
	  
	    protected String getCollectionName(String userIdStr) throws Exception {
			  long remainder =0;
			  long userId = Long.valueOf(userIdStr);
			  if(userId >MIN_USERID) {
				  remainder = userId/DB_REMAINDER;
			  }
			  
			  return String.valueOf(remainder);
		  }
    
    /**
     * Core size is one, with up to one thread per processor and idle threads kept for 60 seconds;
     * CallerRunsPolicy runs a refused task on the submitting thread.
     */
    public ChatMessageDBRunnable(MongoDatabase chatMsgDB) {
        this.chatMsgDB = chatMsgDB;
        writeDBExecutorService = new ThreadPoolExecutor(1,
                Runtime.getRuntime().availableProcessors(),
                60, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(),
                DefaultThreadFactory.getInstance("ixtezo-chat-db-pool",8),
                new ThreadPoolExecutor.CallerRunsPolicy());
    }

    /**
     * A name missing from dbMaps is fetched from the database on each call and is not cached.
     */
    public MongoCollection<Document> getMongoCollection(String collectionName) {
        MongoCollection<Document> collection = dbMaps.get(collectionName);
        if (null == collection) {
            collection = chatMsgDB.getCollection(collectionName);
        }
        return collection;
    }


    public void putMessageToTask(ChatMessage message) {
        // direction 0 marks the sender's copy; direction 1 is set on the receiver's copy below.
        Document dbObj = new Document();
        try {
            dbObj.put("message", message.toString());
            dbObj.put("direction", 0);
            // When the two user ids differ they are stored as sender and receiver; for a message
            // to oneself the head's from and to JIDs are used instead.
            if(!message.getFromUserId().equals(message.getToUserId())) {
                dbObj.put("sender", message.getFromUserId());
                dbObj.put("receiver", message.getToUserId());
            }else {
                dbObj.put("sender", message.getMessageHead().getFrom());
                dbObj.put("receiver", message.getMessageHead().getTo());
            }
            dbObj.put("sender_jid", message.getMessageHead().getFrom());
            dbObj.put("receiver_jid", message.getMessageHead().getTo());
            dbObj.put("ts", System.currentTimeMillis());
            dbObj.put("contentType",message.getType());
            dbObj.put("messageId", message.getMessageHead().getMessageId());
            dbObj.put("timeSend", message.getTimeSend());
            dbObj.put("deleteTime", message.getDeleteTime());
            dbObj.put("isRead", 0);
            dbObj.put("isEncrypt", message.isEncrypt());
            dbObj.put("seqNo", message.getSeqNo());
            if(null != message.getContent()) dbObj.put("content", message.getContent());
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
        String key;
        try {
            // The sender's id picks the collection, so from-user 1234567 goes to "123"; an id that
            // does not parse drops the whole message with a log line.
            key  = getCollectionName(message.getFromUserId());
        } catch (NumberFormatException e) {
            log.error("error {} ===> {} ", e.getMessage(), message.toString());
            return;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return;
        }

        // Round-tripping through JSON gives an independent copy, so the replacements below leave
        // dbObj unchanged.
        Document toDbObj = Document.parse(dbObj.toJson());
        toDbObj.replace("direction", 1);

        // For a message from 1234567 to 2345678, dbObj is queued for collection "123" and the
        // swapped copy, with sender 2345678 and receiver 1234567, is queued for "234".
        if(!message.getFromUserId().equals(message.getToUserId())) {
            toDbObj.replace("sender", message.getToUserId());
            toDbObj.replace("receiver", message.getFromUserId());

            try {
                // This branch takes no lock. The existing runnable for the key is reused;
                // otherwise a new one is created, given the document before it is put in the map,
                // and submitted.
                MessageDBInsertRunnable runnable = runableMaps.get(key);
                if (null == runnable) {
                    runnable = new MessageDBInsertRunnable(chatMsgDB, key, null, writeDBExecutorService,
                            (finished) -> {
                                runableMaps.remove(key);
                            });
                    runnable.addMessage(dbObj);
                    runableMaps.put(key, runnable);
                    IMBeanUtils.getIxtezoGroupExecutor().submit(runnable);
                } else {
                    runnable.addMessage(dbObj);
                }
                String tokey;
                try {
                    // The sender's copy is already queued at this point, so a receiver id that
                    // fails to parse loses only the receiver's copy.
                    tokey = getCollectionName(message.getToUserId());
                } catch (NumberFormatException e) {
                    log.error("error {} ===> {} ", e.getMessage(), message.toString());
                    return;
                } catch (Exception e) {
                    log.error(e.getMessage(), e);
                    return;
                }
                MessageDBInsertRunnable toRunnable = runableMaps.get(tokey);
                if (null == toRunnable) {
                    toRunnable = new MessageDBInsertRunnable(chatMsgDB, tokey, null, writeDBExecutorService,
                            (finished) -> {
                                runableMaps.remove(tokey);
                            });
                    toRunnable.addMessage(toDbObj);
                    runableMaps.put(tokey, toRunnable);
                    IMBeanUtils.getIxtezoGroupExecutor().submit(toRunnable);
                } else {
                    toRunnable.addMessage(toDbObj);
                }
            } catch (Exception e) {
                log.error(e.getMessage());
            }
        }else {
            //存在sender和receiver是一样的,表示自己给自己发消息
            // 提交一次可完成
            toDbObj.put("sender", message.getMessageHead().getTo());
            toDbObj.put("receiver", message.getMessageHead().getFrom());

            try {
                // The write lock makes get, create and put one step for this key; the completion
                // callback takes the same lock before removing the key, so it cannot remove the
                // entry partway through that step.
                lock.writeLock().lock();
                MessageDBInsertRunnable runnable = runableMaps.get(key);
                if (null == runnable) {
                    runnable = new MessageDBInsertRunnable(chatMsgDB, key, null, writeDBExecutorService,
                            (finished) -> {
                                lock.writeLock().lock();
                                runableMaps.remove(key);
                                lock.writeLock().unlock();
                            });
                    runnable.addMessage(dbObj);
                    runnable.addMessage(toDbObj);
                    runableMaps.put(key, runnable);
                    IMBeanUtils.getIxtezoGroupExecutor().submit(runnable);
                } else {
                    runnable.addMessage(dbObj);
                    runnable.addMessage(toDbObj);
                }
            } catch (Exception e) {
                log.error(e.getMessage());
            }finally {
                lock.writeLock().unlock();
            }
        }

    }


}
