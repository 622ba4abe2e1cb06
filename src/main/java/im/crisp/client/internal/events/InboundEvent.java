/*
 * Turns a relay frame, given as an event name and its JSON data, into an event object. A static
 * table filled once at class load maps each known name to its subclass, and fromJson has Gson
 * build that subclass from the data. Unknown names become a plain InboundEvent carrying only the
 * name, so callers still see events that have no payload class. Each subclass passes its own NAME
 * to the constructor, keeping getName equal to its key in the table.
 */
package im.crisp.client.internal.events;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import im.crisp.client.internal.inbound.BucketUrlUploadGeneratedEvent;
import im.crisp.client.internal.inbound.HelpdeskArticleSearchedEvent;
import im.crisp.client.internal.inbound.HelpdeskArticleSuggestedEvent;
import im.crisp.client.internal.inbound.MediaAnimationListedEvent;
import im.crisp.client.internal.inbound.MessageAcknowledgeReadSendEvent;
import im.crisp.client.internal.inbound.MessageComposeReceivedEvent;
import im.crisp.client.internal.inbound.MessageReceivedEvent;
import im.crisp.client.internal.inbound.MessageRemovedEvent;
import im.crisp.client.internal.inbound.MessageSentEvent;
import im.crisp.client.internal.inbound.MessageUpdatedEvent;
import im.crisp.client.internal.inbound.WebsiteUsersAvailableEvent;
import im.crisp.client.internal.network.events.inbound.SessionJoinedEvent;
import im.crisp.client.internal.network.events.inbound.SettingsEvent;
import im.crisp.client.internal.util.JsonObjectUtils;

import java.io.Serializable;
import java.util.HashMap;

/**
 * An event the relay sends. Events without data are plain instances of this class.
 */
public class InboundEvent implements Serializable {

    /**
     * Keyed by the wire name. A second put under the same name would replace the earlier class, so
     * every registered NAME must be distinct.
     */
    private static final HashMap<String, Class<? extends InboundEvent>> CLASSES = new HashMap<>();

    static {
        CLASSES.put(BucketUrlUploadGeneratedEvent.NAME, BucketUrlUploadGeneratedEvent.class);
        CLASSES.put(HelpdeskArticleSearchedEvent.NAME, HelpdeskArticleSearchedEvent.class);
        CLASSES.put(HelpdeskArticleSuggestedEvent.NAME, HelpdeskArticleSuggestedEvent.class);
        CLASSES.put(MediaAnimationListedEvent.NAME, MediaAnimationListedEvent.class);
        CLASSES.put(MessageAcknowledgeReadSendEvent.NAME, MessageAcknowledgeReadSendEvent.class);
        CLASSES.put(MessageComposeReceivedEvent.NAME, MessageComposeReceivedEvent.class);
        CLASSES.put(MessageReceivedEvent.NAME, MessageReceivedEvent.class);
        CLASSES.put(MessageRemovedEvent.NAME, MessageRemovedEvent.class);
        CLASSES.put(MessageSentEvent.NAME, MessageSentEvent.class);
        CLASSES.put(MessageUpdatedEvent.NAME, MessageUpdatedEvent.class);
        CLASSES.put(WebsiteUsersAvailableEvent.NAME, WebsiteUsersAvailableEvent.class);
        CLASSES.put(SessionJoinedEvent.NAME, SessionJoinedEvent.class);
        CLASSES.put(SettingsEvent.NAME, SettingsEvent.class);
    }

    private final String name;

    public InboundEvent(@NonNull String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Builds the event of a relay frame from its name and data.
     */
    @NonNull
    public static InboundEvent fromJson(@NonNull String name, @Nullable JsonElement data) throws JsonParseException {
        // The lookup is by exact name. Any name missing from the table, including a misspelt known
        // one, takes the plain branch and its data is dropped.
        Class<? extends InboundEvent> type = CLASSES.get(name);
        if (type == null) {
            return new InboundEvent(name);
        }
        // Gson returns null when data is null or a JSON null. For a known event that is turned
        // into a parse error rather than an empty event. Malformed data already throws inside
        // Gson.
        InboundEvent event = JsonObjectUtils.GSON.fromJson(data, type);
        if (event == null) {
            throw new JsonParseException("No data for " + name);
        }
        return event;
    }
}
