/*
 * Client-side t-io handler that reuses the server's TCP codec in both directions and dispatches
 * incoming packets by command. For a chat, the receipt carries the same chat type and message id,
 * with the sender and receiver swapped. Subclasses supply handlerReceipt, and also the
 * heartbeatPacket that ClientAioHandler requires.
 */
package com.ixtezo.imclient;

import com.ixtezo.imserver.common.message.ChatMessage;
import com.ixtezo.imserver.common.message.MessageHead;
import com.ixtezo.imserver.common.message.MessageReceiptStatus;
import com.ixtezo.imserver.common.message.SuccessMessage;
import com.ixtezo.imserver.common.packets.ImPacket;
import com.ixtezo.imserver.common.proto.MessageProBuf;
import com.ixtezo.imserver.common.tcp.TcpPacket;
import com.ixtezo.imserver.common.tcp.TcpServerDecoder;
import com.ixtezo.imserver.common.tcp.TcpServerEncoder;
import com.ixtezo.imserver.common.utils.ProBufUtils;

import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.tio.client.intf.ClientAioHandler;
import org.tio.core.ChannelContext;
import org.tio.core.Tio;
import org.tio.core.TioConfig;
import org.tio.core.exception.AioDecodeException;
import org.tio.core.intf.Packet;

/**
 * The client's side of the TCP frame. A received chat is logged and acknowledged with a receipt
 * (command 11); the server's acknowledgement of a sent message (command 100) goes to
 * handlerReceipt.
 */
public abstract class BaseClientHandler implements ClientAioHandler {

	private static final Logger log = LoggerFactory.getLogger(BaseClientHandler.class);

	public abstract void handlerReceipt(String messageId);

	@Override
	public Packet decode(ByteBuffer buffer, int limit, int position, int readableLength, ChannelContext channelContext) throws AioDecodeException {
		// The limit, position and length arguments are ignored. A null result on an incomplete
		// frame tells t-io to wait for more bytes.
		return TcpServerDecoder.decode(buffer, channelContext);
	}

	@Override
	public ByteBuffer encode(Packet packet, TioConfig tioConfig, ChannelContext channelContext) {
		// Every outgoing packet is cast to ImPacket, so only ImPacket subclasses such as TcpPacket
		// may be sent.
		return TcpServerEncoder.encode((ImPacket) packet, tioConfig, channelContext);
	}

	@Override
	public void handler(Packet packet, ChannelContext channelContext) throws Exception {
		ImPacket imPacket = (ImPacket) packet;
		if (10 == imPacket.getCommand()) {
			ChatMessage message = imPacket.getMessage();
			log.info("{} received chat {}", channelContext.userid, message);
			MessageReceiptStatus receipt = new MessageReceiptStatus();
			MessageHead head = receipt.createMessageHead();
			// The receipt travels back along the chat's path. A chat from "10001/android" to
			// "10002" gets a receipt from "10002" to "10001/android".
			head.setChatType(message.getMessageHead().getChatType());
			head.setFrom(message.getMessageHead().getTo());
			head.setTo(message.getMessageHead().getFrom());
			// The original message id is what ties this receipt to the chat it acknowledges.
			receipt.setMessageId(message.getMessageHead().getMessageId());
			Tio.send(channelContext, new TcpPacket((short) 11,
					ProBufUtils.encodeMessageBody(receipt, MessageProBuf.MessageReceiptStatusProBuf.getDescriptor())));
		} else if (100 == imPacket.getCommand()) {
			// The body is a CommonSuccessProBuf, and its head carries the id of the message the
			// server has accepted.
			SuccessMessage success = (SuccessMessage) ProBufUtils.decoderMessageBody(imPacket.getBytes(),
					MessageProBuf.CommonSuccessProBuf.getDescriptor(), SuccessMessage.class);
			handlerReceipt(success.getMessageHead().getMessageId());
		} else {
			// Any other command is only logged, with no reply.
			log.info("{} received command {}", channelContext.userid, imPacket.getCommand());
		}
	}

}
