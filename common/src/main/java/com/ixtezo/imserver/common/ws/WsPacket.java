package com.ixtezo.imserver.common.ws;

import com.ixtezo.imserver.common.packets.ImPacket;

/**
 * A packet carried in a WebSocket frame, whose payload is the 2-byte command and the body.
 */
public class WsPacket extends ImPacket {

	private static final long serialVersionUID = 1L;

	public WsPacket() {
	}

	public WsPacket(short command, byte[] bytes) {
		super(command, bytes);
	}

}
