/*
 * Reply with a list of ChatMessage for one jid and chatType. Like the batch reply it extends
 * AbstractBaseMessage, so it has no MessageHead, and messageId and chatType are its own fields.
 */
package com.ixtezo.imserver.common.message;

import java.util.List;

public class PullMessageHistoryRecordResp extends AbstractBaseMessage {

	private static final long serialVersionUID = 1L;

	private String messageId;
	private byte chatType;
	private String jid;
	private List<ChatMessage> messageList;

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

	public String getJid() {
		return jid;
	}

	public void setJid(String jid) {
		this.jid = jid;
	}

	public List<ChatMessage> getMessageList() {
		return messageList;
	}

	public void setMessageList(List<ChatMessage> messageList) {
		this.messageList = messageList;
	}
}
