/*
 * Sets the session email under "session:set_email"; the value is neither validated nor checked for
 * null.
 */
package im.crisp.client.internal.outbound;

import androidx.annotation.NonNull;

import im.crisp.client.internal.events.OutboundEvent;

public final class SessionSetEmailEvent extends OutboundEvent {

    private final String email;

    public SessionSetEmailEvent(String email) {
        this.email = email;
    }

    @NonNull
    @Override
    public String getName() {
        return "session:set_email";
    }
}
