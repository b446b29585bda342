package com.ixtezo.imserver.common;

import org.tio.server.intf.ServerAioHandler;

/**
 * What one connection keeps: the handler of the protocol it speaks.
 */
public class ImSessionContext {

	private ServerAioHandler protocolHandler;

	public ServerAioHandler getProtocolHandler() {
		return protocolHandler;
	}

	public void setProtocolHandler(ServerAioHandler protocolHandler) {
		this.protocolHandler = protocolHandler;
	}

}
