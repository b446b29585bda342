package com.ixtezo.imserver.common.message;

/**
 * A reply a handler returns: the command and the encoded body.
 */
public class PacketVO {

	private short cmd;
	private byte[] bytes;

	public short getCmd() {
		return cmd;
	}

	public void setCmd(short cmd) {
		this.cmd = cmd;
	}

	public byte[] getBytes() {
		return bytes;
	}

	public void setBytes(byte[] bytes) {
		this.bytes = bytes;
	}
}
