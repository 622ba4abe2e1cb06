/*
 * Acknowledges that a batch of messages was read, naming them by their fingerprints.
 */
package im.crisp.client.internal.outbound;

import androidx.annotation.NonNull;

import im.crisp.client.internal.events.OutboundEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * The visitor read these messages.
 */
public final class MessageReadEvent extends OutboundEvent {

    private final ArrayList<Long> fingerprints;

    public MessageReadEvent(@NonNull List<Long> fingerprints) {
        // Copies the list, so later changes to the caller's list don't alter the event; an empty
        // list gives an event with no fingerprints.
        this.fingerprints = new ArrayList<>(fingerprints);
    }

    @NonNull
    @Override
    public String getName() {
        return "message:acknowledge:read";
    }
}
