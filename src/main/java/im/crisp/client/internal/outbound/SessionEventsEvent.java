/*
 * Sends a list of SessionEvent values under "session:set_events". The constructor copies the list,
 * so later changes to the caller's list don't alter it, though the elements themselves are shared.
 */
package im.crisp.client.internal.outbound;

import androidx.annotation.NonNull;

import im.crisp.client.external.data.SessionEvent;
import im.crisp.client.internal.events.OutboundEvent;

import java.util.ArrayList;
import java.util.List;

public final class SessionEventsEvent extends OutboundEvent {

    private final ArrayList<SessionEvent> events;

    public SessionEventsEvent(@NonNull List<SessionEvent> events) {
        this.events = new ArrayList<>(events);
    }

    @NonNull
    @Override
    public String getName() {
        return "session:set_events";
    }
}
