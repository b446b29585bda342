package com.ixtezo.imserver.common.constant;

public class KConstants {

	/**
	 * Turns on the detailed logs of each message.
	 */
	public static boolean isDebug = true;

}
