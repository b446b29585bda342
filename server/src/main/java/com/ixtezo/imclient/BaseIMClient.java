package com.ixtezo.imclient;

import com.ixtezo.imserver.common.message.ChatMessage;
import com.ixtezo.imserver.common.proto.MessageProBuf;
import com.ixtezo.imserver.common.tcp.TcpPacket;
import com.ixtezo.imserver.common.utils.ProBufUtils;
import com.ixtezo.imserver.common.utils.StringUtils;

import org.tio.client.ClientChannelContext;
import org.tio.client.ClientTioConfig;
import org.tio.client.TioClient;
import org.tio.core.Node;
import org.tio.core.Tio;

/**
 * One client connection of a user and resource to the server, over the TCP frame.
 */
public class BaseIMClient {

	/**
	 * The name under which the client is kept on its t-io config, for the listener.
	 */
	public static final String IM_CLIENT = "imClient";

	private String userId;

	private String resource;

	protected BaseClientHandler clientHandler;

	protected BaseClientListener clientListener;

	protected ClientChannelContext channelContext;

	public void initIMClient(String host, int port, BaseClientHandler clientHandler, BaseClientListener clientListener) {
		this.clientHandler = clientHandler;
		this.clientListener = clientListener;
		initIMClient(host, port);
	}

	/**
	 * Connects, with the handler's heartbeat, and binds the user id to the connection.
	 */
	public void initIMClient(String host, int port) {
		try {
			ClientTioConfig tioConfig = new ClientTioConfig(clientHandler, clientListener, null);
			tioConfig.setAttribute(IM_CLIENT, this);
			channelContext = new TioClient(tioConfig).connect(new Node(host, port));
			Tio.bindUser(channelContext, userId);
		} catch (Exception e) {
			throw new IllegalStateException("can't connect to " + host + ":" + port, e);
		}
	}

	/**
	 * Sends a chat (command 10), with a new message id when it has none.
	 */
	public void sendMessage(ChatMessage message) {
		if (null == message.getMessageHead().getMessageId()) {
			message.getMessageHead().setMessageId(StringUtils.newStanzaId());
		}
		TcpPacket packet = ProBufUtils.encodeTcpPacket(message, MessageProBuf.ChatMessage.getDescriptor());
		packet.setCommand((short) 10);
		Tio.send(channelContext, packet);
	}

	public ClientChannelContext getChannelContext() {
		return channelContext;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public void setResource(String resource) {
		this.resource = resource;
	}

	public String getConnStr() {
		return userId + "/" + resource;
	}

}
