package com.ixtezo.imserver.common.tcp;

import com.ixtezo.imserver.common.packets.ImPacket;

import java.nio.ByteBuffer;

import org.tio.core.ChannelContext;
import org.tio.core.TioConfig;

/**
 * Writes a frame: a 4-byte body length, a 2-byte command, then the body, all big-endian.
 */
public class TcpServerEncoder {

	public static final int HEADER_LENGTH = 6;

	public static ByteBuffer encode(ImPacket packet, TioConfig tioConfig, ChannelContext channelContext) {
		byte[] body = packet.getBytes();
		int bodyLength = null == body ? 0 : body.length;
		ByteBuffer buffer = ByteBuffer.allocate(HEADER_LENGTH + bodyLength);
		buffer.putInt(bodyLength);
		buffer.putShort(packet.getCommand());
		if (null != body) {
			buffer.put(body);
		}
		buffer.flip();
		return buffer;
	}

}
