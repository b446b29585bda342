/*
 * Implements every AioListener callback with an empty body, so a subclass overrides only the
 * events it needs and the rest are ignored.
 */
package com.ixtezo.imserver.common.listener;

import org.tio.core.ChannelContext;
import org.tio.core.intf.AioListener;
import org.tio.core.intf.Packet;

/**
 * A t-io listener that does nothing; subclasses take the callbacks they need.
 */
public class BaseListener implements AioListener {

	/**
	 * isConnected and isReconnect are ignored here.
	 */
	@Override
	public void onAfterConnected(ChannelContext channelContext, boolean isConnected, boolean isReconnect) throws Exception {
	}

	@Override
	public void onAfterDecoded(ChannelContext channelContext, Packet packet, int packetSize) throws Exception {
	}

	@Override
	public void onAfterReceivedBytes(ChannelContext channelContext, int receivedBytes) throws Exception {
	}

	@Override
	public void onAfterSent(ChannelContext channelContext, Packet packet, boolean isSentSuccess) throws Exception {
	}

	@Override
	public void onAfterHandled(ChannelContext channelContext, Packet packet, long cost) throws Exception {
	}

	/**
	 * Receives the cause and remark of the close, which this class ignores.
	 */
	@Override
	public void onBeforeClose(ChannelContext channelContext, Throwable throwable, String remark, boolean isRemove) throws Exception {
	}

}
