/*
 * Models one conversation message: its content, sender side, author, time, read flags and local
 * sending state. Messages come from the wire through ContentTypeAdapterFactory, which reads the
 * common fields and then the content as the class of the message's Type. The static factories make
 * the rest: fromUserContent for the visitor's outgoing messages, and local for fixed operator-side
 * messages built from resource strings and the cached settings. The sending, unsynced and series
 * flags are device state that copyStateFrom carries over when a cached message is replaced, and
 * toMessage turns a message into the public Message.
 */
package im.crisp.client.internal.data;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import im.crisp.client.R;
import im.crisp.client.external.Crisp;
import im.crisp.client.external.data.message.Message;
import im.crisp.client.external.data.message.content.Content;
import im.crisp.client.internal.cache.MessageCache;
import im.crisp.client.internal.content.AnimationContent;
import im.crisp.client.internal.content.AudioContent;
import im.crisp.client.internal.content.CarouselContentItems;
import im.crisp.client.internal.content.FieldContent;
import im.crisp.client.internal.content.FileContent;
import im.crisp.client.internal.content.MessageContent;
import im.crisp.client.internal.content.PickerContent;
import im.crisp.client.internal.content.TextContent;
import im.crisp.client.internal.data.picker.RatePicker;
import im.crisp.client.internal.network.events.inbound.SessionJoinedEvent;
import im.crisp.client.internal.network.events.inbound.SettingsEvent;
import im.crisp.client.internal.utils.MessageUtils;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

/**
 * A message of the conversation. On the wire its content is read as the class its type names.
 */
@JsonAdapter(ChatMessage.ContentTypeAdapterFactory.class)
public final class ChatMessage implements Serializable {

    /**
     * Links each wire type name to its content class; the constructor and the JSON reader use that
     * link in opposite directions.
     */
    public enum Type {
        @SerializedName("text") TEXT(TextContent.class),
        @SerializedName("file") FILE(FileContent.class),
        @SerializedName("animation") ANIMATION(AnimationContent.class),
        @SerializedName("audio") AUDIO(AudioContent.class),
        @SerializedName("picker") PICKER(PickerContent.class),
        @SerializedName("field") FIELD(FieldContent.class),
        @SerializedName("carousel") CAROUSEL(CarouselContentItems.class);

        /**
         * Reverse of contentClass, filled once from values() in the static block; a content class
         * not listed maps to no type.
         */
        public static final HashMap<Class<? extends MessageContent>, Type> CLASS_TO_TYPE = new HashMap<>();

        static {
            for (Type type : values()) {
                CLASS_TO_TYPE.put(type.contentClass, type);
            }
        }

        private final Class<? extends MessageContent> contentClass;

        Type(Class<? extends MessageContent> contentClass) {
            this.contentClass = contentClass;
        }
    }

    public enum From {
        @SerializedName("user") USER,
        @SerializedName("operator") OPERATOR
    }

    public static final class Origin {

        public enum Type {
            @SerializedName("chat") CHAT,
            @SerializedName("local") LOCAL
        }

        private final Type type;

        private Origin(Type type) {
            this.type = type;
        }

        public Type getType() {
            return type;
        }
    }

    /**
     * Tags of a text message.
     */
    public static final class Metadata implements Serializable {

        private boolean edited;

        private boolean translated;

        public boolean isEdited() {
            return edited;
        }

        public boolean isTranslated() {
            return translated;
        }
    }

    /**
     * Identifies the message: ordinary messages get random positive values, and the built-in local
     * messages use fixed negative ones, so the two never collide.
     */
    private long fingerprint;

    private Type type;

    private MessageContent content;

    private From from;

    /**
     * Null when the wire omits it; getOrigin then reports CHAT.
     */
    @Nullable
    private Origin.Type origin;

    private MessageAuthor user;

    /**
     * Milliseconds since the epoch.
     */
    private long timestamp;

    @Nullable
    private Metadata metadata;

    /**
     * Read (or, for the visitor's messages, delivered) by the other side.
     */
    private boolean read;

    private boolean unread;

    private boolean seen;

    /**
     * sending and unsynced together give the delivery state read by isSent, isFailed and
     * isResending.
     */
    private boolean sending;

    private boolean unsynced;

    private boolean deleted;

    private boolean firstInSeries;

    /**
     * A message starts as last in its series but not first, until setFirstInSeries and
     * setLastInSeries change it.
     */
    private boolean lastInSeries = true;

    /**
     * Gson builds a message through this constructor before filling its fields from JSON.
     */
    private ChatMessage() {
    }

