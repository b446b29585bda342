package com.ixtezo.imserver.common.message;

/**
 * Joins a group; with seconds above 0 the history of that many milliseconds back follows.
 */
public class JoinGroupMessage extends AbstractMessage {

	private static final long serialVersionUID = 1L;

	private String jid;
	private long seconds;

	public String getJid() {
		return jid;
	}

	public void setJid(String jid) {
		this.jid = jid;
	}

	public long getSeconds() {
		return seconds;
	}

	public void setSeconds(long seconds) {
		this.seconds = seconds;
	}
}
