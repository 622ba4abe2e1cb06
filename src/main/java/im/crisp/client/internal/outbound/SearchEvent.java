/*
 * Carries the search query under "helpdesk:article:search", held exactly as given, with no
 * trimming or length check.
 */
package im.crisp.client.internal.outbound;

import androidx.annotation.NonNull;

import im.crisp.client.internal.events.OutboundEvent;

/**
 * Searches the helpdesk; the relay answers with the articles found.
 */
public final class SearchEvent extends OutboundEvent {

    private final String query;

    public SearchEvent(@NonNull String query) {
        this.query = query;
    }

    @NonNull
    @Override
    public String getName() {
        return "helpdesk:article:search";
    }
}
