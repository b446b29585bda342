/*
 * Data holder for one chat message: sender and receiver, content and type, numbering and timing,
 * encryption, an attached file and a read-delete flag. clone returns a ChatMessage without a cast.
 */
package com.ixtezo.imserver.common.message;

/**
 * A chat message. seqNo stays -1 until the server numbers the message.
 */
public class ChatMessage extends AbstractMessage {

	private static final long serialVersionUID = 1L;

	private String fromUserId;
	private String fromUserName;
	private String toUserId;
	private String toUserName;
	private String content;
	private short type;
	/**
	 * -1 is the only default that differs from Java's zero, so code can tell an unnumbered message
	 * from one numbered 0.
	 */
	private long seqNo = -1;
	private long timeSend;
	private long deleteTime;
	/**
	 * encrypt and encryptType are set separately; nothing here keeps the two consistent.
	 */
	private boolean encrypt;
	private byte encryptType;
	private String objectId;
	private String fileName;
	private boolean readDel;

	/**
	 * Object.clone copies fields shallowly. This class's own fields are primitives and strings,
	 * but the MessageHead inherited from AbstractMessage is the same object in both, so setting
	 * fields on it changes both, while setMessageHead on the copy does not. Throws
	 * CloneNotSupportedException unless a superclass makes the class Cloneable.
	 */
	@Override
	public ChatMessage clone() throws CloneNotSupportedException {
		return (ChatMessage) super.clone();
	}

	public String getFromUserId() {
		return fromUserId;
	}

	public void setFromUserId(String fromUserId) {
		this.fromUserId = fromUserId;
	}

	public String getFromUserName() {
		return fromUserName;
	}

	public void setFromUserName(String fromUserName) {
		this.fromUserName = fromUserName;
	}

	public String getToUserId() {
		return toUserId;
	}

	public void setToUserId(String toUserId) {
		this.toUserId = toUserId;
	}

	public String getToUserName() {
		return toUserName;
	}

	public void setToUserName(String toUserName) {
		this.toUserName = toUserName;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public short getType() {
		return type;
	}

	public void setType(short type) {
		this.type = type;
	}

	public long getSeqNo() {
		return seqNo;
	}

	public void setSeqNo(long seqNo) {
		this.seqNo = seqNo;
	}

	public long getTimeSend() {
		return timeSend;
	}

	public void setTimeSend(long timeSend) {
		this.timeSend = timeSend;
	}

	public long getDeleteTime() {
		return deleteTime;
	}

	public void setDeleteTime(long deleteTime) {
		this.deleteTime = deleteTime;
	}

	public boolean isEncrypt() {
		return encrypt;
	}

	public void setEncrypt(boolean encrypt) {
		this.encrypt = encrypt;
	}

	public byte getEncryptType() {
		return encryptType;
	}

	public void setEncryptType(byte encryptType) {
		this.encryptType = encryptType;
	}

	public String getObjectId() {
		return objectId;
	}

	public void setObjectId(String objectId) {
		this.objectId = objectId;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public boolean isReadDel() {
		return readDel;
	}

	public void setReadDel(boolean readDel) {
		this.readDel = readDel;
	}
}
