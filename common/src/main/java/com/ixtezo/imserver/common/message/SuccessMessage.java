/*
 * A success reply carrying one seqNo, 0 until setSeqNo is called.
 */
package com.ixtezo.imserver.common.message;

public class SuccessMessage extends AbstractMessage {

	private static final long serialVersionUID = 1L;

	private long seqNo;

	public long getSeqNo() {
		return seqNo;
	}

	public void setSeqNo(long seqNo) {
		this.seqNo = seqNo;
	}
}
