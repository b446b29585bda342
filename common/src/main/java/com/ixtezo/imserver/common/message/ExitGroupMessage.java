/*
 * Carries one jid and nothing else; no checks on it.
 */
package com.ixtezo.imserver.common.message;

public class ExitGroupMessage extends AbstractMessage {

	private static final long serialVersionUID = 1L;

	private String jid;

	public String getJid() {
		return jid;
	}

	public void setJid(String jid) {
		this.jid = jid;
	}
}
