/*
 * Carries the helpdesk articles suggested under the event name NAME, reusing the result type of
 * the searched event. The list starts empty, and getResults hands back that same live list, not a
 * copy.
 */
package im.crisp.client.internal.inbound;

import androidx.annotation.NonNull;

import im.crisp.client.internal.events.InboundEvent;

import java.util.ArrayList;
import java.util.List;

public final class HelpdeskArticleSuggestedEvent extends InboundEvent {

    public static final String NAME = "helpdesk:article:suggested";

    private ArrayList<HelpdeskArticleSearchedEvent.Result> results = new ArrayList<>();

    private HelpdeskArticleSuggestedEvent() {
        super(NAME);
    }

    @NonNull
    public List<HelpdeskArticleSearchedEvent.Result> getResults() {
        return results;
    }
}
