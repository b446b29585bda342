/*
 * Serves history requests from a connection. Command 12 returns one page of a private or group
 * conversation as a PullMessageHistoryRecordResp under command 13. Command 14 acknowledges a batch
 * group pull and then passes the channel and request to the message repository. History is looked
 * up for the channel's authenticated userid, and group history is served only when that user's
 * stored room list contains the requested jid.
 */
package com.ixtezo.imserver.message.hander;

import com.ixtezo.imserver.common.annotation.MessageCommandAnnotation;
import com.ixtezo.imserver.common.constant.KConstants;
import com.ixtezo.imserver.common.hander.AbstractMessageHandler;
import com.ixtezo.imserver.common.message.ChatMessage;
import com.ixtezo.imserver.common.message.PacketVO;
import com.ixtezo.imserver.common.message.PullBatchGroupMessage;
import com.ixtezo.imserver.common.message.PullMessageHistoryRecord;
import com.ixtezo.imserver.common.message.PullMessageHistoryRecordResp;
import com.ixtezo.imserver.common.packets.ImPacket;
import com.ixtezo.imserver.common.proto.MessageProBuf;
import com.ixtezo.imserver.common.utils.ProBufUtils;
import com.ixtezo.imserver.message.MessageFactory;
import com.ixtezo.imserver.service.IMBeanUtils;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.tio.core.ChannelContext;
import org.tio.core.Tio;

public class PullMessageHandler  extends AbstractMessageHandler{
	private static final Logger logger = LoggerFactory.getLogger(PullMessageHandler.class);

	@MessageCommandAnnotation(command = 12)
	public PacketVO pullMessageHandler(ImPacket packet, ChannelContext channelContext) {
		try {
			PullMessageHistoryRecord message=(PullMessageHistoryRecord)ProBufUtils.decoderMessageBody(packet.getBytes(), MessageProBuf.PullMessageHistoryRecordReqProBuf.getDescriptor(), PullMessageHistoryRecord.class);
			packet.releaseMessageBody();

			String from = message.getMessageHead().getFrom();
			// The history is the authenticated user's own, whatever the packet's head names.
			String userId=channelContext.userid;
			String jid=message.getJid();
			int size = message.getSize();
			long startTime=message.getStartTime();
			long endTime=message.getEndTime();
			if(KConstants.isDebug) {
				logger.info("pull message userId > {}  jid {} size {} startTime {} endTime {}", from,jid,size,startTime,endTime );										

			}
			List<ChatMessage> messageList=null;
			// Chat type 1 is a private chat; every other chat type goes to the group membership
			// check.
			if(1 == message.getMessageHead().getChatType()) {
				// Example: a jid of "a_b" is looked up as "a/b", but the response still echoes
				// "a_b" because it reads message.getJid() again. A null jid throws here, and the
				// outer catch logs it, so no response is sent.
				jid=jid.replace("_", "/");
				messageList=IMBeanUtils.getMessageRepository().pullChatHistoryMessage(userId, jid, size, startTime, endTime);				
			}else if(IMBeanUtils.getGroupRepository().queryUserRoomsJidList(Integer.valueOf(userId)).contains(jid)) {
				messageList=IMBeanUtils.getMessageRepository().pullGroupHistoryMessage(jid, size, startTime, endTime);				
			}
			PullMessageHistoryRecordResp historyRecordResp= new PullMessageHistoryRecordResp();
			historyRecordResp.setMessageId(message.getMessageHead().getMessageId());
			historyRecordResp.setChatType(message.getMessageHead().getChatType());
			historyRecordResp.setJid(message.getJid());
			historyRecordResp.setMessageList(messageList);
			ImPacket imPacket= ProBufUtils.encodeImPacket(historyRecordResp, MessageProBuf.PullMessageHistoryRecordRespProBuf.getDescriptor());
			imPacket.setCommand((short)13);
			Tio.send(channelContext, imPacket);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		return null;
	}
	
	@MessageCommandAnnotation(command = 14)
	public PacketVO  pullBatchGroupMessageHandler(ImPacket packet, ChannelContext channelContext) throws Exception {
		 try {
			 PullBatchGroupMessage message= (PullBatchGroupMessage)ProBufUtils.decoderMessageBody(packet.getBytes(), MessageProBuf.PullBatchGroupMessageReqProBuf.getDescriptor(), PullBatchGroupMessage.class);
				packet.releaseMessageBody();
			 // The success acknowledgement goes out before the repository call, so the client gets
			 // it even if the batch pull then throws. That exception is only printed.
			 ImPacket  result=MessageFactory.createSuccessIMPacket(message);
             Tio.send(channelContext, result);			 
			 IMBeanUtils.getMessageRepository().pullBatchGroupHistoryMessage(channelContext,message);
		} catch (Exception e) {
			e.printStackTrace();
		}	
		 return null;
	}

}
