/*
 * Short numeric codes that tag server message types, here the values 1 and 2.
 */
package com.ixtezo.imserver.common.constant;

public interface ServerMessageType {
	public final static short refreshConfig =1;
	public final static short refreshKeyWords =2;

}
