/*
 * Base protocol handler that sends every decoded packet to the shared message process. It also
 * narrows t-io's decode callback to a buffer-and-connection form that each protocol subclass
 * implements. Packets with command 0 are logged and dropped before dispatch.
 */
package com.ixtezo.imserver.hander;

import com.ixtezo.imserver.common.constant.IMLoggers;
import com.ixtezo.imserver.common.packets.ImPacket;
import com.ixtezo.imserver.service.IMBeanUtils;

import java.nio.ByteBuffer;

import org.tio.core.ChannelContext;
import org.tio.core.exception.AioDecodeException;
import org.tio.core.intf.Packet;

public abstract class AbstractProtocolHandler extends ImServerHandler {

    @Override
    public void handler(Packet packet, ChannelContext channelContext) throws Exception {
        ImPacket impacket = (ImPacket) packet;
        // Command 0 is treated as invalid, so such a packet is logged as an error and never
        // reaches dispatch.
        if (0 == impacket.getCommand()) {
            IMLoggers.handler.error(" command is 0 ");
            return;
        }
        IMBeanUtils.getMessageProcess().dispatch(impacket, channelContext);
    }

    @Override
    public Packet decode(ByteBuffer byteBuffer, int limit, int position, int readableLength, ChannelContext channelContext) throws AioDecodeException {
        // Limit, position and readable length are not passed on, so subclasses read only from the
        // buffer's own state.
        return decode(byteBuffer, channelContext);
    }

    /**
     * 解码
     *
     * @param byteBuffer
     * @param channelContext
     * @return
     * @throws AioDecodeException
     */
    public abstract Packet decode(ByteBuffer byteBuffer, ChannelContext channelContext) throws AioDecodeException;


}
