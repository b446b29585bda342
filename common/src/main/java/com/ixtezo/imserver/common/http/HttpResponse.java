/*
 * Extends ImPacket so the body travels in the inherited bytes, with a status and headers beside it
 * that HttpResponseEncoder writes in front.
 */
package com.ixtezo.imserver.common.http;

import com.ixtezo.imserver.common.packets.ImPacket;

import java.util.LinkedHashMap;
import java.util.Map;

import org.tio.http.common.HeaderName;
import org.tio.http.common.HeaderValue;
import org.tio.http.common.HttpResponseStatus;

/**
 * An HTTP reply to a request, sent as a packet of its own.
 */
public class HttpResponse extends ImPacket {

	private static final long serialVersionUID = 1L;

	private HttpRequest request;

	/**
	 * Starts at 200 unless setStatus changes it.
	 */
	private HttpResponseStatus status = HttpResponseStatus.C200;

	/**
	 * LinkedHashMap keeps headers in insertion order, which is the order the encoder writes them.
	 * addHeaders overwrites a name that is already present.
	 */
	private Map<HeaderName, HeaderValue> headers = new LinkedHashMap<>();

	public HttpResponse(HttpRequest request) {
		this.request = request;
	}

	public HttpResponseStatus getStatus() {
		return status;
	}

	public void setStatus(HttpResponseStatus status) {
		this.status = status;
	}

	public Map<HeaderName, HeaderValue> getHeaders() {
		return headers;
	}

	public void addHeaders(Map<HeaderName, HeaderValue> headers) {
		this.headers.putAll(headers);
	}

}
