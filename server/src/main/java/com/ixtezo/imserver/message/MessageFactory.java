/*
 * Builds the protobuf-encoded server replies. Each method fills a message object, encodes it with
 * ProBufUtils against a MessageProBuf descriptor and stamps a command code. Methods come in two
 * forms, PacketVO with setCmd and ImPacket with setCommand, and both use the same codes: 100 for
 * success, 11 for receipt, -1 for error, 6 for auth response, -3 for login conflict and 10 for
 * chat. Replies built from a request copy its head through copyeMessageHead before changing the
 * chat type, so the request stays untouched. The auth-response and login-conflict builders instead
 * change the head of the message passed in.
 */
package com.ixtezo.imserver.message;

import com.ixtezo.imserver.common.message.AbstractMessage;
import com.ixtezo.imserver.common.message.AuthRespMessage;
import com.ixtezo.imserver.common.message.ErrorMessage;
import com.ixtezo.imserver.common.message.GroupMessageResp;
import com.ixtezo.imserver.common.message.MessageHead;
import com.ixtezo.imserver.common.message.MessageReceiptStatus;
import com.ixtezo.imserver.common.message.PacketVO;
import com.ixtezo.imserver.common.message.SuccessMessage;
import com.ixtezo.imserver.common.packets.ImPacket;
import com.ixtezo.imserver.common.proto.MessageProBuf;
import com.ixtezo.imserver.common.utils.ProBufUtils;
import com.ixtezo.imserver.common.utils.StringUtils;

import org.tio.core.ChannelContext;

public class MessageFactory {

    public static PacketVO createSuccessPacket(AbstractMessage message) {

        SuccessMessage result = new SuccessMessage();
        result.setMessageHead(copyeMessageHead(message.getMessageHead()));
        // Chat type 10 marks the copied head as a reply, while the caller's own head keeps its
        // original chat type.
        result.getMessageHead().setChatType((byte) 10);
        final PacketVO packet = ProBufUtils.encodePacketVO(result, MessageProBuf.CommonSuccessProBuf.getDescriptor());
        packet.setCmd((short) 100);
        return packet;

    }

    public static ImPacket createSuccessIMPacket(AbstractMessage message) {

        SuccessMessage result = new SuccessMessage();
        result.setMessageHead(copyeMessageHead(message.getMessageHead()));
        result.getMessageHead().setChatType((byte) 10);
        final ImPacket packet = ProBufUtils.encodeImPacket(result, MessageProBuf.CommonSuccessProBuf.getDescriptor());
        packet.setCommand((short) 100);
        return packet;
    }

    public static ImPacket createSuccessIMPacket(AbstractMessage message, long seqNo) {

        SuccessMessage result = new SuccessMessage();
        result.setMessageHead(copyeMessageHead(message.getMessageHead()));
        result.getMessageHead().setChatType((byte) 10);
        // Same as the plain ImPacket success reply, but the body also carries the given sequence
        // number.
        result.setSeqNo(seqNo);
        final ImPacket packet = ProBufUtils.encodeImPacket(result, MessageProBuf.CommonSuccessProBuf.getDescriptor());
        packet.setCommand((short) 100);
        return packet;
    }

    public static ImPacket createReceiptIMPacket(AbstractMessage message) {

        MessageReceiptStatus result = new MessageReceiptStatus();
        result.setMessageHead(copyeMessageHead(message.getMessageHead()));
        // The receipt gets chat type 11 and its own new stanza id, and the acknowledged message's
        // id moves into the body. So a receipt for message "m1" carries a fresh head id and
        // messageId "m1".
        result.getMessageHead().setChatType((byte) 11);
        result.getMessageHead().setMessageId(StringUtils.newStanzaId());
        result.setMessageId(message.getMessageHead().getMessageId());
        final ImPacket packet = ProBufUtils.encodeImPacket(result, MessageProBuf.CommonSuccessProBuf.getDescriptor());
        packet.setCommand((short) 11);
        return packet;

    }

    public static MessageHead createMessageHead(ChannelContext channelContext) {

        MessageHead messageHead = new MessageHead();
        // Only the to field is set, addressed to the connection's user; the caller fills in the
        // rest.
        messageHead.setTo(channelContext.userid);
        return messageHead;

    }

    public static PacketVO createErrorPacket(MessageHead messageHead, short code) {

        return createErrorPacket(messageHead, code, null);

    }

    public static PacketVO createErrorPacket(MessageHead messageHead, String arg) {

        return createErrorPacket(messageHead, (short) -1, arg);

    }

    public static PacketVO createErrorPacket(MessageHead messageHead) {

        return createErrorPacket(messageHead, (short) -1, null);

    }

