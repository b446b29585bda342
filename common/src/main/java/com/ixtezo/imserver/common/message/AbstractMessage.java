/*
 * Adds an optional MessageHead to the base message.
 */
package com.ixtezo.imserver.common.message;

/**
 * A message that carries a head.
 */
public abstract class AbstractMessage extends AbstractBaseMessage {

	private static final long serialVersionUID = 1L;

	/**
	 * Stays null until createMessageHead or setMessageHead is called.
	 */
	private MessageHead messageHead;

	/**
	 * Replaces any earlier head with a fresh empty one and returns it for filling.
	 */
	public MessageHead createMessageHead() {
		this.messageHead = new MessageHead();
		return this.messageHead;
	}

	public MessageHead getMessageHead() {
		return messageHead;
	}

	public void setMessageHead(MessageHead messageHead) {
		this.messageHead = messageHead;
	}
}
