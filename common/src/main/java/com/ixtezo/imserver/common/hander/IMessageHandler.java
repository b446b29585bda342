package com.ixtezo.imserver.common.hander;

import java.lang.reflect.Method;

public interface IMessageHandler {

	/**
	 * The method that handles the command, or null.
	 */
	Method getMessageHandler(short cmd);

}
