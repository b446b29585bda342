/*
 * Routes each chat message a client sends (command 10) by chat type. Type 1 goes to one user, type
 * 2 goes to every channel bound to a group, and type 3 is broadcast to all connections. Before
 * routing, the service repository checks the sender, and text messages (type 1) may be screened
 * for key words. Private and group messages that arrive with sequence number -1 get one from
 * Redis, and the packet body is re-encoded so recipients see it. Messages that pass the from/to
 * check are then offered to the message store; broadcasts return before that point.
 */
package com.ixtezo.imserver.message.hander;

import com.ixtezo.imserver.CoreService;
import com.ixtezo.imserver.common.annotation.MessageCommandAnnotation;
import com.ixtezo.imserver.common.constant.KConstants;
import com.ixtezo.imserver.common.hander.AbstractMessageHandler;
import com.ixtezo.imserver.common.message.ChatMessage;
import com.ixtezo.imserver.common.message.PacketVO;
import com.ixtezo.imserver.common.packets.ImPacket;
import com.ixtezo.imserver.common.proto.MessageProBuf;
import com.ixtezo.imserver.common.tcp.TcpPacket;
import com.ixtezo.imserver.common.utils.ProBufUtils;
import com.ixtezo.imserver.common.utils.StringUtils;
import com.ixtezo.imserver.message.MessageFactory;
import com.ixtezo.imserver.service.IMBeanUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.tio.core.ChannelContext;
import org.tio.core.Tio;

public class SendMessageHandler extends AbstractMessageHandler{
	private static final Logger logger = LoggerFactory.getLogger(SendMessageHandler.class);

