package com.ixtezo.imserver.common.ws;

import java.nio.ByteBuffer;

import org.tio.core.ChannelContext;
import org.tio.core.exception.AioDecodeException;
import org.tio.websocket.common.Opcode;

/**
 * Reads one WebSocket frame (RFC 6455) and unmasks its payload. A binary or text payload is the
 * 2-byte command followed by the body; other frames keep their payload as the body. Returns null,
 * and consumes nothing, until the whole frame is in the buffer.
 */
public class WsServerDecoder {

	public static WsRequest decode(ByteBuffer buffer, ChannelContext channelContext) throws AioDecodeException {
		int start = buffer.position();
		if (buffer.remaining() < 2) {
			return null;
		}
		byte first = buffer.get();
		byte second = buffer.get();
		boolean masked = (second & 0x80) != 0;
		long payloadLength = second & 0x7F;
		int extra = payloadLength == 126 ? 2 : payloadLength == 127 ? 8 : 0;
		if (buffer.remaining() < extra + (masked ? 4 : 0)) {
			buffer.position(start);
			return null;
		}
		if (extra == 2) {
			payloadLength = buffer.getShort() & 0xFFFF;
		} else if (extra == 8) {
			payloadLength = buffer.getLong();
		}
		byte[] mask = new byte[4];
		if (masked) {
			buffer.get(mask);
		}
		if (buffer.remaining() < payloadLength) {
			buffer.position(start);
			return null;
		}
		byte[] payload = new byte[(int) payloadLength];
		buffer.get(payload);
		if (masked) {
			for (int i = 0; i < payload.length; i++) {
				payload[i] = (byte) (payload[i] ^ mask[i % 4]);
			}
		}
		Opcode opcode = Opcode.valueOf((byte) (first & 0x0F));
		WsRequest wsRequest = new WsRequest();
		wsRequest.setWsOpcode(opcode);
		if ((opcode == Opcode.BINARY || opcode == Opcode.TEXT) && payload.length >= 2) {
			wsRequest.setCommand(ByteBuffer.wrap(payload).getShort());
			byte[] body = new byte[payload.length - 2];
			System.arraycopy(payload, 2, body, 0, body.length);
			wsRequest.setBytes(body);
		} else {
			wsRequest.setBytes(payload);
		}
		return wsRequest;
	}

}
