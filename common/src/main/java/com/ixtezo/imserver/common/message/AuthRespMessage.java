/*
 * Data holder for the login answer, with the status coded as a single byte.
 */
package com.ixtezo.imserver.common.message;

/**
 * Answer to a login: status 1 success, 0 failure (arg says why), 2 another resource went away.
 */
public class AuthRespMessage extends AbstractMessage {

	private static final long serialVersionUID = 1L;

	/**
	 * The default 0 reads as failure when no status is set.
	 */
	private byte status;
	private String token;
	private String resources;
	private String arg;

	public byte getStatus() {
		return status;
	}

	public void setStatus(byte status) {
		this.status = status;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getResources() {
		return resources;
	}

	public void setResources(String resources) {
		this.resources = resources;
	}

	public String getArg() {
		return arg;
	}

	public void setArg(String arg) {
		this.arg = arg;
	}
}
