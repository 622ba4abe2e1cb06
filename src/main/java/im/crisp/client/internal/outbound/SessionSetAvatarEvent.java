/*
 * Sets the session avatar URL under "session:set_avatar"; the URL is held as given and not checked
 * for null.
 */
package im.crisp.client.internal.outbound;

import androidx.annotation.NonNull;

import im.crisp.client.internal.events.OutboundEvent;

import java.net.URL;

public final class SessionSetAvatarEvent extends OutboundEvent {

    private final URL avatar;

    public SessionSetAvatarEvent(URL avatar) {
        this.avatar = avatar;
    }

    @NonNull
    @Override
    public String getName() {
        return "session:set_avatar";
    }
}
