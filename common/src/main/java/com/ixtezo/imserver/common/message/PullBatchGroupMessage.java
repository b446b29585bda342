/*
 * Asks for messages of several groups at once, with one endTime for the whole batch; each list
 * item packs its values into one comma-separated string.
 */
package com.ixtezo.imserver.common.message;

import java.util.List;

/**
 * Items of jidList are "jid,lastTime" or "jid,0,lastSeqNo".
 */
public class PullBatchGroupMessage extends AbstractMessage {

	private static final long serialVersionUID = 1L;

	private List<String> jidList;
	private long endTime;

	public List<String> getJidList() {
		return jidList;
	}

	public void setJidList(List<String> jidList) {
		this.jidList = jidList;
	}

	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}
}
