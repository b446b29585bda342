package com.ixtezo.imserver.repository.disruptor;

import com.ixtezo.imserver.common.message.ChatMessage;

public class DisruptorUtils {
    /**
     * Handler in method-reference form. It only prints the event.
     */
    public static void handleEvent(ChatMessageEvent event, long sequence, boolean endOfBatch){
        System.out.println(event);
    }

    /**
     * Translator in method-reference form. The ring reuses the event object, so the message is
     * overwritten in place.
     */
    public static void translateTo(ChatMessageEvent event, long sequence,ChatMessage message){
        //this is where you put data into the ChatMessageEvent
        event.setMessage(message);
    }
}
