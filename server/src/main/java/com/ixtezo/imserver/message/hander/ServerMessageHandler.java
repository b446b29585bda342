/*
 * Handles server control requests (command 200) that refresh cached settings. refreshConfig
 * reloads the configuration through the Redis service. Both refreshConfig and refreshKeyWords then
 * reach the key word reload after the switch, while unknown types and a null message return before
 * it. Every path returns null, and exceptions are logged.
 */
package com.ixtezo.imserver.message.hander;

import com.ixtezo.imserver.common.annotation.MessageCommandAnnotation;
import com.ixtezo.imserver.common.constant.ServerMessageType;
import com.ixtezo.imserver.common.hander.AbstractMessageHandler;
import com.ixtezo.imserver.common.message.PacketVO;
import com.ixtezo.imserver.common.message.ServerReqMessage;
import com.ixtezo.imserver.common.packets.ImPacket;
import com.ixtezo.imserver.common.proto.MessageProBuf;
import com.ixtezo.imserver.common.utils.ProBufUtils;
import com.ixtezo.imserver.service.IMBeanUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.tio.core.ChannelContext;

public class ServerMessageHandler extends AbstractMessageHandler{
	private static final Logger logger = LoggerFactory.getLogger(ServerMessageHandler.class);

	@MessageCommandAnnotation(command = 200)
	public PacketVO serverMessageHandler(ImPacket packet, ChannelContext channelContext) {
		try {
			ServerReqMessage message=(ServerReqMessage)ProBufUtils.decoderMessageBody(packet.getBytes(), MessageProBuf.ServerReqMessageProBuf.getDescriptor(), ServerReqMessage.class);
			packet.releaseMessageBody();

			if(null == message) {
				return null;
			}
			message.getMessageHead().getFrom();
			switch (message.getType()) {
			case ServerMessageType.refreshConfig:
				IMBeanUtils.getRedisService().initConfig();
				break;
			// This case does no work of its own; breaking out lets it reach getAllKeyWord below
			// the switch.
			case ServerMessageType.refreshKeyWords:
			
			break;

			default:
				return null;
			}
			IMBeanUtils.getBeanManager().getServiceRepository().getAllKeyWord();
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		return null;
	}
	
}
