/*
 * A search results event. Gson fills its list of entries, each with an id, title and url, and
 * getResults hands that list out directly.
 */
package im.crisp.client.internal.inbound;

import androidx.annotation.NonNull;

import im.crisp.client.internal.events.InboundEvent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public final class HelpdeskArticleSearchedEvent extends InboundEvent {

    public static final String NAME = "helpdesk:article:searched";

    /**
     * One helpdesk article.
     */
    public static final class Result implements Serializable {

        private String id;

        private String title;

        private String url;

        public String getId() {
            return id;
        }

        public String getTitle() {
            return title;
        }

        public String getUrl() {
            return url;
        }
    }

    /**
     * Starts empty, so a frame with no results key yields an empty list.
     */
    private ArrayList<Result> results = new ArrayList<>();

    private HelpdeskArticleSearchedEvent() {
        super(NAME);
    }

    @NonNull
    public List<Result> getResults() {
        // Returns the live list, not a copy, so a caller's changes show in the event.
        return results;
    }
}
