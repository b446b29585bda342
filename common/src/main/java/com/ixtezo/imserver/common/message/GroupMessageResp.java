/*
 * Answer about a group named by jid, with an exit flag and a status byte.
 */
package com.ixtezo.imserver.common.message;

public class GroupMessageResp extends AbstractMessage {

	private static final long serialVersionUID = 1L;

	private String jid;
	/**
	 * exit defaults to false and status to 0 until they are set.
	 */
	private boolean exit;
	private byte status;

	public String getJid() {
		return jid;
	}

	public void setJid(String jid) {
		this.jid = jid;
	}

	public boolean isExit() {
		return exit;
	}

	public void setExit(boolean exit) {
		this.exit = exit;
	}

	public byte getStatus() {
		return status;
	}

	public void setStatus(byte status) {
		this.status = status;
	}
}
