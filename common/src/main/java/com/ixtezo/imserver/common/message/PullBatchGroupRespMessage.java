/*
 * Reply for one jid of a batch pull, with a count and the stored messages as OffChatMessage items.
 * It extends AbstractBaseMessage rather than AbstractMessage, so it has no MessageHead and carries
 * its own messageId.
 */
package com.ixtezo.imserver.common.message;

import java.util.List;

public class PullBatchGroupRespMessage extends AbstractBaseMessage {

	private static final long serialVersionUID = 1L;

	private String messageId;
	private String jid;
	private long count;
	private List<OffChatMessage> messageList;

	public String getMessageId() {
		return messageId;
	}

	public void setMessageId(String messageId) {
		this.messageId = messageId;
	}

	public String getJid() {
		return jid;
	}

	public void setJid(String jid) {
		this.jid = jid;
	}

	public long getCount() {
		return count;
	}

	public void setCount(long count) {
		this.count = count;
	}

	public List<OffChatMessage> getMessageList() {
		return messageList;
	}

	public void setMessageList(List<OffChatMessage> messageList) {
		this.messageList = messageList;
	}
}
