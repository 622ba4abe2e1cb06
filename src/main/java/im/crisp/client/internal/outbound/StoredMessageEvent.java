/*
 * Wraps one ChatMessage under "message:stored". Instances come only from of, because the
 * constructor is private. The message is held as given; the shape matches LocalMessageEvent under
 * another event name.
 */
package im.crisp.client.internal.outbound;

import androidx.annotation.NonNull;

import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.events.OutboundEvent;

/**
 * Asks the relay to store a local message in the conversation, before the visitor's first one.
 */
public final class StoredMessageEvent extends OutboundEvent {

    private final ChatMessage message;

    private StoredMessageEvent(@NonNull ChatMessage message) {
        this.message = message;
    }

    @NonNull
    public static StoredMessageEvent of(@NonNull ChatMessage message) {
        return new StoredMessageEvent(message);
    }

    @NonNull
    @Override
    public String getName() {
        return "message:stored";
    }
}
