/*
 * TCP variant of the protocol handler. It decodes and encodes frames through the TCP codec classes
 * and sends each received packet to the message process.
 */
package com.ixtezo.imserver.hander;

import com.ixtezo.imserver.common.packets.ImPacket;
import com.ixtezo.imserver.common.tcp.TcpPacket;
import com.ixtezo.imserver.common.tcp.TcpServerDecoder;
import com.ixtezo.imserver.common.tcp.TcpServerEncoder;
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

    @Override
    public void handler(Packet packet, ChannelContext channelContext) throws Exception {
        ImPacket impacket = (ImPacket) packet;
        IMBeanUtils.getMessageProcess().dispatch(impacket, channelContext);
    }

    @Override
    public ByteBuffer encode(Packet packet, TioConfig imGroupContext, ChannelContext channelContext) {
        // Each connection's handler encodes the packet for itself: t-io would send an encoding
        // left on the packet as it is to every other connection, WebSocket ones included.
        ImPacket impacket = (ImPacket) packet;
        if (packet instanceof ImPacket) {
            return TcpServerEncoder.encode(impacket, imGroupContext, channelContext);

        } else {
            // Rewraps the command and body bytes in a TcpPacket so the TCP encoder gets its own
            // packet type.
            impacket=new TcpPacket(impacket.getCommand(), impacket.getBytes());
            return TcpServerEncoder.encode(impacket, imGroupContext, channelContext);
        }
    }

    @Override
    public TcpPacket decode(ByteBuffer byteBuffer, ChannelContext channelContext) throws AioDecodeException {
        return TcpServerDecoder.decode(byteBuffer, channelContext);
    }

}
