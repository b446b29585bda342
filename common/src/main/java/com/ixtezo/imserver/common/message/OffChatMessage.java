package com.ixtezo.imserver.common.message;

/**
 * A stored chat message sent later; offend marks the last one of a batch.
 */
public class OffChatMessage extends ChatMessage {

	private static final long serialVersionUID = 1L;

	private boolean offend;

	public boolean isOffend() {
		return offend;
	}

	public void setOffend(boolean offend) {
		this.offend = offend;
	}
}
