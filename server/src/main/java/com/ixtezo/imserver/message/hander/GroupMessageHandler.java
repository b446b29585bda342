/*
 * Handles the two group-membership commands from a client connection: command 20 joins a group and
 * command 21 leaves it. Both answer with a GroupMessageResp under command 22. A join checks the
 * stored room list of the channel's authenticated user and binds the channel to the group in t-io,
 * so later Tio.sendToGroup calls reach it, and it may then replay group history. A leave unbinds
 * the channel without any membership check. Each handler decodes the protobuf body and releases
 * the packet body before it uses the decoded message.
 */
package com.ixtezo.imserver.message.hander;

import com.ixtezo.imserver.common.annotation.MessageCommandAnnotation;
import com.ixtezo.imserver.common.constant.KConstants;
import com.ixtezo.imserver.common.hander.AbstractMessageHandler;
import com.ixtezo.imserver.common.message.ChatMessage;
import com.ixtezo.imserver.common.message.ExitGroupMessage;
import com.ixtezo.imserver.common.message.GroupMessageResp;
import com.ixtezo.imserver.common.message.JoinGroupMessage;
import com.ixtezo.imserver.common.message.PacketVO;
import com.ixtezo.imserver.common.packets.ImPacket;
import com.ixtezo.imserver.common.proto.MessageProBuf;
import com.ixtezo.imserver.common.utils.ProBufUtils;
import com.ixtezo.imserver.common.utils.StringUtils;
import com.ixtezo.imserver.message.MessageFactory;
import com.ixtezo.imserver.service.IMBeanUtils;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.tio.core.ChannelContext;
import org.tio.core.Tio;

public class GroupMessageHandler extends AbstractMessageHandler{
	private static final Logger logger = LoggerFactory.getLogger(GroupMessageHandler.class);
	/**
	 * Sends its reply on the channel itself and always returns null. Decoding or encoding failures
	 * outside the inner try are only logged, and nothing is sent.
	 */
	@MessageCommandAnnotation(command = 20)
	public PacketVO joinGroupHandler(ImPacket packet, ChannelContext channelContext) {
		try {
			JoinGroupMessage message=(JoinGroupMessage)ProBufUtils.decoderMessageBody(packet.getBytes(), MessageProBuf.JoinGroupMessageProBuf.getDescriptor(), JoinGroupMessage.class);
			packet.releaseMessageBody();

			final  String jid = message.getJid();
			final  long seconds= message.getSeconds();
			String from = message.getMessageHead().getFrom();
			if(KConstants.isDebug) {
				logger.info(" join group userId > {}  jid {}  seconds {}", from,jid,seconds);
			}
			GroupMessageResp resultMessage=MessageFactory.createGroupRequestResult(message, jid, false);
			ImPacket result=null;
			// Only a member of the group, as stored for the authenticated user, joins it and gets its history.
			boolean member = false;
			try {
				// An empty jid counts as membership, so the status becomes 1 and no bind happens.
				// A non-numeric userid throws from Integer.valueOf; the catch then sets status -1
				// and member stays false.
				member = StringUtils.isEmpty(jid) || IMBeanUtils.getGroupRepository().queryUserRoomsJidList(Integer.valueOf(channelContext.userid)).contains(jid);
				if( !StringUtils.isEmpty(jid) && member) {
					Tio.bindGroup(channelContext, jid);
				}
				resultMessage.setStatus((byte)(member ? 1 : 0));
			} catch (Exception e) {
				e.printStackTrace();
				resultMessage.setStatus((byte)-1);
			}
			result= ProBufUtils.encodeImPacket(resultMessage, MessageProBuf.GroupMessageRespProBuf.getDescriptor());
			// The status reply is sent before any history, so the client sees the join result
			// first.
			result.setCommand((short)22);
			Tio.send(channelContext, result);
			//推送room 历史消息
			if(member && 0 < seconds ) {
				List<ChatMessage>  historyMessage = IMBeanUtils.getMessageRepository().loadGroupHistoryMessage(jid, seconds);
				ImPacket  imPacket=null;
				for (ChatMessage chatMessage : historyMessage) {
					imPacket	= MessageFactory.convertToImPacket(chatMessage);
					// convertToImPacket can yield null; such messages are skipped and the loop
					// goes on.
					if(null != imPacket) {
						Tio.send(channelContext, imPacket);						
					}
				}				
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		return null;
	}
	
	
	/**
	 * Unlike the join, this handler returns the response to the caller instead of sending it. The
	 * result stays null if decoding or encoding throws.
	 */
	@MessageCommandAnnotation(command = 21)
	public PacketVO  exitGroupHandler(ImPacket packet, ChannelContext channelContext) throws Exception {
		PacketVO  result=null;
		try {
			ExitGroupMessage message =(ExitGroupMessage)ProBufUtils.decoderMessageBody(packet.getBytes(), MessageProBuf.ExitGroupMessageProBuf.getDescriptor(), ExitGroupMessage.class);
			packet.releaseMessageBody();

			final String jid =  message.getJid();
			String from = message.getMessageHead().getFrom();
			if(KConstants.isDebug) {
				logger.info(" exit group userId > {}  jid {}", from,jid);
			}
			GroupMessageResp resultMessage=MessageFactory.createGroupRequestResult(message, jid, true);
			try {
				if( !StringUtils.isEmpty(jid)) {
					Tio.unbindGroup(jid, channelContext);
				}
				// The status is 1 for any jid, including an empty one that unbinds nothing. Only
				// an exception from unbindGroup gives -1.
				resultMessage.setStatus((byte)1);
			} catch (Exception e) {
				e.printStackTrace();
				resultMessage.setStatus((byte)-1);
			}
			result =ProBufUtils.encodePacketVO(resultMessage, MessageProBuf.GroupMessageRespProBuf.getDescriptor());
			result.setCmd((short)22);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		return result;
	}

}
