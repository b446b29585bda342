package com.ixtezo.imserver.hander;

import com.ixtezo.imserver.common.packets.ImPacket;
import com.ixtezo.imserver.common.tcp.TcpPacket;
import com.ixtezo.imserver.common.tcp.TcpServerDecoder;
import com.ixtezo.imserver.common.tcp.TcpServerEncoder;
import com.ixtezo.imserver.common.utils.BufferUtil;
import com.ixtezo.imserver.service.IMBeanUtils;

import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.tio.core.ChannelContext;
import org.tio.core.TioConfig;
import org.tio.core.exception.AioDecodeException;
import org.tio.core.intf.Packet;

public class TcpServerHandler extends AbstractProtocolHandler {
    Logger logger = LoggerFactory.getLogger(TcpServerHandler.class);

    /**
     * This override does not reject command 0 the way the base handler does; every packet is
     * dispatched.
     */
    @Override
    public void handler(Packet packet, ChannelContext channelContext) throws Exception {
        ImPacket impacket = (ImPacket) packet;
        IMBeanUtils.getMessageProcess().dispatch(impacket, channelContext);
    }

    @Override
    public ByteBuffer encode(Packet packet, TioConfig imGroupContext, ChannelContext channelContext) {
        // The encoding is cached on the packet, so a packet sent to many channels is encoded only
        // once. Later calls return from the cache.
        if (null != packet.getPreEncodedByteBuffer()) {
            return BufferUtil.copy(packet.getPreEncodedByteBuffer());
        }
        ImPacket impacket = (ImPacket) packet;
        if (packet instanceof ImPacket) {
            impacket.setPreEncodedByteBuffer(TcpServerEncoder.encode(impacket, imGroupContext, channelContext));

        } else {
            // This path re-wraps the command and bytes in a TcpPacket so that TcpServerEncoder
            // gets its own packet type.
            impacket=new TcpPacket(impacket.getCommand(), impacket.getBytes());
            impacket.setPreEncodedByteBuffer(TcpServerEncoder.encode(impacket, imGroupContext, channelContext));
        }
        return BufferUtil.copy(impacket.getPreEncodedByteBuffer());
    }

    @Override
    public TcpPacket decode(ByteBuffer byteBuffer, ChannelContext channelContext) throws AioDecodeException {
        TcpPacket tcpPacket = TcpServerDecoder.decode(byteBuffer, channelContext);
        return tcpPacket;
    }

}
