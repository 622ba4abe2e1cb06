/*
 * Holds the visitor's session, both as read from the relay's join payload and as the cache keeps
 * and updates it. Getters expose the state, operator, history, recent messages and channels.
 * Setters apply later changes to contact details, avatar, company, segments, data, availability
 * and update time to the same object. hasStateChanges compares this event with the session
 * MessageCache holds, and requestsContact decides whether to prompt for contact details. The
 * getters return the list fields themselves, so callers share them.
 */
package im.crisp.client.internal.network.events.inbound;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import im.crisp.client.external.data.Company;
import im.crisp.client.internal.cache.MessageCache;
import im.crisp.client.internal.channels.ChannelList.ChannelItem;
import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.data.Operator;
import im.crisp.client.internal.data.SessionState;
import im.crisp.client.internal.events.InboundEvent;
import im.crisp.client.internal.util.JsonObjectUtils;

import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * The visitor's session, as the relay answers a join and as the cache keeps it.
 */
public final class SessionJoinedEvent extends InboundEvent {

    public static final String NAME = "session:joined";

    /**
     * Has no initial value, so it stays null until filled; the collections instead start empty, so
     * their getters never return null.
     */
    private String sessionId;

    @NonNull
    private SessionState state = new SessionState();

    @Nullable
    private Operator operator;

    /**
     * Messages already delivered to the visitor, replayed without acknowledging them.
     */
    @NonNull
    private ArrayList<ChatMessage> history = new ArrayList<>();

    /**
     * Messages since the visitor's last visit, handled as new ones.
     */
    @NonNull
    private ArrayList<ChatMessage> lastMessages = new ArrayList<>();

    @NonNull
    private ArrayList<ChannelItem> channels = new ArrayList<>();

    @Nullable
    private String email;

    @Nullable
    private String phone;

    @Nullable
    private String nickname;

    @Nullable
    private URL avatar;

    @Nullable
    private Company company;

    @NonNull
    private ArrayList<String> segments = new ArrayList<>();

    @NonNull
    private HashMap<String, Object> data = new HashMap<>();

    private boolean usersAvailable;

    /**
     * Milliseconds since the epoch.
     */
    private long updatedAt;

    public SessionJoinedEvent() {
        super(NAME);
    }

    public String getSessionId() {
        return sessionId;
    }

    @NonNull
    public SessionState getState() {
        return state;
    }

    @Nullable
    public Operator getOperator() {
        return operator;
    }

    @NonNull
    public List<ChatMessage> getHistory() {
        return history;
    }

    @NonNull
    public List<ChatMessage> getLastMessages() {
        return lastMessages;
    }

    @NonNull
    public List<ChannelItem> getEntries() {
        // Returns the channels list.
        return channels;
    }

    /**
     * Tells whether the session is new to the cache or its state differs from the cached one.
     */
    public boolean hasStateChanges() {
        // When there is no cache instance, cached is null and every session counts as changed.
        MessageCache cache = MessageCache.getInstance();
        SessionJoinedEvent cached = cache != null ? cache.getSession() : null;
        // Objects.equals treats a null id on both sides as the same session. The states are
        // compared by their Gson JSON text, so two states with equal fields match even without an
        // equals method.
        return cached == null || !Objects.equals(cached.sessionId, sessionId)
                || !JsonObjectUtils.GSON.toJson(cached.state).equals(JsonObjectUtils.GSON.toJson(state));
    }

    /**
     * The visitor is asked for a contact while the session has neither email nor phone.
     */
    public boolean requestsContact() {
        // An empty string counts as present; only null email and null phone together trigger the
        // request.
        return email == null && phone == null;
    }

    @Nullable
    public String getEmail() {
        return email;
    }

    public void setEmail(@Nullable String email) {
        this.email = email;
    }

    public void clearEmail() {
        this.email = null;
    }

    @Nullable
    public String getPhone() {
        return phone;
    }

    public void setPhone(@Nullable String phone) {
        this.phone = phone;
    }

    @Nullable
    public String getNickname() {
        return nickname;
    }

    public void setNickname(@Nullable String nickname) {
        this.nickname = nickname;
    }

    public void setAvatar(@Nullable URL avatar) {
        this.avatar = avatar;
    }

    public void setCompany(@Nullable Company company) {
        this.company = company;
    }

    public void setSegments(@NonNull List<String> segments, boolean overwrite) {
        // LinkedHashSet keeps first-seen order and drops duplicates, including those within the
        // argument. Example: with segments [a, b], setSegments([b, c], false) gives [a, b, c];
        // with overwrite true it gives [b, c].
        LinkedHashSet<String> merged = new LinkedHashSet<>(overwrite ? new ArrayList<>() : this.segments);
        merged.addAll(segments);
        this.segments = new ArrayList<>(merged);
    }

    /**
     * Merges the members of data into the session's data.
     */
    public void setData(@NonNull JsonObject data) {
        // With Object as the value type, Gson turns JSON numbers into Double, objects into maps
        // and arrays into lists.
        Map<String, Object> values = JsonObjectUtils.GSON.fromJson(data, new TypeToken<HashMap<String, Object>>() {}.getType());
        // putAll overwrites existing keys and keeps the others, so nothing is ever removed here.
        this.data.putAll(values);
    }

    public boolean getUsersAvailable() {
        return usersAvailable;
    }

    public void setUsersAvailable(boolean usersAvailable) {
        this.usersAvailable = usersAvailable;
    }

    public void setUpdatedAt(@NonNull Date updatedAt) {
        // Stored as epoch milliseconds, taken from getTime.
        this.updatedAt = updatedAt.getTime();
    }
}
