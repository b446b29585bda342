/*
 * Holds one record's values as plain mutable fields, each with a getter and setter, and no
 * validation or derived logic, so each getter returns exactly what its setter last stored.
 */
package com.ixtezo.imserver.repository;

/**
 * Only the implicit no-argument constructor exists, so strings start as null, numbers as zero and
 * encrypt as false until the setters run.
 */
public class LastChatModel {
	private String  content;
	private int  type;
	private long  timeSend;
	private String userId;
	private String jid;
	/**
	 * Kept as an int rather than a boolean, so any integer is accepted and stored unchanged.
	 */
	private int isRoom;
	private boolean encrypt;
	private String messageId;
	private String from;
	private String to;
	private String fromUserName;
	private String toUserName;
	/**
	 * Callers holding an int must cast to byte, which keeps only the low eight bits.
	 */
	private byte encryptType;
	private long seqNo;
	public void setContent(String content) {
		this.content = content;
	}
	public void setType(int type) {
		this.type = type;
	}
	public void setTimeSend(long timeSend) {
		this.timeSend = timeSend;
	}
	public void setUserId(String userId) {
		this.userId = userId;
	}
	public void setJid(String jid) {
		this.jid = jid;
	}
	public void setIsRoom(int isRoom) {
		this.isRoom = isRoom;
	}
	public void setEncrypt(boolean encrypt) {
		this.encrypt = encrypt;
	}
	public void setMessageId(String messageId) {
		this.messageId = messageId;
	}
	public void setFrom(String from) {
		this.from = from;
	}
	public void setTo(String to) {
		this.to = to;
	}
	public void setFromUserName(String fromUserName) {
		this.fromUserName = fromUserName;
	}
	public void setToUserName(String toUserName) {
		this.toUserName = toUserName;
	}
	public void setEncryptType(byte encryptType) {
		this.encryptType = encryptType;
	}
	public String getContent() {
		return content;
	}
	public int getType() {
		return type;
	}
	public long getTimeSend() {
		return timeSend;
	}
	public String getUserId() {
		return userId;
	}
	public String getJid() {
		return jid;
	}
	public int getIsRoom() {
		return isRoom;
	}
	/**
	 * Under JavaBeans naming this boolean getter exposes the property as encrypt, while getIsRoom
	 * exposes isRoom.
	 */
	public boolean isEncrypt() {
		return encrypt;
	}
	public String getMessageId() {
		return messageId;
	}
	public String getFrom() {
		return from;
	}
	public String getTo() {
		return to;
	}
	public String getFromUserName() {
		return fromUserName;
	}
	public String getToUserName() {
		return toUserName;
	}
	public byte getEncryptType() {
		return encryptType;
	}
	/**
	 * Stays 0 unless set.
	 */
	public void setSeqNo(long seqNo) {
		this.seqNo = seqNo;
	}
	public long getSeqNo() {
		return seqNo;
	}
	
	
}
