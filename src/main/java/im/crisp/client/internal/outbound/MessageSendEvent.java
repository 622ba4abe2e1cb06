/*
 * Sends one visitor message under "message:send", with the id of the session it belongs to.
 * Instances are built only through of. The message is held as given, and the session id is not
 * checked.
 */
package im.crisp.client.internal.outbound;

import androidx.annotation.NonNull;

import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.events.OutboundEvent;

public final class MessageSendEvent extends OutboundEvent {

    private final ChatMessage message;

    private final String sessionId;

    private MessageSendEvent(@NonNull ChatMessage message, String sessionId) {
        this.message = message;
        this.sessionId = sessionId;
    }

    @NonNull
    public static MessageSendEvent of(@NonNull ChatMessage message, String sessionId) {
        return new MessageSendEvent(message, sessionId);
    }

    @NonNull
    @Override
    public String getName() {
        return "message:send";
    }
}
