package com.ixtezo.imserver.common.ws;

import org.tio.websocket.common.Opcode;

/**
 * A frame received from a client, or the marker of a finished upgrade.
 */
public class WsRequest extends WsPacket {

	private static final long serialVersionUID = 1L;

	private boolean handShake = false;

	private Opcode wsOpcode;

	private byte[] wsBytes;

	public void setHandShake(boolean handShake) {
		this.handShake = handShake;
	}

	public Opcode getWsOpcode() {
		return wsOpcode;
	}

	public void setWsOpcode(Opcode wsOpcode) {
		this.wsOpcode = wsOpcode;
	}

	public void setWSBytes(byte[] wsBytes) {
		this.wsBytes = wsBytes;
	}

}
