/*
 * Sets the session phone under "session:set_phone"; the value is neither validated nor checked for
 * null.
 */
package im.crisp.client.internal.outbound;

import androidx.annotation.NonNull;

import im.crisp.client.internal.events.OutboundEvent;

public final class SessionSetPhoneEvent extends OutboundEvent {

    private final String phone;

    public SessionSetPhoneEvent(String phone) {
        this.phone = phone;
    }

    @NonNull
    @Override
    public String getName() {
        return "session:set_phone";
    }
}
