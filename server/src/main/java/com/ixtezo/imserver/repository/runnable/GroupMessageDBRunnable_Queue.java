/*
 * Buffers group chat documents in one queue per room and writes them to MongoDB in batches.
 * putMessageToTask builds the document, appends it to the room's queue from the inherited maps and
 * passes that queue to addMsg under the room JID, all while holding the write lock. runTask walks
 * every room, drains a batch into one insertMany on "mucmsg_" plus the room JID, removes rooms
 * whose queue is empty and requeues unwritten documents after a failed insert. Each room is
 * drained under the read lock, so puts and drains exclude each other.
 */
package com.ixtezo.imserver.repository.runnable;

import com.mongodb.MongoBulkWriteException;
import com.mongodb.client.MongoDatabase;
import com.ixtezo.imserver.common.message.ChatMessage;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.bson.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.tio.utils.thread.pool.DefaultThreadFactory;

public class GroupMessageDBRunnable_Queue extends BaseRepositoryMapRunnable<Queue<Document>> {

    private MongoDatabase mucMsgDB;
    protected ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    private static Logger log = LoggerFactory.getLogger(GroupMessageDBRunnable_Queue.class);
    private static final String MUCMsg_ = "mucmsg_";
    private ThreadPoolExecutor writeDBExecutorService = null;


    public GroupMessageDBRunnable_Queue(MongoDatabase mucMsgDB) {
        this.mucMsgDB = mucMsgDB;
        // Core size is one thread and the maximum is eight, with an unbounded task queue;
        // CallerRunsPolicy runs a refused task on the caller.
        writeDBExecutorService = new ThreadPoolExecutor(1, 8, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), DefaultThreadFactory.getInstance("ixtezo-group-db-runnable"), new ThreadPoolExecutor.CallerRunsPolicy());
    }

    public void start() {

    }

    /**
     * Unlike GroupMessageDBRunnable, the document built here has no seqNo field.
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
                if (null != message.getContent()) dbObj.put("content", message.getContent());
            } catch (Exception e) {
                log.error(e.getMessage(), e);
            }

            try {
                // The write lock excludes runTask, which holds the read lock while it drains a
                // room and removes an empty one, so a document is never added to a queue whose
                // entry is being removed.
                lock.writeLock().lock();
                Queue<Document> list = maps.get(roomJid);
                // A new queue is made only when the room has none; addMsg is called with the queue
                // in both cases.
                if (null == list) {
                    list = new ConcurrentLinkedQueue<>();
                }
                list.add(dbObj);
                addMsg(roomJid, list);
            } catch (Exception e) {
                log.error(e.getMessage());
            } finally {
                lock.writeLock().unlock();
            }
        }catch (Exception e){
            log.error(e.getMessage(), e);
        }
    }

    /**
     * Each call visits every room once and writes at most one batch per room.
     */
    @Override
    public void runTask() {
        try {
            Queue<Document> list = null;
            Iterator<Map.Entry<String, Queue<Document>>> iterator = maps.entrySet().iterator();
                int count = 0;
                Document document = null;

                // every room queue is drained per call, up to 101 documents each
                while (iterator.hasNext()) {
                    try {
                        Map.Entry<String, Queue<Document>> entry = iterator.next();
                        list = entry.getValue();
                        document = null;
                        // The lock is taken per room, so puts wait only while a single room's
                        // batch is drained and inserted.
                        lock.readLock().lock();
                        count = 0;
                        // An empty queue means the room is idle, so its entry is removed from maps
                        // and the next put creates a fresh queue.
                        if ((document = list.poll()) == null) {
                            iterator.remove();
                            continue;
                        }

                        List<Document> insertList = new ArrayList<>();
                        insertList.add(document);
                        count++;

                        while ((document = list.poll()) != null) {
                            insertList.add(document);
                            // count is 1 after the first poll and grows with each added document;
                            // adding the 101st makes ++count 101, which exceeds 100 and ends the
                            // batch, leaving the rest for a later call.
                            if (100 < ++count) {
                                break;
                            }
                        }

                        if (!insertList.isEmpty()) {
                            try {
                                // For example, a batch of 10 refused at index 3 leaves documents 0
                                // to 2 written, document 3 dropped, and 4 to 9 appended at the
                                // tail after the documents still waiting.
                                mucMsgDB.getCollection(MUCMsg_ + entry.getKey()).insertMany(insertList);
                            } catch (MongoBulkWriteException e) {
                                // The documents before the refused one are written; the ones after it
                                // go back to the queue for a later call.
                                list.addAll(insertList.subList(e.getWriteErrors().get(0).getIndex() + 1, insertList.size()));
                                // Rethrowing passes the error to the per-room catch, which logs it
                                // and moves on to the next room.
                                throw e;
                            } catch (RuntimeException e) {
                                // Nothing is known to be written, so the whole batch goes back.
                                list.addAll(insertList);
                                throw e;
                            }
                        }
                    } catch (Exception e) {
                        // A failure for one room is logged and does not stop the loop over the
                        // other rooms.
                        log.error(e.getMessage(), e);
                    } finally {
                        lock.readLock().unlock();
                    }
                }
        }catch (Exception e){
            log.error(e.getMessage(), e);
        }
    }
}
