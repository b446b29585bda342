/*
 * Plain data: a short error code and an argument string, 0 and null until a setter runs.
 */
package com.ixtezo.imserver.common.message;

public class ErrorMessage extends AbstractMessage {

	private static final long serialVersionUID = 1L;

	private short code;
	private String arg;

	public short getCode() {
		return code;
	}

	public void setCode(short code) {
		this.code = code;
	}

	public String getArg() {
		return arg;
	}

	public void setArg(String arg) {
		this.arg = arg;
	}
}
