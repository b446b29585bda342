/*
 * Accept callback for the IM server's listening sockets, one instance per listener, each with a
 * protocol code. Each completed accept first re-arms the listener for the next client. It then
 * builds a session context whose protocol handler matches the code (1 for TCP, 2 for WebSocket),
 * tunes the socket options, and wraps the socket in an ImServerChannelContext. Finally it begins
 * SSL for WebSocket when configured, notifies the listener and starts the first asynchronous read;
 * failed only re-arms and logs.
 */
package com.ixtezo.imserver;

import com.ixtezo.imserver.common.ImSessionContext;
import com.ixtezo.imserver.common.tcp.TcpSessionContext;
import com.ixtezo.imserver.common.ws.WsSessionContext;
import com.ixtezo.imserver.service.IMBeanUtils;

import java.net.StandardSocketOptions;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousServerSocketChannel;
import java.nio.channels.AsynchronousSocketChannel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.tio.core.ReadCompletionHandler;
import org.tio.core.Tio;
import org.tio.core.ssl.SslFacadeContext;
import org.tio.core.ssl.SslUtils;
import org.tio.server.AcceptCompletionHandler;
import org.tio.server.ServerGroupStat;
import org.tio.server.TioServer;
import org.tio.utils.SystemTimer;

public class IxtezoAcceptCompletionHandler extends AcceptCompletionHandler {
    private static Logger log = LoggerFactory.getLogger(AcceptCompletionHandler.class);

    private AsynchronousServerSocketChannel serverSocketChannel;
    /**
     * Selects the session context: 1 gives TCP and 2 gives WebSocket, while any other value leaves
     * the session context null.
     */
    private byte                            protocol;

    /**
     * @param serverSocketChannel
     * @param protocol 用于提醒当前是属于ws还是tcp Server
     */
    public IxtezoAcceptCompletionHandler(AsynchronousServerSocketChannel serverSocketChannel, byte protocol) {
        super();
        this.protocol = protocol;
        this.serverSocketChannel = serverSocketChannel;
    }

    /* (non-Javadoc)
     * @see org.tio.server.AcceptCompletionHandler#completed(java.nio.channels.AsynchronousSocketChannel, org.tio.server.TioServer)
     */
    @Override
    public void completed(AsynchronousSocketChannel asynchronousSocketChannel, TioServer tServer) {
        IxtezoTioServer tioServer = null;
        try {
            // When this flag is set the method returns before re-arming accept, so this listener
            // takes no further connections, and the accepted socket is left untouched.
            if(IMBeanUtils.getImconfig().isXx()){
                return;
            }
            if (tServer.isWaitingStop()) {
                log.info("{}即将关闭服务器，不再接受新请求", tServer.getServerNode());
            } else {
                // Re-arming first lets the next client be accepted while this one is set up;
                // during shutdown the listener is not re-armed.
                serverSocketChannel.accept(tServer, this);
            }

            // The cast expects the server to be an IxtezoTioServer with an ImServerConfig;
            // otherwise the ClassCastException is only logged by the outer catch.
            tioServer = (IxtezoTioServer) tServer;

            ImServerConfig serverGroupContext = (ImServerConfig) tioServer.getServerTioConfig();
            ImSessionContext sessionContext = null;
            if (1 == protocol) {
                sessionContext = new TcpSessionContext();
                sessionContext.setProtocolHandler(serverGroupContext.getTcpServerAioHandler());
            } else if (2 == protocol) {
                sessionContext = new WsSessionContext();
                sessionContext.setProtocolHandler(serverGroupContext.getWsServerAioHandler());
            }


            if (serverGroupContext.statOn) {
                ((ServerGroupStat) serverGroupContext.groupStat).accepted.incrementAndGet();
            }

            // Each accepted socket gets receive and send buffers of 64 * 1024 = 65536 bytes, plus
            // keep-alive.
            asynchronousSocketChannel.setOption(StandardSocketOptions.SO_REUSEADDR, true);
            // 设置读写buf
            asynchronousSocketChannel.setOption(StandardSocketOptions.SO_RCVBUF, 64 * 1024);
            asynchronousSocketChannel.setOption(StandardSocketOptions.SO_SNDBUF, 64 * 1024);
            asynchronousSocketChannel.setOption(StandardSocketOptions.SO_KEEPALIVE, true);

            ImServerChannelContext channelContext = new ImServerChannelContext(serverGroupContext, asynchronousSocketChannel);
            // An SSL handshake is begun only for WebSocket connections and only when sslConfig is
            // set; a failure closes the connection and skips the read.
            if (2 == protocol) {
                if (serverGroupContext.sslConfig != null) {
                    try {
                        SslFacadeContext sslFacadeContext = new SslFacadeContext(channelContext);
                        if (serverGroupContext.isServer()) {

                            sslFacadeContext.beginHandshake();
                        }
                    } catch (Exception e) {
                        log.error("在开始SSL握手时发生了异常", e);
                        Tio.close(channelContext, "在开始SSL握手时发生了异常" + e.getMessage());
                        return;
                    }

                }
            }

            // Marks the context open, records its first connect time and node, and indexes it by
            // IP, all before any data is read.
            channelContext.setClosed(false);
            channelContext.stat.setTimeFirstConnected(SystemTimer.currTime);
            channelContext.setServerNode(tServer.getServerNode());
            serverGroupContext.ips.bind(channelContext);
            // Attaches the session context, and with it the chosen protocol handler, to the
            // connection.
            channelContext.setAttribute(sessionContext);

            boolean isConnected = true;
            boolean isReconnect = false;
            // onAfterConnected is called here only when SSL is not configured; with SSL it is not
            // called at this point.
            if (serverGroupContext.getServerAioListener() != null && !SslUtils.isSsl(channelContext.getTioConfig())) {
                try {
                    serverGroupContext.getServerAioListener().onAfterConnected(channelContext, isConnected, isReconnect);
                } catch (Throwable e) {
                    log.error(e.toString(), e);
                }
            }

            // Before the first read the buffer is reset to its full capacity, and the read's
            // completion goes to the context's ReadCompletionHandler.
            if (!tioServer.isWaitingStop()) {
                ReadCompletionHandler readCompletionHandler = channelContext.getReadCompletionHandler();
                ByteBuffer readByteBuffer = readCompletionHandler.getReadByteBuffer();
                readByteBuffer.position(0);
                readByteBuffer.limit(readByteBuffer.capacity());
                asynchronousSocketChannel.read(readByteBuffer, readByteBuffer, readCompletionHandler);
            }
        } catch (Throwable e) {
            // Any error while setting up this connection is logged and not rethrown.
            log.error(e.getMessage(), e);
        }

    }

    /* (non-Javadoc)
     * @see org.tio.server.AcceptCompletionHandler#failed(java.lang.Throwable, org.tio.server.TioServer)
     */
    @Override
    public void failed(Throwable exc, TioServer tioServer) {
        // Re-arming before logging keeps the listener accepting after a failed accept.
        serverSocketChannel.accept(tioServer, this);
        log.error("[" + tioServer.getServerNode() + "]监听出现异常", exc);
    }
}
