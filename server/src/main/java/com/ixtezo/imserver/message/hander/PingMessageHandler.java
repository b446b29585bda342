/*
 * Decodes a heartbeat body for command 99 and sends no reply. Every path returns null, and a
 * decoding failure is only logged. The packet body is released before the null check, so the
 * release runs even when decoding yields no message.
 */
package com.ixtezo.imserver.message.hander;

import com.ixtezo.imserver.common.annotation.MessageCommandAnnotation;
import com.ixtezo.imserver.common.hander.AbstractMessageHandler;
import com.ixtezo.imserver.common.message.PacketVO;
import com.ixtezo.imserver.common.message.PingMessage;
import com.ixtezo.imserver.common.packets.ImPacket;
import com.ixtezo.imserver.common.proto.MessageProBuf;
import com.ixtezo.imserver.common.utils.ProBufUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.tio.core.ChannelContext;

public class PingMessageHandler extends AbstractMessageHandler{
	private static final Logger logger = LoggerFactory.getLogger(PingMessageHandler.class);

	@MessageCommandAnnotation(command = 99)
	public PacketVO pingMessageHandler(ImPacket packet, ChannelContext channelContext) {
		try {
			PingMessage message=(PingMessage)ProBufUtils.decoderMessageBody(packet.getBytes(), MessageProBuf.PingMessageProBuf.getDescriptor(), PingMessage.class);
			packet.releaseMessageBody();
			
			if(null == message ) {
				return null;
			}
			message.getMessageHead().getFrom();
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		return null;
	}
	
}
