package com.ixtezo.imserver.common.http;

import java.util.HashMap;
import java.util.Map;

/**
 * The head of an HTTP request. Header names are kept in lower case.
 */
public class HttpRequest {

	private String method;

	private String path;

	private Map<String, String> headers = new HashMap<>();

	public HttpRequest(String method, String path) {
		this.method = method;
		this.path = path;
	}

	public Map<String, String> getHeaders() {
		return headers;
	}

	@Override
	public String toString() {
		return method + " " + path + " " + headers;
	}

}
