/*
 * Request for the history of one jid, with a size and a time window from startTime to endTime.
 */
package com.ixtezo.imserver.common.message;

public class PullMessageHistoryRecord extends AbstractMessage {

	private static final long serialVersionUID = 1L;

	private String jid;
	/**
	 * size is an int while the times are longs; none of them is checked here.
	 */
	private int size;
	private long startTime;
	private long endTime;

	public String getJid() {
		return jid;
	}

	public void setJid(String jid) {
		this.jid = jid;
	}

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}
}
