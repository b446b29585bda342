package com.ixtezo.imserver.repository.disruptor;

import com.lmax.disruptor.EventHandler;

/**
 * Disruptor consumer for ChatMessageEvent. The ring sequence and the end-of-batch flag arrive
 * with each event.
 */
public class ChatMessageEventHandler implements EventHandler<ChatMessageEvent> {
    @Override
    public void onEvent(ChatMessageEvent messageEvent, long sequence, boolean endOfBatch) throws Exception {
    }
}