    private ChatMessage(long fingerprint, @NonNull MessageContent content, @NonNull From from,
                        @NonNull Origin.Type origin, @Nullable MessageAuthor user, @NonNull Date timestamp) {
        this.fingerprint = fingerprint;
        // A content class missing from CLASS_TO_TYPE leaves type null.
        this.type = Type.CLASS_TO_TYPE.get(content.getClass());
        this.content = content;
        this.from = from;
        this.origin = origin;
        this.user = user;
        this.timestamp = timestamp.getTime();
    }

    /*
     | Factories
     */

    /**
     * A message the visitor writes, to be sent.
     */
    @NonNull
    public static ChatMessage fromUserContent(@NonNull MessageContent content) {
        // The visitor's author has all fields null, and sending is set so the message counts as on
        // its way, with isSent false, from the start.
        ChatMessage message = new ChatMessage(newFingerprint(), content, From.USER, Origin.Type.CHAT,
                new MessageAuthor(null, null, null), new Date());
        message.sending = true;
        return message;
    }

    /**
     * The visitor's message of an uploaded file; null when the file has no address.
     */
    @Nullable
    public static ChatMessage fromAttachment(@Nullable FileContent attachment) {
        // A FileContent with no URL has nothing to send, so no message is made.
        if (attachment == null || attachment.getUrl() == null) {
            return null;
        }
        return fromUserContent(attachment);
    }

    /**
     * A message the app shows as if the operator (or, without one, the website) wrote it.
     */
    @Nullable
    public static ChatMessage fromContent(@NonNull Content content, @Nullable MessageAuthor sender) {
        // Only content classes listed in Type are accepted, so the message always gets a type; a
        // missing sender falls back to the website as author.
        if (!(content instanceof MessageContent) || !Type.CLASS_TO_TYPE.containsKey(content.getClass())) {
            return null;
        }
        return local(newFingerprint(), (MessageContent) content, sender != null ? sender : websiteAuthor(), new Date());
    }

    @Nullable
    public static ChatMessage createWelcomeMessage() {
        Context context = Crisp.getContext();
        // The text comes from resources, so without a context no message is built.
        if (context == null) {
            return null;
        }
        SettingsEvent settings = settings();
        // Without cached settings the default welcome text, index 0, is used.
        int welcome = settings != null ? settings.getWelcome() : 0;
        int[] texts = {
                R.string.crisp_sdk_theme_welcome_default_chat,
                R.string.crisp_sdk_theme_welcome_1_chat,
                R.string.crisp_sdk_theme_welcome_2_chat,
                R.string.crisp_sdk_theme_welcome_3_chat,
                R.string.crisp_sdk_theme_welcome_4_chat,
                R.string.crisp_sdk_theme_welcome_5_chat
        };
        // An index outside the array also falls back to the default: welcome 3 picks welcome_3,
        // while 7 or -1 picks the default text.
        String text = context.getString(texts[welcome >= 0 && welcome < texts.length ? welcome : 0]);
        // Uses a fixed fingerprint and the primary hidden date from MessageUtils instead of the
        // current time.
        return local(-10001L, new TextContent(text), websiteAuthor(), MessageUtils.HIDDEN_DATE_PRIMARY);
    }

    @Nullable
    public static ChatMessage createContactRequestMessage() {
        return createContactRequestMessage(false);
    }

    /**
     * Asks for the contact fields the settings name; unless forced, only while the session knows
     * neither email nor phone.
     */
    @Nullable
    public static ChatMessage createContactRequestMessage(boolean force) {
        Context context = Crisp.getContext();
        SettingsEvent settings = settings();
        SessionJoinedEvent session = MessageCache.getInstance() != null ? MessageCache.getInstance().getSession() : null;
        // Returns null without a context or settings; unless forced, also when no session is
        // cached or the session does not request contact.
        if (context == null || settings == null || (!force && (session == null || !session.requestsContact()))) {
            return null;
        }
        // Email comes before phone: settings naming both fields give two options, and naming one
        // gives one option.
        ArrayList<PickerContent.PickerOption> choices = new ArrayList<>(2);
        if (settings.contact.getFields().contains(ContactSettings.Field.EMAIL)) {
            choices.add(new PickerContent.PickerOption("email", context.getString(R.string.crisp_sdk_chat_chat_message_text_identity_pick_email)));
        }
        if (settings.contact.getFields().contains(ContactSettings.Field.PHONE)) {
            choices.add(new PickerContent.PickerOption("phone", context.getString(R.string.crisp_sdk_chat_chat_message_text_identity_pick_phone)));
        }
        // Settings that name neither field give no picker at all.
        if (choices.isEmpty()) {
            return null;
        }
        PickerContent content = new PickerContent(context.getString(R.string.crisp_sdk_chat_chat_message_text_identity_main), choices);
        return local(-10002L, content, websiteAuthor(), new Date());
    }

