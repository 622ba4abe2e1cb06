/*
 * Sends custom session data under "session:set_data". The JsonObject is held by reference, so
 * changing it later changes what the event holds.
 */
package im.crisp.client.internal.outbound;

import androidx.annotation.NonNull;

import com.google.gson.JsonObject;

import im.crisp.client.internal.events.OutboundEvent;

public final class SessionSetDataEvent extends OutboundEvent {

    private final JsonObject data;

    public SessionSetDataEvent(@NonNull JsonObject data) {
        this.data = data;
    }

    @NonNull
    @Override
    public String getName() {
        return "session:set_data";
    }
}
