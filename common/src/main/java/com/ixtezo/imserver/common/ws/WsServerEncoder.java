/*
 * Builds a server-to-client WebSocket frame: one header byte, a length in the shortest of the
 * three forms with the mask bit clear, then the command and the body. The result is flipped and
 * ready to write.
 */
package com.ixtezo.imserver.common.ws;

import java.nio.ByteBuffer;

import org.tio.core.ChannelContext;
import org.tio.core.TioConfig;
import org.tio.websocket.common.Opcode;

/**
 * Writes a packet as one unmasked binary frame whose payload is the 2-byte command and the body.
 */
public class WsServerEncoder {

	public static ByteBuffer encode(WsPacket packet, TioConfig tioConfig, ChannelContext channelContext) {
		byte[] body = packet.getBytes();
		int payloadLength = 2 + (null == body ? 0 : body.length);
		// The payload length counts the 2-byte command. A 300-byte body gives 302, so it needs the
		// 2-byte extended length.
		int extra = payloadLength < 126 ? 0 : payloadLength <= 0xFFFF ? 2 : 8;
		// For that 300-byte body this is 2 + 2 + 302 = 306 bytes.
		ByteBuffer buffer = ByteBuffer.allocate(2 + extra + payloadLength);
		buffer.put((byte) (0x80 | Opcode.BINARY.getCode()));
		if (extra == 0) {
			// A length under 126 fits in the 7-bit field, so this byte is the length itself.
			buffer.put((byte) payloadLength);
		} else if (extra == 2) {
			buffer.put((byte) 126);
			buffer.putShort((short) payloadLength);
		} else {
			buffer.put((byte) 127);
			buffer.putLong(payloadLength);
		}
		buffer.putShort(packet.getCommand());
		if (null != body) {
			buffer.put(body);
		}
		// Flipping sets the limit to the bytes written, so the caller reads the whole frame from
		// position 0.
		buffer.flip();
		return buffer;
	}

}
