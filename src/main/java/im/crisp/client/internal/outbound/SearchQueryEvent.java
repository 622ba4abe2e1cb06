/*
 * Holds the query unchanged under "helpdesk:query"; it has the same shape as SearchEvent but uses
 * another event name.
 */
package im.crisp.client.internal.outbound;

import androidx.annotation.NonNull;

import im.crisp.client.internal.events.OutboundEvent;

/**
 * What the visitor types in the helpdesk search, as typed.
 */
public final class SearchQueryEvent extends OutboundEvent {

    private final String query;

    public SearchQueryEvent(@NonNull String query) {
        this.query = query;
    }

    @NonNull
    @Override
    public String getName() {
        return "helpdesk:query";
    }
}
