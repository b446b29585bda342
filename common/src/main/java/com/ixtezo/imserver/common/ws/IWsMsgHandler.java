package com.ixtezo.imserver.common.ws;

/**
 * The WebSocket message handler a WsServerAioHandler is built with. Frames go through the message
 * dispatcher, so it declares nothing of its own.
 */
public interface IWsMsgHandler {

}
