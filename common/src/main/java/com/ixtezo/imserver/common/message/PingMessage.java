/*
 * Adds no fields; it carries only what AbstractMessage holds.
 */
package com.ixtezo.imserver.common.message;

public class PingMessage extends AbstractMessage {

	private static final long serialVersionUID = 1L;

}
