/*
 * Drains a queue of history-message documents into one MongoDB collection in batches. addMessage
 * feeds the queue. run, executed on its own thread, waits for a document, gathers whatever else is
 * queued into a batch and hands the insert to writeDBExecutorService, so the loop never waits on
 * the database. After five seconds with nothing queued, run invokes the optional callback with
 * true and returns, so the task has to be submitted again to resume draining.
 */
package com.ixtezo.imserver.repository.runnable;

import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.InsertManyOptions;
import com.ixtezo.common.core.Callback;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.bson.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 保存历史消息
 * 
 *
 */
public class MessageDBInsertRunnable implements Runnable {
	private String collectionName;
	private BlockingQueue<Document> queue;
	private MongoDatabase msgDatabase;
	private ThreadPoolExecutor writeDBExecutorService;
	private static Logger log = LoggerFactory.getLogger(MessageDBInsertRunnable.class);
	private Callback callback;

	public MessageDBInsertRunnable(MongoDatabase msgDatabase, String collectionName, BlockingQueue<Document> queue,
			ThreadPoolExecutor writeDBExecutorService) {
		this(msgDatabase, collectionName, queue, writeDBExecutorService, null);
	}

	public MessageDBInsertRunnable(MongoDatabase msgDatabase, String collectionName, BlockingQueue<Document> queue,
			ThreadPoolExecutor writeDBExecutorService, Callback callback) {
		this.collectionName = collectionName;
		// A null queue is replaced by an unbounded LinkedBlockingQueue.
		if (null != queue) {
			this.queue = queue;
		} else {
			this.queue = new LinkedBlockingQueue<Document>();
		}
		this.msgDatabase = msgDatabase;
		this.writeDBExecutorService = writeDBExecutorService;
		this.callback = callback;
	}

	public void addMessage(Document chatMessage) {
		this.queue.offer(chatMessage);
	}

	@Override
	public void run() {
		// Unordered, so a document that fails, such as one with a duplicate key, does not stop the
		// rest of its batch from being inserted.
		InsertManyOptions options = new InsertManyOptions().ordered(false);
		try {
			while (true) {
				Document document = queue.poll(5, TimeUnit.SECONDS);
				if (null == document) {
					// 调用回掉
					if(null != callback) {
						callback.execute(true);
					}
					return;
				}
				int count = 0;
				// A new list is built for each batch, so every submitted insert owns its documents
				// while the loop builds the next one.
				List<Document> insertList = new LinkedList<>();
				insertList.add(document);
				++count;
				// The first document counts as 1; the break fires when count reaches 101, after
				// 100 more have been drained.
				while ((document = queue.poll()) != null) {
					insertList.add(document);
					// 每批最多插入101条
					if (100 < ++count) {
						break;
					}
				}
				if (!insertList.isEmpty()) {
					this.writeDBExecutorService.submit(() -> {
						this.msgDatabase.getCollection(collectionName).insertMany(insertList, options);
					});
				}
			}
		} catch (Exception e) {
			// An interrupt during the five-second wait lands here and ends the loop without
			// calling the callback.
			log.error(e.getMessage(), e);
		}
	}
}
