/*
 * Routes each inbound packet, outbound encode and raw decode to the protocol handler stored in the
 * connection's session context. Every call reads the channel attribute as an ImSessionContext and
 * casts its protocol handler to AbstractProtocolHandler. When no handler has been set, handling is
 * silently skipped, encoding yields null and decoding fails with an exception.
 */
package com.ixtezo.imserver.hander;

import com.ixtezo.imserver.common.ImSessionContext;

import java.nio.ByteBuffer;

import org.tio.core.ChannelContext;
import org.tio.core.TioConfig;
import org.tio.core.exception.AioDecodeException;
import org.tio.core.intf.Packet;
import org.tio.server.intf.ServerAioHandler;

/**
 * 核心业务处理器 跟进用户使用的协议类进行处理
 */
public class ImServerHandler implements ServerAioHandler {

    /**
     * 根据当前连接的协议类型找到对应的协议处理器，交由其进行业务处理
     */
    @Override
    public void handler(Packet packet, ChannelContext channelContext) throws Exception {
        // The channel attribute must already hold an ImSessionContext; any other type fails this
        // cast with a ClassCastException.
        ImSessionContext imSessionContext = (ImSessionContext) channelContext.getAttribute();
        AbstractProtocolHandler protocolHandler = (AbstractProtocolHandler) imSessionContext.getProtocolHandler();
        if (protocolHandler != null) {
            protocolHandler.handler(packet, channelContext);
        }
    }

    /**
     * 交由当前连接对应的协议处理器编码，找不到处理器时返回null
     */
    @Override
    public ByteBuffer encode(Packet packet, TioConfig groupContext, ChannelContext channelContext) {
        ImSessionContext imSessionContext = (ImSessionContext) channelContext.getAttribute();
        AbstractProtocolHandler protocolHandler = (AbstractProtocolHandler) imSessionContext.getProtocolHandler();
        if (protocolHandler != null) {
            return protocolHandler.encode(packet, groupContext, channelContext);
        }
        // Without a protocol handler there is nothing to encode with, so null is returned rather
        // than bytes.
        return null;
    }

    /**
     * 根据不同的协议 进入不同的handler进行协议解码
     * {@inheritDoc}
     */
    @Override
    public Packet decode(ByteBuffer buffer, int limit, int position, int readableLength, ChannelContext channelContext)
        throws AioDecodeException {
        ImSessionContext imSessionContext = (ImSessionContext) channelContext.getAttribute();
        AbstractProtocolHandler protocolHandler = (AbstractProtocolHandler) imSessionContext.getProtocolHandler();
        if (protocolHandler != null) {
            return protocolHandler.decode(buffer, limit, position, readableLength, channelContext);
        }
        // Decoding is the first point where a connection with no handler is rejected, so
        // undecodable bytes end in an exception instead of being dropped.
        throw new AioDecodeException("不支持的协议类型,无法找到对应的协议解码器!");
    }

}
