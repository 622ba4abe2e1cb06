/*
 * Names the removed message by its fingerprint alone; a payload without one leaves the primitive
 * at 0.
 */
package im.crisp.client.internal.inbound;

import im.crisp.client.internal.events.InboundEvent;

public final class MessageRemovedEvent extends InboundEvent {

    public static final String NAME = "message:removed";

    private long fingerprint;

    private MessageRemovedEvent() {
        super(NAME);
    }

    public long getFingerprint() {
        return fingerprint;
    }
}
