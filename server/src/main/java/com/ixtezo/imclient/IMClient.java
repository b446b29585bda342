/*
 * Adds no behaviour of its own; initIMClient only delegates to BaseIMClient.
 */
package com.ixtezo.imclient;

public class IMClient extends BaseIMClient {
	
	@Override
	 public  void initIMClient(String host, int port) {
		super.initIMClient(host, port);
	}

	
	
}
