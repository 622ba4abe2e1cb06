/*
 * Holds the fingerprints of the messages that a read acknowledgement covers. The list starts
 * empty, and getFingerprints returns it directly, so a caller's changes show in the event.
 */
package im.crisp.client.internal.inbound;

import androidx.annotation.NonNull;

import im.crisp.client.internal.events.InboundEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * The operator read the visitor's messages.
 */
public final class MessageAcknowledgeReadSendEvent extends InboundEvent {

    public static final String NAME = "message:acknowledge:read:send";

    private ArrayList<Long> fingerprints = new ArrayList<>();

    private MessageAcknowledgeReadSendEvent() {
        super(NAME);
    }

    @NonNull
    public List<Long> getFingerprints() {
        return fingerprints;
    }
}
