package com.ixtezo.imserver.common.ws;

/**
 * The WebSocket listener's port, and the charset the upgrade request is read in.
 */
public class WsServerConfig {

	private int bindPort;

	private boolean useSession;

	private String charset = "utf-8";

	public WsServerConfig(int bindPort, boolean useSession) {
		this.bindPort = bindPort;
		this.useSession = useSession;
	}

	public int getBindPort() {
		return bindPort;
	}

	public String getCharset() {
		return charset;
	}

}
