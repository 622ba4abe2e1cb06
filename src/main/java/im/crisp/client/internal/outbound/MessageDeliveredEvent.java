/*
 * Acknowledges delivery of one message by its fingerprint alone. The fingerprint is read at
 * construction, so later changes to the message don't affect the event.
 */
package im.crisp.client.internal.outbound;

import androidx.annotation.NonNull;

import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.events.OutboundEvent;

public final class MessageDeliveredEvent extends OutboundEvent {

    private final long fingerprint;

    public MessageDeliveredEvent(@NonNull ChatMessage message) {
        this.fingerprint = message.getFingerprint();
    }

    @NonNull
    @Override
    public String getName() {
        return "message:acknowledge:delivered";
    }
}
