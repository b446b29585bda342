package com.ixtezo.imserver.common.message;

/**
 * A receipt; messageId names one message or several joined with commas.
 */
public class MessageReceiptStatus extends AbstractMessage {

	private static final long serialVersionUID = 1L;

	private String messageId;

	public String getMessageId() {
		return messageId;
	}

	public void setMessageId(String messageId) {
		this.messageId = messageId;
	}
}
