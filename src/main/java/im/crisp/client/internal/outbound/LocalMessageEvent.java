/*
 * Wraps one ChatMessage under the event name "message:local". Instances come only from of, because
 * the constructor is private. The message is held as given, not copied.
 */
package im.crisp.client.internal.outbound;

import androidx.annotation.NonNull;

import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.events.OutboundEvent;

/**
 * Tells the relay about a message the app showed locally.
 */
public final class LocalMessageEvent extends OutboundEvent {

    private final ChatMessage message;

    private LocalMessageEvent(@NonNull ChatMessage message) {
        this.message = message;
    }

    @NonNull
    public static LocalMessageEvent of(@NonNull ChatMessage message) {
        return new LocalMessageEvent(message);
    }

    @NonNull
    @Override
    public String getName() {
        return "message:local";
    }
}
