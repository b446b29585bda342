/*
 * Wraps one accepted socket as a t-io server connection; the constructor passes config and channel
 * to ServerChannelContext, adding no state.
 */
package com.ixtezo.imserver;

import java.nio.channels.AsynchronousSocketChannel;

import org.tio.core.TioConfig;
import org.tio.server.ServerChannelContext;

/**
 * A connection accepted by IxtezoAcceptCompletionHandler.
 */
public class ImServerChannelContext extends ServerChannelContext {

	public ImServerChannelContext(TioConfig tioConfig, AsynchronousSocketChannel asynchronousSocketChannel) {
		super(tioConfig, asynchronousSocketChannel);
	}

}
