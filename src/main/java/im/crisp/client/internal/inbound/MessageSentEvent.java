/*
 * Wraps the ChatMessage sent under NAME. It is built either by deserialization or by fromMessage,
 * which sets the message on a fresh event, and getMessage returns that same object.
 */
package im.crisp.client.internal.inbound;

import androidx.annotation.NonNull;

import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.events.InboundEvent;

public final class MessageSentEvent extends InboundEvent {

    public static final String NAME = "message:sent";

    private ChatMessage message;

    private MessageSentEvent() {
        super(NAME);
    }

    @NonNull
    public static MessageSentEvent fromMessage(@NonNull ChatMessage message) {
        MessageSentEvent event = new MessageSentEvent();
        event.message = message;
        return event;
    }

    public ChatMessage getMessage() {
        return message;
    }
}
