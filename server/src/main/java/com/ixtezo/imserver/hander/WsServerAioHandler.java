/*
 * Implements the WebSocket protocol for a connection in two phases tracked by the session's
 * handshake flag. Before the handshake, decode parses an HTTP upgrade request, builds the 101
 * response, stores it in the session, marks the session handshaked and queues the response. After
 * that, decode reads WebSocket frames. Encode sends the stored HTTP response for command 2 and
 * wraps every other command in a WebSocket frame. Handler passes each decoded packet to the shared
 * message processor and sends back any reply it returns.
 */
package com.ixtezo.imserver.hander;

import com.ixtezo.imserver.common.http.HttpRequest;
import com.ixtezo.imserver.common.http.HttpRequestDecoder;
import com.ixtezo.imserver.common.http.HttpResponse;
import com.ixtezo.imserver.common.http.HttpResponseEncoder;
import com.ixtezo.imserver.common.message.PacketVO;
import com.ixtezo.imserver.common.packets.ImPacket;
import com.ixtezo.imserver.common.ws.IWsMsgHandler;
import com.ixtezo.imserver.common.ws.WsPacket;
import com.ixtezo.imserver.common.ws.WsRequest;
import com.ixtezo.imserver.common.ws.WsServerConfig;
import com.ixtezo.imserver.common.ws.WsServerDecoder;
import com.ixtezo.imserver.common.ws.WsServerEncoder;
import com.ixtezo.imserver.common.ws.WsSessionContext;
import com.ixtezo.imserver.service.IMBeanUtils;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.tio.core.ChannelContext;
import org.tio.core.TioConfig;
import org.tio.core.Tio;
import org.tio.core.exception.AioDecodeException;
import org.tio.core.intf.Packet;
import org.tio.http.common.HeaderName;
import org.tio.http.common.HeaderValue;
import org.tio.http.common.HttpResponseStatus;
import org.tio.utils.hutool.StrUtil;
import org.tio.websocket.common.Opcode;
import org.tio.websocket.common.util.BASE64Util;
import org.tio.websocket.common.util.SHA1Util;

public class WsServerAioHandler extends AbstractProtocolHandler {

    /**
     * Shared by all instances and used only to log encoding failures of the handshake response.
     */
    private static Logger log = LoggerFactory.getLogger(WsServerAioHandler.class);

    /**
     * Passed to the HTTP request decoder while the handshake request is parsed.
     */
    private WsServerConfig serverConfig;
    /**
     * Set by the constructor but not read by any method here.
     */
    private IWsMsgHandler msgHandler;

    public WsServerAioHandler(WsServerConfig serverConfig, IWsMsgHandler msgHandler) {
        this.serverConfig = serverConfig;
        this.msgHandler = msgHandler;
    }

    /**
     * 有没握手是 WS 解码的关键
     *
     * @param buffer
     * @param limit
     * @param position
     * @param readableLength
     * @param channelContext
     * @return
     * @throws AioDecodeException
     */
    @Override
    public WsRequest decode(ByteBuffer buffer, int limit, int position, int readableLength, ChannelContext channelContext) throws AioDecodeException {
        WsSessionContext wsSessionContext = (WsSessionContext) channelContext.getAttribute();
        // Each connection takes the HTTP branch only once, because the flag is set below after a
        // successful upgrade.
        if (!wsSessionContext.isHandshaked()) {
            HttpRequest request = HttpRequestDecoder.decode(buffer, limit, position, readableLength, channelContext, serverConfig);
            // A null request means the upgrade request is not yet complete, so null is returned
            // and the frame is decoded again once more bytes arrive.
            if (request == null) {
                return null;
            }
            // A null response means the request carried no Sec-WebSocket-Key, which ends decoding
            // with an exception.
            HttpResponse httpResponse = updateWebSocketProtocol(request, channelContext);
            if (httpResponse == null) {
                throw new AioDecodeException("http协议升级到websocket协议失败");
            }
            // Command 2 is the marker that makes encode write this packet as an HTTP response
            // instead of a WebSocket frame.
            httpResponse.setCommand((short) 2);
            // The response must be stored before sending, because encode reads it back from the
            // session rather than from the packet.
            wsSessionContext.setHandshakeRequest(request);
            wsSessionContext.setHandshakeResponse(httpResponse);
            // Setting the flag before the send makes the next incoming bytes decode as frames.
            wsSessionContext.setHandshaked(true);
            Tio.send(channelContext, httpResponse);

            WsRequest wsRequest = new WsRequest();
            wsRequest.setHandShake(true);
            // The returned request carries no payload; the handshake flag and command 1 let the
            // message processor recognise a completed upgrade.
            wsRequest.setCommand((short) 1);
            return wsRequest;
        } else {
            // Frame parsing uses only the buffer, and a null result again means the frame is
            // incomplete.
            WsRequest wsRequest = WsServerDecoder.decode(buffer, channelContext);
            if (wsRequest != null) {
                wsRequest.setWSBytes(wsRequest.getBytes());
                // Close frames get command 7 so the dispatcher can treat them apart from data
                // frames.
                if (wsRequest.getWsOpcode() == Opcode.CLOSE) {
                    wsRequest.setCommand((short) 7);
                }
            }
            return wsRequest;

        }
    }