    /**
     * The operator-is-typing message, always last.
     */
    @NonNull
    public static ChatMessage createComposingMessage() {
        // Written as the session's operator when there is one, else as the website; its text is
        // empty and it takes the secondary hidden date.
        SessionJoinedEvent session = MessageCache.getInstance() != null ? MessageCache.getInstance().getSession() : null;
        Operator operator = session != null ? session.getOperator() : null;
        return local(-10003L, new TextContent(""), operator != null ? MessageAuthor.fromOperator(operator) : websiteAuthor(),
                MessageUtils.HIDDEN_DATE_SECONDARY);
    }

    @Nullable
    public static ChatMessage createGameMessage() {
        Context context = Crisp.getContext();
        if (context == null) {
            return null;
        }
        // A fixed two-option yes/no picker under its own fixed fingerprint.
        ArrayList<PickerContent.PickerOption> choices = new ArrayList<>(2);
        choices.add(new PickerContent.PickerOption("yes", context.getString(R.string.crisp_sdk_chat_chat_message_text_game_pick_yes)));
        choices.add(new PickerContent.PickerOption("no", context.getString(R.string.crisp_sdk_chat_chat_message_text_game_pick_no)));
        PickerContent content = new PickerContent(context.getString(R.string.crisp_sdk_chat_chat_message_text_game_main), choices);
        return local(-10004L, content, websiteAuthor(), new Date());
    }

    @Nullable
    public static ChatMessage createFeedbackMessage() {
        Context context = Crisp.getContext();
        if (context == null) {
            return null;
        }
        ArrayList<PickerContent.PickerOption> choices = new ArrayList<>(2);
        // Option values come from RatePicker.Option.getPickValue rather than literals, one for
        // RATE and one for IGNORE.
        choices.add(new PickerContent.PickerOption(RatePicker.Option.getPickValue(RatePicker.Option.RATE),
                context.getString(R.string.crisp_sdk_chat_chat_message_text_feedback_pick_rate)));
        choices.add(new PickerContent.PickerOption(RatePicker.Option.getPickValue(RatePicker.Option.IGNORE),
                context.getString(R.string.crisp_sdk_chat_chat_message_text_feedback_pick_ignore)));
        PickerContent content = new PickerContent(context.getString(R.string.crisp_sdk_chat_chat_message_text_feedback_main), choices);
        return local(-10005L, content, websiteAuthor(), new Date());
    }

    @Nullable
    public static ChatMessage createRatingSubmittedMessage() {
        Context context = Crisp.getContext();
        if (context == null) {
            return null;
        }
        TextContent content = new TextContent(context.getString(R.string.crisp_sdk_chat_chat_message_text_feedback_submitted));
        // Unlike the other built-in messages it gets a random fingerprint, so each submission is a
        // separate message.
        return local(newFingerprint(), content, websiteAuthor(), new Date());
    }

    @NonNull
    private static ChatMessage local(long fingerprint, @NonNull MessageContent content, @NonNull MessageAuthor author, @NonNull Date date) {
        // Every built-in message counts as from the operator side, with LOCAL origin.
        return new ChatMessage(fingerprint, content, From.OPERATOR, Origin.Type.LOCAL, author, date);
    }

    @Nullable
    private static SettingsEvent settings() {
        MessageCache cache = MessageCache.getInstance();
        return cache != null ? cache.getSettings() : null;
    }

    @NonNull
    private static MessageAuthor websiteAuthor() {
        SettingsEvent settings = settings();
        return new MessageAuthor(null, settings != null ? settings.getWebsiteName() : null, null);
    }

    private static long newFingerprint() {
        // Draws from 1 to 2^53 - 1: always positive, so never equal to a fixed negative
        // fingerprint, and small enough that every value is exact as a double.
        return ThreadLocalRandom.current().nextLong(1L, 1L << 53);
    }

    /*
     | Accessors
     */

    public long getFingerprint() {
        return fingerprint;
    }

    public Type getType() {
        return type;
    }

    public MessageContent getContent() {
        return content;
    }

    public void setContent(@NonNull MessageContent content) {
        this.content = content;
    }

    @NonNull
    public Origin getOrigin() {
        // A new Origin is built around the stored type on each call.
        return new Origin(origin != null ? origin : Origin.Type.CHAT);
    }

    public MessageAuthor getAuthor() {
        return user;
    }

