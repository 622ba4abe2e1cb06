/*
 * Sets the session nickname under "session:set_nickname"; the value is held as given and not
 * checked for null.
 */
package im.crisp.client.internal.outbound;

import androidx.annotation.NonNull;

import im.crisp.client.internal.events.OutboundEvent;

public final class SessionSetNicknameEvent extends OutboundEvent {

    private final String nickname;

    public SessionSetNicknameEvent(String nickname) {
        this.nickname = nickname;
    }

    @NonNull
    @Override
    public String getName() {
        return "session:set_nickname";
    }
}
