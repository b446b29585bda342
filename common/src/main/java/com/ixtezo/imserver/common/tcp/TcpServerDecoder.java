package com.ixtezo.imserver.common.tcp;

import java.nio.ByteBuffer;

import org.tio.core.ChannelContext;
import org.tio.core.exception.AioDecodeException;

/**
 * Reads one frame written by TcpServerEncoder. Returns null, and consumes nothing, until the whole
 * frame is in the buffer.
 */
public class TcpServerDecoder {

	public static TcpPacket decode(ByteBuffer buffer, ChannelContext channelContext) throws AioDecodeException {
		if (buffer.remaining() < TcpServerEncoder.HEADER_LENGTH) {
			return null;
		}
		int start = buffer.position();
		int bodyLength = buffer.getInt(start);
		if (buffer.remaining() < TcpServerEncoder.HEADER_LENGTH + bodyLength) {
			return null;
		}
		buffer.position(start + 4);
		short command = buffer.getShort();
		byte[] body = new byte[bodyLength];
		buffer.get(body);
		return new TcpPacket(command, body);
	}

}