	@MessageCommandAnnotation(command = 10)
	public PacketVO sendMsgMessageHandler(ImPacket packet, ChannelContext channelContext) {
		try {
			ChatMessage message=(ChatMessage)ProBufUtils.decoderMessageBody(packet.getBytes(), MessageProBuf.ChatMessage.getDescriptor(),ChatMessage.class);
			if(null == message) {
				logger.error("decoderMessageBody is null");
				return null;				
			}
			byte chatType=message.getMessageHead().getChatType();
			//校验消息发送者
			if(IMBeanUtils.getServiceRepository().isSenderMismatch(message)) {
				return null;
			}
			if(KConstants.isDebug) {
				logger.info(" process msg => {}", message.toString() );										
			}
			// Example: with filtering on, a type 1 message whose content hits a key word returns
			// an error packet with code -2 and that word. The message is then neither delivered
			// nor stored.
			if(1 == message.getType() && IMBeanUtils.getImconfig().isFilterKeyWord()) {
				String keyWord=IMBeanUtils.getServiceRepository().filterKeyWord(message);
				if(!StringUtils.isEmpty(keyWord)) {
					logger.info(" filterKeyWord  true {}",message.getContent() );	
					PacketVO  errorPacket=MessageFactory.createErrorPacket(message.getMessageHead(), (short)-2, keyWord);
					return errorPacket;
				}
			}
			// Broadcasts are handled before the from/to check, so they need no receiver.
			if(chatType == 3) {
				sendBroadcastMessage(channelContext,message);
				return null;
			}
			String from = message.getMessageHead().getFrom();
			String to = message.getMessageHead().getTo();
			if(StringUtils.isEmpty(from)||StringUtils.isEmpty(to)) {
				logger.error(" from or to is null");
				return null;
			}
			if(chatType == 1) {
				sendChatMessage(channelContext,message,packet);
			}else if (chatType == 2){
				sendGroupMessage(channelContext,message,packet);
			}
			// Runs for every chat type that reaches here, including types other than 1 and 2 that
			// were not delivered. It also runs after sendChatMessage returns early on a
			// NumberFormatException.
			IMBeanUtils.getMessageStoreRepositry().offerMessage(message);
			packet.setMessage(null);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		return null;
	}
	/**
	 * 单聊消息处理
	 * @param channelContext
	 * @param message
	 * @param packet
	 */
	private void sendChatMessage(ChannelContext channelContext, ChatMessage message, ImPacket packet) {
		// Sender and receiver are compared as bare user ids, so a message to oneself is detected
		// even when the resources differ.
		String sender=CoreService.parseBareUserId(message.getMessageHead().getFrom());
		String receiver=CoreService.parseBareUserId(message.getMessageHead().getTo());
		String fromResource=CoreService.parseResource(message.getMessageHead().getFrom());
		// -1 marks a message with no sequence number yet. A NumberFormatException from
		// createMessageSeqNo sends an error packet with code 0 to the sender and ends delivery.
		if(-1 == message.getSeqNo()) {
			try {
				message.setSeqNo(IMBeanUtils.getRedisService().createMessageSeqNo(sender,receiver));
			} catch (java.lang.NumberFormatException e) {
				logger.error("{} message error {}  ", message.getMessageHead().getFrom(), message.toString());
				ImPacket  result= MessageFactory.createErrorIMPacket(message.getMessageHead(), (short)0, "消息格式异常");
				Tio.send(channelContext, result);
				return;
			}
			// Re-encoding puts the new seqNo into the packet bytes that are forwarded below.
			packet.setBytes(ProBufUtils.encodeMessageBody(message, MessageProBuf.ChatMessage.getDescriptor()));
		}
		ImPacket  result= MessageFactory.createSuccessIMPacket(message, message.getSeqNo());
		Tio.send(channelContext, result);
		// Online state is checked for the bare receiver id, while delivery to another user uses
		// the full to value.
		boolean   online=CoreService.userIsOnline(channelContext.getTioConfig(),receiver);
		if(KConstants.isDebug) {
			logger.info(" 接收方 userId {} online => {}", receiver,online);										
		}
		if(!online) {
			// For an offline receiver, the message is queued for push and stored as an offline
			// message, and no live send is tried.
			IMBeanUtils.getBeanManager().getOffMessagePushService().addMessage(message);
			IMBeanUtils.getMessageRepository().storeChatOffMessage(message);
		}else {
			 if(sender.equals(receiver)){
				//排除消息发送方资源，避免多资源重复收到消息
				 CoreService.sendToUserOtherResource(channelContext.getTioConfig(),sender,channelContext.getId(),packet,false);
			 }else {
				 CoreService.sendToUser(channelContext.getTioConfig(),message.getMessageHead().getTo(),packet);
			 }
		}
		// Example: a user messaging themselves gets a copy only from the self branch above,
		// because this condition fails. Sending to someone else adds a copy to the sender's other
		// resources even when the receiver is offline. Messages from the "Server" resource skip
		// this copy.
		if(!sender.equals(receiver) && !"Server".equals(fromResource)) {
			CoreService.sendToUserOtherResource(channelContext.getTioConfig(),sender,channelContext.getId(),packet,false);
		}
	}
	/**
	 * 群聊消息处理
	 * @param channelContext
	 * @param message
	 * @param packet
	 */
	private void sendGroupMessage(ChannelContext channelContext, ChatMessage message, ImPacket packet) {
		String fromResource=CoreService.parseResource(message.getMessageHead().getFrom());
		// Only messages from the "Server" resource get a success acknowledgement here; other group
		// senders get none from this method.
		if("Server".equals(fromResource)){
			ImPacket result=MessageFactory.createSuccessIMPacket(message);
			Tio.send(channelContext, result);
		}
		if(-1 == message.getSeqNo()) {
			// The group sequence is keyed by the to value, so each group counts on its own.
			message.setSeqNo( IMBeanUtils.getRedisService().createGroupMessageSeqNo(message.getMessageHead().getTo()));
			packet.setBytes(ProBufUtils.encodeMessageBody(message, MessageProBuf.ChatMessage.getDescriptor()));
		}
		// Reaches the channels that joinGroupHandler bound to this group through Tio.bindGroup.
		Tio.sendToGroup(channelContext.getTioConfig(),message.getMessageHead().getTo(), packet);
        //添加推送离线
		IMBeanUtils.getBeanManager().getOffMessagePushService().addMessage(message);
	}
	/**
	 * 广播
	 */
	private void sendBroadcastMessage(ChannelContext channelContext,ChatMessage message) { 
		try {
			ChatMessage chatMessage = message.clone();
			// The copy is sent with chat type 1 under command 10, the command that
			// sendMsgMessageHandler handles.
			chatMessage.getMessageHead().setChatType((byte)1);
			TcpPacket tcpPacket=ProBufUtils.encodeTcpPacket(chatMessage, MessageProBuf.ChatMessage.getDescriptor());
			tcpPacket.setCommand((short)10);
			// Sends to every connection in this t-io config and then acknowledges the sender. If
			// the send throws, the error is logged and no acknowledgement is sent.
			Tio.sendToAll(channelContext.getTioConfig(),tcpPacket);
            ImPacket result=MessageFactory.createSuccessIMPacket(message);
			Tio.send(channelContext, result);
			//添加推送离线
			IMBeanUtils.getBeanManager().getOffMessagePushService().addMessage(message);
		}catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}

}
