/*
 * Reports operator availability as one boolean; a payload missing the key leaves available false,
 * which reads as no operator online.
 */
package im.crisp.client.internal.inbound;

import im.crisp.client.internal.events.InboundEvent;

/**
 * Whether operators are online.
 */
public final class WebsiteUsersAvailableEvent extends InboundEvent {

    public static final String NAME = "website:users:available";

    private boolean available;

    private WebsiteUsersAvailableEvent() {
        super(NAME);
    }

    public boolean getUsersAvailable() {
        return available;
    }
}
