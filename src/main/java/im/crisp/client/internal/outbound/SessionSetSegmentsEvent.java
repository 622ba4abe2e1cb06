/*
 * Sends segments under "session:set_segments" together with the overwrite flag. The list is copied
 * at construction, so the caller may change its own list afterwards without affecting the event.
 */
package im.crisp.client.internal.outbound;

import androidx.annotation.NonNull;

import im.crisp.client.internal.events.OutboundEvent;

import java.util.ArrayList;
import java.util.List;

public final class SessionSetSegmentsEvent extends OutboundEvent {

    private final ArrayList<String> segments;

    private final boolean overwrite;

    public SessionSetSegmentsEvent(@NonNull List<String> segments, boolean overwrite) {
        this.segments = new ArrayList<>(segments);
        this.overwrite = overwrite;
    }

    @NonNull
    @Override
    public String getName() {
        return "session:set_segments";
    }
}
