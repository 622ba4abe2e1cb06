/*
 * Wraps the updated ChatMessage but exposes only its fingerprint, to find the message, and its
 * content. fromMessage builds the event around a message already held in code.
 */
package im.crisp.client.internal.inbound;

import androidx.annotation.NonNull;

import im.crisp.client.internal.content.MessageContent;
import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.events.InboundEvent;

/**
 * A message whose content changed (or the relay's acknowledgement of the visitor's change).
 */
public final class MessageUpdatedEvent extends InboundEvent {

    public static final String NAME = "message:updated";

    private ChatMessage message;

    private MessageUpdatedEvent() {
        super(NAME);
    }

    @NonNull
    public static MessageUpdatedEvent fromMessage(@NonNull ChatMessage message) {
        MessageUpdatedEvent event = new MessageUpdatedEvent();
        event.message = message;
        return event;
    }

    /**
     * Both getters read through message, so they throw a NullPointerException if the event carries
     * no message.
     */
    public long getFingerprint() {
        return message.getFingerprint();
    }

    public MessageContent getContent() {
        return message.getContent();
    }
}
