/*
 * Wraps one ChatMessage under NAME. Besides deserialization, fromMessage builds the event around a
 * message already held in code, setting it on a fresh instance.
 */
package im.crisp.client.internal.inbound;

import androidx.annotation.NonNull;

import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.events.InboundEvent;

public final class MessageReceivedEvent extends InboundEvent {

    public static final String NAME = "message:received";

    private ChatMessage message;

    private MessageReceivedEvent() {
        super(NAME);
    }

    @NonNull
    public static MessageReceivedEvent fromMessage(@NonNull ChatMessage message) {
        MessageReceivedEvent event = new MessageReceivedEvent();
        event.message = message;
        return event;
    }

    /**
     * Null when the event was built without a message; fromMessage sets it to the argument it was
     * given.
     */
    public ChatMessage getMessage() {
        return message;
    }
}
