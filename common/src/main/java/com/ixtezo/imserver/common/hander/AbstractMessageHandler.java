/*
 * Builds a table from command to handler method by reflection and answers lookups from that table.
 */
package com.ixtezo.imserver.common.hander;

import com.ixtezo.imserver.common.annotation.MessageCommandAnnotation;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * A handler whose methods each handle the command of their MessageCommandAnnotation.
 */
public abstract class AbstractMessageHandler implements IMessageHandler {

	private Map<Short, Method> methods = new HashMap<>();

	/**
	 * Run this before any lookup, or every lookup gives null. Only public methods are seen; if two
	 * carry the same command, only one is kept.
	 */
	public void init() {
		for (Method method : getClass().getMethods()) {
			MessageCommandAnnotation annotation = method.getAnnotation(MessageCommandAnnotation.class);
			if (null != annotation) {
				methods.put(annotation.command(), method);
			}
		}
	}

	@Override
	public Method getMessageHandler(short cmd) {
		return methods.get(cmd);
	}

}
