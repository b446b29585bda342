package com.ixtezo.imserver.common.packets;

import com.ixtezo.imserver.common.message.ChatMessage;

public interface IPacket {

	short getCommand();

	/**
	 * The chat message the packet carries, or null when it carries none.
	 */
	ChatMessage getMessage();
}