    /**
     * 不使用此方法，解码在带limit、position参数的decode中完成
     */
    @Override
    public Packet decode(ByteBuffer buffer, ChannelContext channelContext) throws AioDecodeException {
        // Returning null here leaves every decode to the overload with limit and position.
        return null;
    }

    @Override
    public ByteBuffer encode(Packet packet, TioConfig groupContext, ChannelContext channelContext) {
        ImPacket imResponse = (ImPacket) packet;
        // Command 2 is set only on the upgrade response, so this branch runs once per connection.
        if (imResponse.getCommand() == 2) {
            WsSessionContext wsSessionContext = (WsSessionContext) channelContext.getAttribute();
            HttpResponse httpResponse = wsSessionContext.getHandshakeResponse();
            try {
                return HttpResponseEncoder.encode(httpResponse, groupContext, channelContext);
            } catch (UnsupportedEncodingException e) {
                log.error(e.toString(), e);
                // On an encoding failure the error is logged and no bytes are produced for the
                // handshake response.
                return null;
            }
        } else {
            // Every other command is sent as a WebSocket frame whose body is the packet's bytes.
            WsPacket wsPacket = new WsPacket(imResponse.getCommand(), imResponse.getBytes());
            return WsServerEncoder.encode(wsPacket, groupContext, channelContext);
        }
    }

    public WsServerConfig getHttpConfig() {
        return serverConfig;
    }

    @Override
    public void handler(Packet packet, ChannelContext channelContext) throws Exception {
        ImPacket imPacket = (ImPacket) packet;
        // Dispatch decides both the work and the reply; a null result means no answer is sent.
        PacketVO cmdBo = IMBeanUtils.getMessageProcess().dispatch(imPacket, channelContext);
        if (cmdBo != null) {
            // bSend blocks until the reply has been handed off, so replies leave in the order
            // packets are handled.
            Tio.bSend(channelContext, new WsPacket(cmdBo.getCmd(), cmdBo.getBytes()));
        }
    }


    public void setHttpConfig(WsServerConfig httpConfig) {
        this.serverConfig = httpConfig;
    }


    /**
     * Builds the 101 Switching Protocols response, or returns null when the key header is missing
     * or blank.
     */
    public static HttpResponse updateWebSocketProtocol(HttpRequest httpRequest, ChannelContext channelContext) {
        Map<String, String> headers = httpRequest.getHeaders();
        // The header is looked up by its lower-case name, so the parsed header map must hold
        // lower-case keys.
        String key1 = headers.get("sec-websocket-key");
        if (StrUtil.isNotBlank(key1)) {
            // The accept value is the Base64 encoding of the SHA-1 hash of the client key followed
            // by the fixed WebSocket GUID.
            String key2 = key1 + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";
            byte[] destBytes = SHA1Util.SHA1(key2);
            String acceptKey = BASE64Util.byteArrayToBase64(destBytes);

            // The response is built from the request so it belongs to the same exchange.
            HttpResponse httpResponse = new HttpResponse(httpRequest);
            httpResponse.setStatus(HttpResponseStatus.C101);

            Map<HeaderName, HeaderValue> respHeaders = new HashMap<>();
            respHeaders.put(HeaderName.Connection, HeaderValue.Connection.Upgrade);
            respHeaders.put(HeaderName.Upgrade, HeaderValue.Upgrade.WebSocket);
            respHeaders.put(HeaderName.Sec_WebSocket_Accept, HeaderValue.from(acceptKey));

            // Only Connection, Upgrade and Sec-WebSocket-Accept are added on top of what the
            // response already holds.
            httpResponse.addHeaders(respHeaders);


            return httpResponse;
        }
        return null;
    }

}
