/*
 * Handles delivery receipts (command 11) by asking the receipt logic service to remove the
 * acknowledged message id for this channel. Private receipts (chat type 1) pass a null target,
 * group receipts (chat type 2) pass the head's to value, and any other chat type does nothing.
 * Every path returns null, and failures are logged.
 */
package com.ixtezo.imserver.message.hander;

import com.ixtezo.imserver.common.annotation.MessageCommandAnnotation;
import com.ixtezo.imserver.common.hander.AbstractMessageHandler;
import com.ixtezo.imserver.common.message.MessageReceiptStatus;
import com.ixtezo.imserver.common.message.PacketVO;
import com.ixtezo.imserver.common.packets.ImPacket;
import com.ixtezo.imserver.common.proto.MessageProBuf;
import com.ixtezo.imserver.common.utils.ProBufUtils;
import com.ixtezo.imserver.service.IMBeanUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.tio.core.ChannelContext;

public class ReceiptMessageHandler  extends AbstractMessageHandler{
	
	private static final Logger logger = LoggerFactory.getLogger(ReceiptMessageHandler.class);

	@MessageCommandAnnotation(command = 11)
	public PacketVO receiptMessageHandler(ImPacket packet, ChannelContext channelContext) {
		try {
			MessageReceiptStatus message=(MessageReceiptStatus)ProBufUtils.decoderMessageBody(packet.getBytes(), MessageProBuf.MessageReceiptStatusProBuf.getDescriptor(), MessageReceiptStatus.class);
			 byte chatType=message.getMessageHead().getChatType();
			message.getMessageHead().getFrom();
			String to = message.getMessageHead().getTo();
			packet.releaseMessageBody();
			
			// Example: a receipt with chat type 2 and to "g1" calls removeMessage(channelContext,
			// id, "g1"); with chat type 1, the same id is passed with null.
			if(chatType==1) {
				IMBeanUtils.getReceiptLogicService().removeMessage(channelContext, message.getMessageId(),null);
			}else if(chatType==2){
				IMBeanUtils.getReceiptLogicService().removeMessage(channelContext, message.getMessageId(),to);
			}
			
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		return null;
	}

}
