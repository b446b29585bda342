/*
 * Routes each chat message by chat type and message type. Single chats (1) and rooms (2) are
 * filtered, queued to their archive writer when the config allows, and buffered as the
 * conversation's last chat, which a scheduled task flushes every five seconds. initDatabase must
 * run before initialize, because initialize schedules the writer that initDatabase creates.
 */
package com.ixtezo.imserver.repository;

import com.mongodb.client.MongoDatabase;
import com.ixtezo.imserver.CoreService;
import com.ixtezo.imserver.common.AbstractService;
import com.ixtezo.imserver.common.message.ChatMessage;
import com.ixtezo.imserver.repository.runnable.ChatMessageDBRunnable;
import com.ixtezo.imserver.repository.runnable.GroupMessageDBRunnable;
import com.ixtezo.imserver.repository.runnable.LastMessageDBRunnable;
import com.ixtezo.imserver.service.IMBeanUtils;

import java.util.concurrent.TimeUnit;

/**
 * 消息存档: hands each chat message to the batch writers of the single-chat and group
 * archives, and keeps the last chat of each conversation, flushed every few seconds.
 */
public class MessageStoreRepositry extends AbstractService {

	private static final long LAST_CHAT_FLUSH_SECONDS = 5;

	private ChatMessageDBRunnable chatMessageDBRunnable;

	private GroupMessageDBRunnable groupMessageDBRunnable;

	private LastMessageDBRunnable lastMessageDBRunnable;

	/**
	 * Creates the writers once; a later call changes nothing.
	 */
	public synchronized void initDatabase(MongoDatabase chatMsgDB, MongoDatabase mucdb) {
		// All three writers are assigned together, so checking one covers them all.
		if (null != chatMessageDBRunnable) {
			return;
		}
		chatMessageDBRunnable = new ChatMessageDBRunnable(chatMsgDB);
		groupMessageDBRunnable = new GroupMessageDBRunnable(mucdb);
		lastMessageDBRunnable = new LastMessageDBRunnable();
	}

	@Override
	public boolean initialize() {
		// The delay counts from the end of one flush, so a slow flush never overlaps the next.
		IMBeanUtils.getBeanManager().getScheduledExecutorService().scheduleWithFixedDelay(lastMessageDBRunnable,
				LAST_CHAT_FLUSH_SECONDS, LAST_CHAT_FLUSH_SECONDS, TimeUnit.SECONDS);
		return true;
	}

	public void offerMessage(ChatMessage message) {
		if (1 == message.getMessageHead().getChatType()) {
			storeChatMessage(message);
		} else if (2 == message.getMessageHead().getChatType()) {
			storeGroupMessage(message);
		}
	}

	private void storeChatMessage(ChatMessage model) {
		if (0 == model.getType()) {
			return;
		}
		// Type 26 only updates read status, keyed by the content, and is neither archived nor kept
		// as last chat.
		if (26 == model.getType()) {
			IMBeanUtils.getMessageRepository().updateMsgReadStatus(Long.valueOf(model.getFromUserId()), model.getContent());
			return;
		}
		// 好友消息
		if (5 == (model.getType() / 100)) {
			String from = model.getMessageHead().getFrom();
			String sender = CoreService.parseBareUserId(from);
			String receiver = CoreService.parseBareUserId(model.getMessageHead().getTo());
			IMBeanUtils.getBeanManager().getNewFirendRepository().saveNewFirendRecord(sender, receiver, from, model.getType(),
					model.getContent());
			return;
		}
		if (9 == (model.getType() / 100)) {
			return;
		}
		// Order matters, because the 5xx and 9xx checks above run first. For example, 150 is
		// dropped, while 120 and 202 are kept.
		if (120 < model.getType() && 202 != model.getType()) {
			return;
		}
		if (IMBeanUtils.getImconfig().isSaveChatMsg()) {
			chatMessageDBRunnable.putMessageToTask(model);
		}
		// Buffered even when archiving is off.
		lastMessageDBRunnable.putLastChat(model);
	}

	private void storeGroupMessage(ChatMessage model) {
		// 群已读
		if (0 == model.getType() || 26 == model.getType()) {
			return;
		}
		if (IMBeanUtils.getImconfig().isSaveMucMsg()) {
			groupMessageDBRunnable.putMessageToTask(model);
		}
		lastMessageDBRunnable.putLastChat(model);
	}

}
