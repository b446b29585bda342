package com.ixtezo.imserver.common.message;

/**
 * Addressing of a message: from and to are jids such as "10001/android", chatType is 1 single
 * chat, 2 group, 3 broadcast and 10 server reply.
 */
public class MessageHead extends AbstractBaseMessage {

	private static final long serialVersionUID = 1L;

	private String from;
	private String to;
	private String messageId;
	private byte chatType;

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public String getTo() {
		return to;
	}

	public void setTo(String to) {
		this.to = to;
	}

	public String getMessageId() {
		return messageId;
	}

	public void setMessageId(String messageId) {
		this.messageId = messageId;
	}

	public byte getChatType() {
		return chatType;
	}

	public void setChatType(byte chatType) {
		this.chatType = chatType;
	}
}
