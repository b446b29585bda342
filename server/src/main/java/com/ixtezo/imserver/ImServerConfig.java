/*
 * Server configuration that, besides the default handler and listener passed to the parent, builds
 * its own WebSocket handler and TCP handler and exposes them through getters for the accept path
 * to attach per connection.
 */
package com.ixtezo.imserver;

import com.ixtezo.imserver.common.ws.WsMsgHandler;
import com.ixtezo.imserver.common.ws.WsServerConfig;
import com.ixtezo.imserver.hander.ImServerHandler;
import com.ixtezo.imserver.hander.TcpServerHandler;
import com.ixtezo.imserver.hander.WsServerAioHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.tio.server.ServerTioConfig;
import org.tio.server.intf.ServerAioHandler;
import org.tio.server.intf.ServerAioListener;

/**
 * Holds one handler per protocol, TCP and WebSocket. Each accepted connection picks one of them by
 * protocol in IxtezoAcceptCompletionHandler.
 */
public class ImServerConfig extends ServerTioConfig {
	private Logger log = LoggerFactory.getLogger(ImServerConfig.class);

	private ServerAioHandler wsServerAioHandler = null;

	/**
	 * Stays null unless setWsServerAioListener is called.
	 */
	private ServerAioListener wsServerAioListener = null;

	private ServerAioHandler tcpServerAioHandler = null;
	
	/**
	 * Equal to the number of processors available to the JVM when the class is loaded.
	 */
	public static final int CORE_POOL_SIZE = Runtime.getRuntime().availableProcessors();
	
	public static final int QUEUE_MAX_SIZE = 50000000;

	/**
	 * The handler and listener passed in become the parent's defaults, and both protocol handlers
	 * are created anew on each construction.
	 */
	public ImServerConfig(ImServerHandler imServerAioHandler,ServerAioListener imServerAioListener) {
		super("Ixtezo IM Server",imServerAioHandler,imServerAioListener);

		// WebSocket settings come from fixed constructor arguments, not from outside
		// configuration.
		WsServerConfig wsServerConfig = new WsServerConfig(5280,true);

		this.wsServerAioHandler = new WsServerAioHandler(wsServerConfig, new WsMsgHandler());
		this.tcpServerAioHandler = new TcpServerHandler();
	}

	public ServerAioListener getWsServerAioListener() {
		return wsServerAioListener;
	}

	public void setWsServerAioListener(ServerAioListener wsServerAioListener) {
		this.wsServerAioListener = wsServerAioListener;
	}

	public ServerAioHandler getWsServerAioHandler() {
		return wsServerAioHandler;
	}

	public void setWsServerAioHandler(ServerAioHandler wsServerAioHandler) {
		this.wsServerAioHandler = wsServerAioHandler;
	}

	public ServerAioHandler getTcpServerAioHandler() {
		return tcpServerAioHandler;
	}

}