    @NonNull
    public Date getTimestamp() {
        // Built from the stored millisecond count on each call, so changing the returned Date does
        // not change the message.
        return new Date(timestamp);
    }

    public void setTimestamp(@NonNull Date timestamp) {
        this.timestamp = timestamp.getTime();
    }

    @Nullable
    public Metadata getMetadata() {
        return metadata;
    }

    public boolean isFromUser() {
        return from == From.USER;
    }

    public boolean isFromOperator() {
        return from == From.OPERATOR;
    }

    public boolean isFile() {
        return type == Type.FILE;
    }

    /**
     * Pickers and fields take the visitor's answer as an update of their content.
     */
    public boolean isUpdatable() {
        // Only pickers and fields; every other type, including a null type, is not updatable.
        return type == Type.PICKER || type == Type.FIELD;
    }

    public boolean isRead() {
        return read;
    }

    /**
     * Delivery and read share one flag, so isRead also reports true after setDelivered(true).
     */
    public void setDelivered(boolean delivered) {
        this.read = delivered;
    }

    public boolean isUnread() {
        return unread;
    }

    public void setUnread(boolean unread) {
        this.unread = unread;
    }

    public boolean isSeen() {
        return seen;
    }

    public void setSending(boolean sending) {
        this.sending = sending;
    }

    public void setUnsynced(boolean unsynced) {
        this.unsynced = unsynced;
    }

    /**
     * Sent and acknowledged: neither on its way nor failed.
     */
    public boolean isSent() {
        // sending alone means on its way, unsynced alone means failed, both together mean
        // resending, and neither means sent.
        return !sending && !unsynced;
    }

    /**
     * Left unacknowledged: it stays failed until a resend is acknowledged.
     */
    public boolean isFailed() {
        // Also true while resending, since isResending is unsynced plus sending.
        return unsynced;
    }

    public boolean isResending() {
        return unsynced && sending;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public void setFirstInSeries(boolean firstInSeries) {
        this.firstInSeries = firstInSeries;
    }

    public void setLastInSeries(boolean lastInSeries) {
        this.lastInSeries = lastInSeries;
    }

    /**
     * Keeps what this device knows of the message (date, sending state, series) from its cached
     * copy.
     */
    public void copyStateFrom(@Nullable ChatMessage other) {
        // A null other changes nothing. read, unread, deleted, content and metadata are not
        // copied, so the incoming values of those stay.
        if (other != null) {
            timestamp = other.timestamp;
            seen = other.seen;
            sending = other.sending;
            unsynced = other.unsynced;
            firstInSeries = other.firstInSeries;
            lastInSeries = other.lastInSeries;
        }
    }

    /**
     * The public face of the message, or null for the fixed local messages.
     */
    @Nullable
    public Message toMessage() {
        // MessageUtils.isHidden decides which messages stay internal; the public Message gets the
        // fingerprint, content, a fresh Date and the from-user flag.
        return MessageUtils.isHidden(this) ? null : new Message(fingerprint, content, getTimestamp(), isFromUser());
    }

    /**
     * Reads the content as the class of the message type.
     */
    static final class ContentTypeAdapterFactory implements TypeAdapterFactory {

        @Override
        @SuppressWarnings("unchecked")
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> typeToken) {
            // The delegate is Gson's own adapter for ChatMessage, which handles the ordinary
            // fields.
            TypeAdapter<T> delegate = gson.getDelegateAdapter(this, typeToken);
            return new TypeAdapter<T>() {
                @Override
                public void write(JsonWriter out, T value) throws IOException {
                    // Writing is left entirely to the delegate.
                    delegate.write(out, value);
                }

                @Override
                public T read(JsonReader in) throws IOException {
                    // Parsed to a tree first so the content can be taken out before the delegate
                    // sees it.
                    JsonElement json = JsonParser.parseReader(in);
                    if (!json.isJsonObject()) {
                        // A JSON null or any other non-object value reads as no message.
                        return null;
                    }
                    JsonObject object = json.getAsJsonObject();
                    // Removed because content is declared as the abstract MessageContent, which
                    // Gson cannot build by itself; it is read separately once the type is known.
                    JsonElement content = object.remove("content");
                    ChatMessage message = (ChatMessage) delegate.fromJsonTree(object);
                    // A missing type or content leaves content null; otherwise the content is read
                    // as that type's class, so a type of "picker" gives a PickerContent.
                    if (message.type != null && content != null) {
                        message.content = gson.fromJson(content, message.type.contentClass);
                    }
                    return (T) message;
                }
            };
        }
    }
}
