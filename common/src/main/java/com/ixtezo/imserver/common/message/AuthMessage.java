/*
 * Plain data holder for the fields of a login request, with no logic of its own.
 */
package com.ixtezo.imserver.common.message;

/**
 * Login of a connection; version 1 marks a mobile client.
 */
public class AuthMessage extends AbstractMessage {

	private static final long serialVersionUID = 1L;

	/**
	 * Each field starts as null or 0 and keeps whatever a setter puts in; nothing here checks
	 * them.
	 */
	private String token;
	private String password;
	private String deviceId;
	private short version;

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public short getVersion() {
		return version;
	}

	public void setVersion(short version) {
		this.version = version;
	}
}
