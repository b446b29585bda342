package com.ixtezo.imserver.common.packets;

import com.ixtezo.imserver.common.message.ChatMessage;
import com.ixtezo.imserver.common.proto.MessageProBuf;
import com.ixtezo.imserver.common.utils.ProBufUtils;

import org.tio.core.intf.Packet;

/**
 * A packet of the IM protocol: a command and its encoded body.
 */
public class ImPacket extends Packet implements IPacket {

	private static final long serialVersionUID = 1L;

	protected short command;

	protected byte[] bytes;

	protected ChatMessage message;

	public ImPacket() {
	}

	public ImPacket(byte[] bytes) {
		this.bytes = bytes;
	}

	public ImPacket(short command, byte[] bytes) {
		this.command = command;
		this.bytes = bytes;
	}

	@Override
	public short getCommand() {
		return command;
	}

	public void setCommand(short command) {
		this.command = command;
	}

	public byte[] getBytes() {
		return bytes;
	}

	public void setBytes(byte[] bytes) {
		this.bytes = bytes;
	}

	/**
	 * The message set on the packet. A chat packet (command 10) without one decodes it from its
	 * body once.
	 */
	@Override
	public ChatMessage getMessage() {
		if (null == message && 10 == command && null != bytes) {
			message = (ChatMessage) ProBufUtils.decoderMessageBody(bytes, MessageProBuf.ChatMessage.getDescriptor(), ChatMessage.class);
		}
		return message;
	}

	public void setMessage(ChatMessage message) {
		this.message = message;
	}

	/**
	 * Drops the body once a handler has decoded it.
	 */
	public void releaseMessageBody() {
		this.bytes = null;
	}

}
