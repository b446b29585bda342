package com.ixtezo.imserver.common.message;

/**
 * A control request to the server; type is one of ServerMessageType.
 */
public class ServerReqMessage extends AbstractMessage {

	private static final long serialVersionUID = 1L;

	private short type;

	public short getType() {
		return type;
	}

	public void setType(short type) {
		this.type = type;
	}
}