    /**
     * All PacketVO error overloads end here: those without a code pass -1, and those without an
     * argument pass null. The head is copied, so messageHead must not be null.
     */
    public static PacketVO createErrorPacket(MessageHead messageHead, short code, String arg) {

        ErrorMessage errorMessage = new ErrorMessage();
        errorMessage.setMessageHead(copyeMessageHead(messageHead));
        errorMessage.setCode(code);
        errorMessage.setArg(arg);
        final PacketVO packet = ProBufUtils.encodePacketVO(errorMessage, MessageProBuf.CommonErrorProBuf.getDescriptor());
        packet.setCmd((short) -1);
        return packet;
    }

    public static ImPacket createErrorIMPacket(MessageHead messageHead, short code, String arg) {

        // ImPacket counterpart of the three-argument error builder, stamped with command -1.
        ErrorMessage errorMessage = new ErrorMessage();
        errorMessage.setMessageHead(copyeMessageHead(messageHead));
        errorMessage.setCode(code);
        errorMessage.setArg(arg);
        final ImPacket packet = ProBufUtils.encodeImPacket(errorMessage, MessageProBuf.CommonErrorProBuf.getDescriptor());
        packet.setCommand((short) -1);
        return packet;
    }


    public static ImPacket createErrorPacket(ErrorMessage errorMessage) {
        // Encodes the error message with its head exactly as given, with no copy and no change of
        // chat type.
        final ImPacket packet = ProBufUtils.encodeImPacket(errorMessage, MessageProBuf.CommonErrorProBuf.getDescriptor());
        packet.setCommand((short) -1);
        return packet;
    }

    public static PacketVO createAuthRespPacket(AuthRespMessage authRespMessage) {

        // Sets chat type 10 on the caller's own head, so the head must already exist.
        // ImServerListener ensures this by calling createMessageHead before using this factory.
        authRespMessage.getMessageHead().setChatType((byte) 10);
        final PacketVO packet = ProBufUtils.encodePacketVO(authRespMessage, MessageProBuf.AuthRespMessageProBuf.getDescriptor());
        packet.setCmd((short) 6);
        return packet;

    }

    public static ImPacket createAuthRespIMPacket(AuthRespMessage authRespMessage) {

        authRespMessage.getMessageHead().setChatType((byte) 10);
        final ImPacket packet = ProBufUtils.encodeImPacket(authRespMessage, MessageProBuf.AuthRespMessageProBuf.getDescriptor());
        packet.setCommand((short) 6);
        return packet;
    }

    public static ImPacket createLoginConflict(ErrorMessage errorMessage) {

        // Changes the caller's head to chat type 10. Command -3 makes ImServerListener remove the
        // connection once this packet has been sent.
        errorMessage.getMessageHead().setChatType((byte) 10);
        final ImPacket packet = ProBufUtils.encodeImPacket(errorMessage, MessageProBuf.CommonErrorProBuf.getDescriptor());
        packet.setCommand((short) -3);
        return packet;
    }

    public static ImPacket convertToImPacket(AbstractMessage abstractMessage) {

        // Command 10 makes ImServerListener register the packet for receipt tracking after it is
        // sent.
        final ImPacket packet = ProBufUtils.encodeImPacket(abstractMessage, MessageProBuf.ChatMessage.getDescriptor());
        packet.setCommand((short) 10);
        return packet;
    }

    public static ImPacket convertToOffImPacket(AbstractMessage abstractMessage) {

        // Offline chat uses the OffChatMessage schema but the same command 10, so it goes through
        // the same receipt tracking after sending.
        final ImPacket packet = ProBufUtils.encodeImPacket(abstractMessage, MessageProBuf.OffChatMessage.getDescriptor());
        packet.setCommand((short) 10);
        return packet;
    }

    public static MessageHead copyeMessageHead(MessageHead messageHead) {

        // Copies chat type, message id, from and to into a new head, so later changes to the copy
        // never reach the source head.
        MessageHead copyMessageHead = new MessageHead();
        copyMessageHead.setChatType(messageHead.getChatType());
        copyMessageHead.setMessageId(messageHead.getMessageId());
        copyMessageHead.setFrom(messageHead.getFrom());
        copyMessageHead.setTo(messageHead.getTo());
        return copyMessageHead;

    }

    public static GroupMessageResp createGroupRequestResult(AbstractMessage abstractMessage, String jid, boolean isExit) {

        // Returns an unencoded message with a copied head, chat type 10, the group jid and the
        // exit flag; the caller does the encoding.
        GroupMessageResp result = new GroupMessageResp();
        result.setMessageHead(copyeMessageHead(abstractMessage.getMessageHead()));
        result.getMessageHead().setChatType((byte) 10);
        result.setJid(jid);
        result.setExit(isExit);
        return result;
    }
}
