/*
 * Copies one ChatMessage into a Disruptor ChatMessageEvent when the ring claims a slot. The
 * message sits in a mutable field, so one translator can be reset through setMessage and reused
 * for each publish.
 */
package com.ixtezo.imserver.repository.disruptor;

import com.lmax.disruptor.EventTranslator;
import com.ixtezo.imserver.common.message.ChatMessage;

public class ChatMessageEventTranslator implements EventTranslator<ChatMessageEvent> {
    private ChatMessage message;
    public ChatMessageEventTranslator(ChatMessage message) {
        this.message = message;
    }
    @Override
    public void translateTo(ChatMessageEvent messageEvent, long sequence) {
        messageEvent.setMessage(message);
    }

    public ChatMessage getMessage() {
        return message;
    }

    public void setMessage(ChatMessage message) {
        this.message = message;
    }
}
