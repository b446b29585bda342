/*
 * An ImPacket for the TCP frame codec; it adds only two constructors that pass straight to
 * ImPacket.
 */
package com.ixtezo.imserver.common.tcp;

import com.ixtezo.imserver.common.packets.ImPacket;

public class TcpPacket extends ImPacket {

	private static final long serialVersionUID = 1L;

	public TcpPacket(byte[] bytes) {
		super(bytes);
	}

	public TcpPacket(short command, byte[] bytes) {
		super(command, bytes);
	}

}
