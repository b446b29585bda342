package com.ixtezo.imserver.repository.disruptor;

import com.lmax.disruptor.EventHandler;

/**
 * Disruptor consumer for ChatMessageEvent. The ring sequence arrives as l and the end-of-batch
 * flag as b.
 */
public class ChatMessageEventHandler implements EventHandler<ChatMessageEvent> {
    @Override
    public void onEvent(ChatMessageEvent messageEvent, long l, boolean b) throws Exception {
    }
}
