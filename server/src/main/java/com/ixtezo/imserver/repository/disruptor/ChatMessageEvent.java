/*
 * Mutable holder for one ChatMessage. toString gives "null" while no message is set.
 */
package com.ixtezo.imserver.repository.disruptor;

import com.ixtezo.imserver.common.message.ChatMessage;

/**
 * A ring slot holding one chat message.
 */
public class ChatMessageEvent {

	private ChatMessage message;

	public ChatMessage getMessage() {
		return message;
	}

	public void setMessage(ChatMessage message) {
		this.message = message;
	}

	@Override
	public String toString() {
		return String.valueOf(message);
	}

}
