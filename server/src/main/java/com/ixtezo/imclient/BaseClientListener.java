/*
 * Listens for t-io connection events on the client side. After a successful connect, it fetches
 * the BaseIMClient stored on the connection's config and sends the subclass's authentication
 * message as the first packet.
 */
package com.ixtezo.imclient;

import com.ixtezo.imserver.common.listener.BaseListener;
import com.ixtezo.imserver.common.message.AuthMessage;
import com.ixtezo.imserver.common.proto.MessageProBuf;
import com.ixtezo.imserver.common.tcp.TcpPacket;
import com.ixtezo.imserver.common.utils.ProBufUtils;

import org.tio.client.intf.ClientAioListener;
import org.tio.core.ChannelContext;
import org.tio.core.Tio;

/**
 * Once connected, logs the connection in with the AuthMessage of authUserMessage (command 5),
 * unless that is null.
 */
public abstract class BaseClientListener extends BaseListener implements ClientAioListener {

	public abstract AuthMessage authUserMessage(ChannelContext channelContext, BaseIMClient imClient);

	@Override
	public void onAfterConnected(ChannelContext channelContext, boolean isConnected, boolean isReconnect) throws Exception {
		// A failed connect attempt also arrives here. Nothing is sent for it.
		if (!isConnected) {
			return;
		}
		// initIMClient stores the client under IM_CLIENT before connecting, so the attribute is
		// already there. Reconnects are not told apart, so they authenticate again.
		BaseIMClient imClient = (BaseIMClient) channelContext.getTioConfig().getAttribute(BaseIMClient.IM_CLIENT);
		AuthMessage authMessage = authUserMessage(channelContext, imClient);
		if (null != authMessage) {
			// The AuthMessage is encoded with its own descriptor and sent with command 5.
			Tio.send(channelContext, new TcpPacket((short) 5, ProBufUtils.encodeMessageBody(authMessage, MessageProBuf.AuthMessage.getDescriptor())));
		}
	}

}
