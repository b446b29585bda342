/*
 * Per-connection WebSocket state, layered on ImSessionContext. It holds a flag saying whether the
 * upgrade has completed, together with the HTTP request and response of that upgrade for later
 * use.
 */
package com.ixtezo.imserver.common.ws;

import com.ixtezo.imserver.common.ImSessionContext;
import com.ixtezo.imserver.common.http.HttpRequest;
import com.ixtezo.imserver.common.http.HttpResponse;

/**
 * A WebSocket connection: whether the upgrade is done, and its request and reply.
 */
public class WsSessionContext extends ImSessionContext {

	/**
	 * This starts false on every new connection until setHandshaked(true) is called, so frames can
	 * be told apart from the upgrade request.
	 */
	private boolean handshaked = false;

	private HttpRequest handshakeRequest;

	private HttpResponse handshakeResponse;

	public boolean isHandshaked() {
		return handshaked;
	}

	public void setHandshaked(boolean handshaked) {
		this.handshaked = handshaked;
	}

	public HttpRequest getHandshakeRequest() {
		return handshakeRequest;
	}

	public void setHandshakeRequest(HttpRequest handshakeRequest) {
		this.handshakeRequest = handshakeRequest;
	}

	public HttpResponse getHandshakeResponse() {
		return handshakeResponse;
	}

	public void setHandshakeResponse(HttpResponse handshakeResponse) {
		this.handshakeResponse = handshakeResponse;
	}

}
