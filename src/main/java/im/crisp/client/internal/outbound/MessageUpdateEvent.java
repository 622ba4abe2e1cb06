/*
 * Sends a message's new content under "message:update", naming the message by its fingerprint.
 */
package im.crisp.client.internal.outbound;

import androidx.annotation.NonNull;

import im.crisp.client.internal.content.MessageContent;
import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.events.OutboundEvent;

/**
 * The visitor's answer to a picker or field: the message's new content.
 */
public final class MessageUpdateEvent extends OutboundEvent {

    private final long fingerprint;

    private final ChatMessage.Type type;

    private final MessageContent content;

    public MessageUpdateEvent(long fingerprint, @NonNull MessageContent content) {
        this.fingerprint = fingerprint;
        // The type is looked up from the content's runtime class, so the caller passes only the
        // content and the type cannot disagree with it.
        this.type = ChatMessage.Type.CLASS_TO_TYPE.get(content.getClass());
        this.content = content;
    }

    @NonNull
    @Override
    public String getName() {
        return "message:update";
    }
}
