/*
 * Starts a t-io server that binds two asynchronous listeners sharing one channel group, whose
 * threads come from the config's group executor. getServerNode returns null until start runs,
 * because start sets the node and the group that listen uses. The config must be an ImServerConfig
 * whose WebSocket handler is a WsServerAioHandler, or the casts in start fail.
 */
package com.ixtezo.imserver;

import com.ixtezo.imserver.hander.WsServerAioHandler;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.StandardSocketOptions;
import java.nio.channels.AsynchronousChannelGroup;
import java.nio.channels.AsynchronousServerSocketChannel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.tio.core.Node;
import org.tio.server.ServerTioConfig;
import org.tio.server.TioServer;
import org.tio.utils.hutool.StrUtil;

/**
 * One server on two listeners: TCP on the port given to start, and WebSocket on the port of the
 * WsServerConfig that ImServerConfig's WebSocket handler holds. Each listener marks its
 * connections with its protocol through IxtezoAcceptCompletionHandler.
 */
public class IxtezoTioServer extends TioServer {
	private static Logger log = LoggerFactory.getLogger(IxtezoTioServer.class);

	private Node serverNode;

	private AsynchronousChannelGroup channelGroup;

	public IxtezoTioServer(ServerTioConfig serverTioConfig) {
		super(serverTioConfig);
	}

	@Override
	public Node getServerNode() {
		return serverNode;
	}

	@Override
	public void start(String ip, int port) throws IOException {
		serverNode = new Node(ip, port);
		// Created before either listen call, since each opened server socket joins this group.
		channelGroup = AsynchronousChannelGroup.withThreadPool(getServerTioConfig().groupExecutor);
		listen(ip, port, (byte) 1);
		ImServerConfig serverConfig = (ImServerConfig) getServerTioConfig();
		int wsPort = ((WsServerAioHandler) serverConfig.getWsServerAioHandler()).getHttpConfig().getBindPort();
		listen(ip, wsPort, (byte) 2);
		serverConfig.startTime = System.currentTimeMillis();
		log.info("{} listens on TCP {} and WebSocket {}", serverConfig.getName(), port, wsPort);
	}

	private void listen(String ip, int port, byte protocol) throws IOException {
		AsynchronousServerSocketChannel serverSocketChannel = AsynchronousServerSocketChannel.open(channelGroup);
		serverSocketChannel.setOption(StandardSocketOptions.SO_REUSEADDR, true);
		serverSocketChannel.setOption(StandardSocketOptions.SO_RCVBUF, 64 * 1024);
		// A blank ip binds the wildcard address, so the port listens on every local interface.
		InetSocketAddress address = StrUtil.isBlank(ip) ? new InetSocketAddress(port) : new InetSocketAddress(ip, port);
		// A backlog of 0 leaves the pending-connection queue length to the system default.
		serverSocketChannel.bind(address, 0);
		// Accepting starts asynchronously; the handler receives this server as attachment plus the
		// protocol byte, 1 for TCP and 2 for WebSocket.
		serverSocketChannel.accept(this, new IxtezoAcceptCompletionHandler(serverSocketChannel, protocol));
	}

}
