/*
 * Turns a date-ordered map of chat messages into RecyclerView rows. rebuildItems flattens the map
 * into ListItem rows, puts a date header before each group whose date is not one of the two hidden
 * dates, and indexes the rows by message fingerprint. Each row kind's ordinal serves as the view
 * type. onCreateViewHolder builds a holder from a shared row layout plus a kind-specific stub, and
 * onBindViewHolder fills it, using neighbouring messages in the group to decide author, grouping
 * and status display. Every message event reloads the whole map from MessageCache, rebuilds the
 * rows and notifies the view.
 */
package im.crisp.client.internal.messages;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import im.crisp.client.R;
import im.crisp.client.internal.bus.CrispBus;
import im.crisp.client.internal.cache.MessageCache;
import im.crisp.client.internal.content.AnimationContent;
import im.crisp.client.internal.content.AudioContent;
import im.crisp.client.internal.content.CarouselContentItems;
import im.crisp.client.internal.content.FieldContent;
import im.crisp.client.internal.content.FileContent;
import im.crisp.client.internal.content.PickerContent;
import im.crisp.client.internal.content.TextContent;
import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.data.MessageAuthor;
import im.crisp.client.internal.data.ContactSettings;
import im.crisp.client.internal.utils.MessageUtils;
import im.crisp.client.internal.network.events.inbound.SettingsEvent;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public final class MessageListAdapter extends RecyclerView.Adapter {

    /**
     * Row kinds of the list. Each constant's ordinal is the view type returned by getItemViewType,
     * and onCreateViewHolder turns it back into a constant through values(), so the two always
     * agree within a run.
     */
    @SuppressWarnings({"SpellCheckingInspection"})
    private enum MessageType {

        // Header row placed before each visible date group; no message stands behind it, so
        // message lookups must not be used on it.
        DATE,

        MESSAGE_ANIMATION,
        MESSAGE_AUDIO,
        MESSAGE_FIELD,
        MESSAGE_FILE,
        MESSAGE_IDENTITY,
        MESSAGE_IMAGE,
        MESSAGE_PICKER,
        MESSAGE_TEXT,
        MESSAGE_TYPING,
        MESSAGE_CAROUSEL,

        MESSAGE_FEEDBACK,
        MESSAGE_GAME_INVITE;

        // Chooses the row kind from the message type. FILE content is split into image and plain
        // file rows by isImage. PICKER messages with certain fixed fingerprints are routed to the
        // identity, feedback and game invite rows. Any type without its own case becomes a text
        // row unless it carries the typing fingerprint.
        private static MessageType fromMessage(final ChatMessage message) {
            switch (message.getType()) {
                case AUDIO:
                    return MESSAGE_AUDIO;
                case FILE:
                    final FileContent fileContent = (FileContent) message.getContent();
                    return fileContent.isImage() ? MESSAGE_IMAGE : MESSAGE_FILE;
                case ANIMATION:
                    return MESSAGE_ANIMATION;
                case PICKER:
                    final long pickerId = message.getFingerprint();
                    if (pickerId == -10002L) return MESSAGE_IDENTITY;
                    if (pickerId == -10005L) return MESSAGE_FEEDBACK;
                    if (pickerId == -10004L) return MESSAGE_GAME_INVITE;
                    return MESSAGE_PICKER;
                case FIELD:
                    return MESSAGE_FIELD;
                case CAROUSEL:
                    return MESSAGE_CAROUSEL;
                default:
                    // -10003 is the typing indicator
                    if (message.getFingerprint() == -10003L) return MESSAGE_TYPING;
                    return MESSAGE_TEXT;
            }
        }

        // Only these row types are scanned by hasNoLaterReadUserMessage when placing the read
        // timestamp.
        private static boolean isUserMessage(final MessageType type) {
            switch (type) {
                case MESSAGE_ANIMATION:
                case MESSAGE_FILE:
                case MESSAGE_IMAGE:
                case MESSAGE_TEXT:
                    return true;
                default:
                    return false;
            }
        }

        // Row kinds whose failed content is pushed again through updateMessageContent when a
        // non-user message of that kind is tapped in handleItemClick.
        private static boolean isUpdatableMessage(final MessageType type) {
            switch (type) {
                case MESSAGE_FIELD:
                case MESSAGE_IDENTITY:
                case MESSAGE_PICKER:
                    return true;
                default:
                    return false;
            }
        }
    }

    /**
     * Position record for one row. groupIndex is the index of its date group in messagesByDate
     * iteration order, indexInGroup is the message's index within that group (-1 for date rows),
     * and position is its adapter position, equal to its index in items.
     */
    private static final class ListItem {

        private final MessageType type;
        private final int groupIndex;
        private final int indexInGroup;
        private final int position;

        private static ListItem ofDate(final int groupIndex, final int position) {
            return new ListItem(MessageType.DATE, groupIndex, -1, position);
        }

        private static ListItem ofMessage(final ChatMessage message, final int groupIndex, final int indexInGroup, final int position) {
            return new ListItem(MessageType.fromMessage(message), groupIndex, indexInGroup, position);
        }

        private ListItem(final MessageType type, final int groupIndex, final int indexInGroup, final int position) {
            this.type = type;
            this.groupIndex = groupIndex;
            this.indexInGroup = indexInGroup;
            this.position = position;
        }
    }

    private RecyclerView recyclerView;
    /**
     * Messages grouped by date. The TreeMap's date order defines groupIndex and therefore every
     * row position.
     */
    private TreeMap<Date, ArrayList<ChatMessage>> messagesByDate;
    private SettingsEvent settings;

    /**
     * Rows in display order, rebuilt by rebuildItems; getItemViewType and onBindViewHolder read it
     * by adapter position.
     */
    private ArrayList<ListItem> items;
    /**
     * Rows keyed by message fingerprint for getPosition. If two messages share a fingerprint, the
     * later one in list order wins because put overwrites.
     */
    private TreeMap<Long, ListItem> itemsById;

    /**
     * Builds the rows at once so getItemViewType and onBindViewHolder work before any message
     * event arrives. The map given here is used until the first reload replaces it with the
     * cache's grouping.
     */
    public MessageListAdapter(final TreeMap<Date, ArrayList<ChatMessage>> messagesByDate, final SettingsEvent settings) {
        this.messagesByDate = messagesByDate;
        this.settings = settings;
        this.rebuildItems();
    }

    /**
     * Only stores the settings. Rows already bound keep their status display until they are bound
     * again, for example after the next reload.
     */
    public void setSettings(final SettingsEvent settings) {
        this.settings = settings;
    }

    /**
     * This and every message event below ignore their argument and reload the full list from the
     * cache.
     */
    public void onMessageReceived(final ChatMessage message) {
        this.reloadMessages();
    }

    public void onMessageUpdated(final ChatMessage message) {
        this.reloadMessages();
    }

    public void onMessageChanged(final ChatMessage message) {
        this.reloadMessages();
    }

    public void onMessageRemoved(final ChatMessage message) {
        this.reloadMessages();
    }

    public void onMessageStatusChanged(final ChatMessage message) {
        this.reloadMessages();
    }

    public void onMessageIdsChanged(final List<Long> messageIds) {
        this.reloadMessages();
    }

    /**
     * Maps a message fingerprint to its adapter position as of the last rebuild, or
     * RecyclerView.NO_POSITION when no row exists for it.
     */
    public int getPosition(final long messageId) {
        final ListItem item = itemsById.get(messageId);
        return item != null ? item.position : RecyclerView.NO_POSITION;
    }

    /**
     * Acts only on a holder currently laid out at that position. Nothing happens while detached,
     * when no holder is bound there, or when the holder is not a MessageRowViewHolder.
     */
    public void resetItemAt(final int position) {
        if (recyclerView == null) return;

        final RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(position);
        if (holder instanceof MessageRowViewHolder) {
            ((MessageRowViewHolder) holder).reset();
        }
    }

    /**
     * Passes a field to the identity row at that position if one is laid out; other holders and
     * missing holders are ignored.
     */
    public void updateItemAt(final int position, final ContactSettings.Field field) {
        if (recyclerView == null) return;

        final RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(position);
        if (holder instanceof IdentityViewHolder) {
            ((IdentityViewHolder) holder).setField(field);
        }
    }

    /**
     * Collects fingerprints of updatable messages at or before the given adapter position,
     * counting one slot per visible date header and one per message, as rebuildItems does.
     * Example: one visible date with three messages and position 2. The header brings the count to
     * 1, the first two messages are checked at counts 1 and 2, and the loop stops before the third
     * because 3 exceeds 2.
     */
    public List<Long> getUpdatableMessageIds(final int position) {
        final List<Long> messageIds = new ArrayList<>();
        int absolutePosition = 0;
        // Walks a new TreeMap holding the same entries, in the same date order as the rows.
        Iterator<Map.Entry<Date, ArrayList<ChatMessage>>> dateIterator = new TreeMap<>(messagesByDate).entrySet().iterator();

        while (dateIterator.hasNext() && absolutePosition <= position) {
            final Map.Entry<Date, ArrayList<ChatMessage>> entry = dateIterator.next();
            final Date date = entry.getKey();

            if (!(date.equals(MessageUtils.HIDDEN_DATE_PRIMARY) || date.equals(MessageUtils.HIDDEN_DATE_SECONDARY))) {
                absolutePosition += 1;
            }

            final ArrayList<ChatMessage> dateMessages = entry.getValue();
            final Iterator<ChatMessage> messageIterator = dateMessages.iterator();

            // The post-increment compares the message's own position with the target and then
            // advances the count, so only messages at or before the target are visited.
            while (messageIterator.hasNext() && absolutePosition++ <= position) {
                final ChatMessage message = messageIterator.next();

                if (message.isUpdatable()) {
                    messageIds.add(message.getFingerprint());
                }
            }
        }

        return messageIds;
    }

    /**
     * Finds a row's message list by turning the entry set into an array and taking entry
     * groupIndex. This relies on messagesByDate iterating in the same order as when rebuildItems
     * ran, and each call walks all groups.
     */
    private List<ChatMessage> getGroupMessages(final ListItem item) {
        return (List<ChatMessage>) ((Map.Entry<?, ?>) messagesByDate.entrySet().toArray()[item.groupIndex]).getValue();
    }

    /**
     * Returns the message just before this one in its date group. It returns null for the first
     * message of a group and for fingerprints -10001 and -10003 (the typing row), so those rows
     * are always compared against no previous message.
     */
    private ChatMessage getPreviousMessage(final long messageId, final List<ChatMessage> groupMessages, final ListItem item) {
        if (messageId == -10001L || messageId == -10003L) {
            return null;
        } else if (item.indexInGroup > 0) {
            return groupMessages.get(item.indexInGroup - 1);
        }

        return null;
    }

    /**
     * Returns the following message in the same group, or null for the group's last one; messages
     * in other date groups are never considered.
     */
    private ChatMessage getNextMessage(final List<ChatMessage> groupMessages, final ListItem item) {
        return item.indexInGroup < groupMessages.size() - 1
                ? groupMessages.get(item.indexInGroup + 1)
                : null;
    }

    /**
     * Treats the -10001 and -10003 rows as last, as well as the group's final message, which skips
     * the next-message lookup for them in onBindViewHolder.
     */
    private boolean isLastMessage(final long messageId, final List<ChatMessage> groupMessages, final ListItem item) {
        return messageId == -10001L || messageId == -10003L || item.indexInGroup == groupMessages.size() - 1;
    }

    /**
     * Compares authors with Objects.equals, so a missing neighbour counts as a different author
     * unless the current author is null too.
     */
    private boolean isSameAuthor(final MessageAuthor currentAuthor, final ChatMessage nextMessage) {
        final MessageAuthor nextAuthor = nextMessage != null ? nextMessage.getAuthor() : null;
        return Objects.equals(currentAuthor, nextAuthor);
    }

    // True when no later user message in the list is from the user and read
    private boolean hasNoLaterReadUserMessage(final int position) {
        // Scans the rows after position up to the last, checking only user message kinds, and
        // stops at the first one that is from the user and read. Example: rows 5 to 9 with a read
        // user text at 8; a call for 5 checks rows 6, 7 and 8, then returns false. A negative
        // position returns true without scanning.
        if (position < 0) return true;

        final int lastIndex = items.size() - 1;
        boolean found = false;

        for (int i = position; !found && i < lastIndex; i++) {
            final ListItem item = items.get(i + 1);

            if (MessageType.isUserMessage(item.type)) {
                final List<ChatMessage> groupMessages = getGroupMessages(item);
                final ChatMessage message = getItemMessage(groupMessages, item);

                if (message.isFromUser() && message.isRead()) {
                    found = true;
                }
            }
        }

        return !found;
    }

    /**
     * Reads the row's message from its group. This is not valid for date rows, whose indexInGroup
     * is -1.
     */
    private ChatMessage getItemMessage(final List<ChatMessage> groupMessages, final ListItem item) {
        return groupMessages.get(item.indexInGroup);
    }

    @Override
    public int getItemCount() {
        // Counts rows straight from messagesByDate with the same header rule as rebuildItems, so
        // it matches items.size() as long as the map and rows are rebuilt together, as the
        // constructor and reloadMessages do.
        int itemsCount = 0;

        Iterator<Map.Entry<Date, ArrayList<ChatMessage>>> iterator = messagesByDate.entrySet().iterator();

        while (iterator.hasNext()) {
            final Map.Entry<Date, ArrayList<ChatMessage>> entry = iterator.next();
            final Date date = entry.getKey();
            final ArrayList<ChatMessage> dateMessages = entry.getValue();

            if (!(date.equals(MessageUtils.HIDDEN_DATE_PRIMARY) || date.equals(MessageUtils.HIDDEN_DATE_SECONDARY))) {
                itemsCount += 1;
            }

            itemsCount += dateMessages.size();
        }

        return itemsCount;
    }

    @Override
    public int getItemViewType(int position) {
        // The view type is the row kind's ordinal, which onCreateViewHolder decodes back.
        return items.get(position).type.ordinal();
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull final RecyclerView view) {
        // Keeps the list so resetItemAt and updateItemAt can find holders; the reference is
        // cleared on detach.
        recyclerView = view;
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, final int position) {
        // Date rows read their date as key number groupIndex of the map and skip all the message
        // logic below.
        if (holder instanceof DateViewHolder) {
            final Date date = (Date) messagesByDate.keySet().toArray()[items.get(position).groupIndex];
            ((DateViewHolder) holder).bind(date);
            return;
        }

        final ListItem item = items.get(position);
        final List<ChatMessage> groupMessages = getGroupMessages(item);
        final ChatMessage message = getItemMessage(groupMessages, item);

        final long messageId = message.getFingerprint();
        final boolean fromUser = message.isFromUser();
        final MessageAuthor author = message.getAuthor();

        // Shows the read timestamp only on a read user message with no later read user message
        // among the text, file, image and animation rows, so at most one such row carries it: the
        // most recent.
        final boolean showTimestamp = fromUser && message.isRead() && hasNoLaterReadUserMessage(position);

        final boolean isLastMessage = isLastMessage(messageId, groupMessages, item);
        final ChatMessage previousMessage = getPreviousMessage(messageId, groupMessages, item);
        // Last messages get no next message, so isLastSequence is true for them without looking
        // ahead.
        final ChatMessage nextMessage = isLastMessage ? null : getNextMessage(groupMessages, item);

        // isLastSequence marks the end of a run of consecutive messages by one author within the
        // group, and isFirstMessage marks its start. For authors A, A, B, the second A ends its
        // run and B starts a new one.
        final boolean isLastSequence = isLastMessage || !isSameAuthor(author, nextMessage);
        final boolean isFirstMessage = !isSameAuthor(author, previousMessage);

        final MessageRowViewHolder rowHolder = (MessageRowViewHolder) holder;
        rowHolder.setMine(fromUser);

        if (message.isFromOperator()) {
            if (author != null) {
                // && binds tighter than ||. The -10001 row always shows its author, the typing row
                // never does, and other operator messages show it only at the start of an author
                // run.
                final boolean showAuthor = messageId == -10001L
                        || messageId != -10003L
                        && isFirstMessage;
                if (showAuthor) rowHolder.setAuthor(author);
                rowHolder.setAuthorVisible(showAuthor);
                rowHolder.setOperatorStatus(message.isFailed(), message.isResending());
            } else {
                rowHolder.setAuthorVisible(false);
                // A null settings value keeps the message status visible.
                rowHolder.setUserStatus(
                        showTimestamp,
                        settings == null || settings.showsMessageStatus(),
                        message.isFailed(),
                        message.isResending()
                );
            }
        } else {
            rowHolder.setAuthorVisible(false);
            rowHolder.setUserStatus(
                    showTimestamp,
                    settings == null || settings.showsMessageStatus(),
                    message.isFailed(),
                    message.isResending()
            );
        }

        rowHolder.setSequencePosition(isLastSequence, isLastMessage);
        // Taps go to handleItemClick, which only acts on failed messages.
        holder.itemView.setOnClickListener(view -> handleItemClick(message, fromUser, item, view));

        // Fills the kind-specific content. Each content cast relies on the row kind that
        // fromMessage chose for this message; holders matching none of these checks get no
        // content.
        if (holder instanceof TextViewHolder) {
            final TextViewHolder textViewHolder = (TextViewHolder) holder;
            textViewHolder.setText(((TextContent) message.getContent()).getText());
            textViewHolder.setMetadata(message.getMetadata());
        } else if (holder instanceof ImageMessageHolder) {
            ((ImageMessageHolder) holder).bind((AnimationContent) message.getContent());
        } else if (holder instanceof AudioMessageHolder) {
            ((AudioMessageHolder) holder).bind((AudioContent) message.getContent());
        } else if (holder instanceof FieldViewHolder) {
            ((FieldViewHolder) holder).bind((FieldContent) message.getContent(), message.getFingerprint());
        } else if (holder instanceof FileViewHolder) {
            ((FileViewHolder) holder).bind((FileContent) message.getContent());
        } else if (holder instanceof ImageViewHolder) {
            ((ImageViewHolder) holder).bind((FileContent) message.getContent());
        } else if (holder instanceof PickerViewHolder) {
            ((PickerViewHolder) holder).bind((PickerContent) message.getContent(), message.getFingerprint());
        } else if (holder instanceof PickHolder) {
            ((PickHolder) holder).bindPick((PickerContent) message.getContent(), message.getFingerprint());
        } else if (holder instanceof TargetMessageHolder) {
            ((TargetMessageHolder) holder).bind((CarouselContentItems) message.getContent());
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, final int viewType) {
        // viewType is always an ordinal produced by getItemViewType.
        @SuppressWarnings({"SpellCheckingInspection"})
        final MessageType type = MessageType.values()[viewType];
        final View view;
        LinearLayout.LayoutParams params;
        ViewStub stub;

        // Every message kind inflates the shared row layout and fills its placeholder stub with a
        // kind-specific layout. Feedback, field, game invite, identity, picker and carousel rows
        // get MATCH_PARENT width; the other kinds wrap their content. Feedback, game invite and
        // identity share one stub layout but use different holders.
        switch (type) {
            case DATE:
                return new DateViewHolder(LayoutInflater
                        .from(parent.getContext())
                        .inflate(R.layout.crisp_sdk_row_message_date, parent, false));
            case MESSAGE_ANIMATION:
                view = LayoutInflater
                        .from(parent.getContext())
                        .inflate(R.layout.crisp_sdk_row_message_content, parent, false);

                stub = view.findViewById(R.id.crisp_sdk_message_content_placeholder);
                params = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                );

                // Params are set on the stub before inflate because ViewStub hands its layout
                // params to the view it inflates.
                stub.setLayoutParams(params);
                stub.setLayoutResource(R.layout.crisp_sdk_message_content_animation);
                stub.inflate();

                return new ImageMessageHolder(view);
            case MESSAGE_AUDIO:
                view = LayoutInflater
                        .from(parent.getContext())
                        .inflate(R.layout.crisp_sdk_row_message_content, parent, false);

                stub = view.findViewById(R.id.crisp_sdk_message_content_placeholder);
                params = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                );

                stub.setLayoutParams(params);
                stub.setLayoutResource(R.layout.crisp_sdk_message_content_audio);
                stub.inflate();

                return new AudioMessageHolder(view);
            case MESSAGE_FEEDBACK:
                view = LayoutInflater
                        .from(parent.getContext())
                        .inflate(R.layout.crisp_sdk_row_message_content, parent, false);

                stub = view.findViewById(R.id.crisp_sdk_message_content_placeholder);
                params = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                );

                stub.setLayoutParams(params);
                stub.setLayoutResource(R.layout.crisp_sdk_message_content_ask);
                stub.inflate();

                return new RatePickHolder(view);
            case MESSAGE_FIELD:
                view = LayoutInflater
                        .from(parent.getContext())
                        .inflate(R.layout.crisp_sdk_row_message_content, parent, false);

                stub = view.findViewById(R.id.crisp_sdk_message_content_placeholder);
                params = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                );

                stub.setLayoutParams(params);
                stub.setLayoutResource(R.layout.crisp_sdk_message_content_field);
                stub.inflate();
                return new FieldViewHolder(view);
            case MESSAGE_GAME_INVITE:
                view = LayoutInflater
                        .from(parent.getContext())
                        .inflate(R.layout.crisp_sdk_row_message_content, parent, false);

                stub = view.findViewById(R.id.crisp_sdk_message_content_placeholder);
                params = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                );

                stub.setLayoutParams(params);
                stub.setLayoutResource(R.layout.crisp_sdk_message_content_ask);
                stub.inflate();

                return new GameInviteViewHolder(view);
            case MESSAGE_FILE:
                view = LayoutInflater
                        .from(parent.getContext())
                        .inflate(R.layout.crisp_sdk_row_message_content, parent, false);

                stub = view.findViewById(R.id.crisp_sdk_message_content_placeholder);
                params = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                );

                stub.setLayoutParams(params);
                stub.setLayoutResource(R.layout.crisp_sdk_message_content_file);
                stub.inflate();

                return new FileViewHolder(view);
            case MESSAGE_IDENTITY:
                view = LayoutInflater
                        .from(parent.getContext())
                        .inflate(R.layout.crisp_sdk_row_message_content, parent, false);

                stub = view.findViewById(R.id.crisp_sdk_message_content_placeholder);
                params = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                );

                stub.setLayoutParams(params);
                stub.setLayoutResource(R.layout.crisp_sdk_message_content_ask);
                stub.inflate();

                return new IdentityViewHolder(view);
            case MESSAGE_IMAGE:
                view = LayoutInflater
                        .from(parent.getContext())
                        .inflate(R.layout.crisp_sdk_row_message_content, parent, false);

                stub = view.findViewById(R.id.crisp_sdk_message_content_placeholder);
                params = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                );

                stub.setLayoutParams(params);
                stub.setLayoutResource(R.layout.crisp_sdk_message_content_image);
                stub.inflate();

                return new ImageViewHolder(view);
            case MESSAGE_PICKER:
                view = LayoutInflater
                        .from(parent.getContext())
                        .inflate(R.layout.crisp_sdk_row_message_content, parent, false);

                stub = view.findViewById(R.id.crisp_sdk_message_content_placeholder);
                params = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                );

                stub.setLayoutParams(params);
                stub.setLayoutResource(R.layout.crisp_sdk_message_content_picker);
                stub.inflate();

                return new PickerViewHolder(view);
            case MESSAGE_TEXT:
                view = LayoutInflater
                        .from(parent.getContext())
                        .inflate(R.layout.crisp_sdk_row_message_content, parent, false);

                stub = view.findViewById(R.id.crisp_sdk_message_content_placeholder);
                params = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                );

                stub.setLayoutParams(params);
                stub.setLayoutResource(R.layout.crisp_sdk_message_content_text);
                stub.inflate();

                return new TextViewHolder(view);
            case MESSAGE_TYPING:
                view = LayoutInflater
                        .from(parent.getContext())
                        .inflate(R.layout.crisp_sdk_row_message_content, parent, false);

                stub = view.findViewById(R.id.crisp_sdk_message_content_placeholder);
                params = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                );

                stub.setLayoutParams(params);
                stub.setLayoutResource(R.layout.crisp_sdk_message_content_typing);
                stub.inflate();

                return new TypingViewHolder(view);
            case MESSAGE_CAROUSEL:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.crisp_sdk_row_message_content, parent, false);

                stub = view.findViewById(R.id.crisp_sdk_message_content_placeholder);
                params = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                );

                stub.setLayoutParams(params);
                stub.setLayoutResource(R.layout.crisp_sdk_message_content_carousel);
                stub.inflate();

                return new TargetMessageHolder(view);
        }

        return null;
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull final RecyclerView view) {
        // Dropping the reference makes resetItemAt and updateItemAt no-ops while detached.
        recyclerView = null;
    }

    @Override
    public void onViewAttachedToWindow(@NonNull final RecyclerView.ViewHolder holder) {
        // Audio holders attach while on screen, paired with detach in onViewDetachedFromWindow.
        if (holder instanceof AudioMessageHolder) {
            ((AudioMessageHolder) holder).attach();
        }
        // The typing animation runs only while its row is attached to the window.
        if (holder instanceof TypingViewHolder) {
            ((TypingViewHolder) holder).startAnimation();
        }
    }

    @Override
    public void onViewDetachedFromWindow(@NonNull final RecyclerView.ViewHolder holder) {
        if (holder instanceof AudioMessageHolder) {
            ((AudioMessageHolder) holder).detach();
        }
        if (holder instanceof TypingViewHolder) {
            ((TypingViewHolder) holder).stopAnimation();
        }
    }

    /**
     * Retries a failed message that is not already being resent. User messages are sent again
     * whole, while failed field, identity and picker rows from others push their current content
     * as an update. All other taps do nothing.
     */
    private static void handleItemClick(final ChatMessage message, final boolean fromUser, final ListItem item, final View view) {
        if (message.isFailed() && !message.isResending()) {
            if (fromUser) {
                CrispBus.getInstance().sendMessage(message);
            } else if (MessageType.isUpdatableMessage(item.type)) {
                long messageId = message.getFingerprint();
                CrispBus.getInstance().updateMessageContent(messageId, message.getContent());
            }
        }
    }

    /**
     * Order matters: the map is replaced and the rows rebuilt before notifyDataSetChanged, since
     * the view then reads getItemCount, getItemViewType and onBindViewHolder from them.
     */
    private void reloadMessages() {
        messagesByDate = MessageCache.getInstance().groupMessagesByDate();
        rebuildItems();
        notifyDataSetChanged();
    }

    /**
     * Flattens the map into rows, giving each visible date a header row and each message a row,
     * with consecutive positions. Example: a visible date with two messages, then a hidden date
     * with one message. That gives a header (group 0, position 0), two messages (group 0, index 0
     * and 1, positions 1 and 2) and one message (group 1, index 0, position 3).
     */
    private void rebuildItems() {
        items = new ArrayList<>();
        itemsById = new TreeMap<>();

        int groupIndex = 0;
        int position = 0;

        for (final Map.Entry<Date, ArrayList<ChatMessage>> entry : messagesByDate.entrySet()) {
            final Date date = entry.getKey();
            final ArrayList<ChatMessage> dateMessages = entry.getValue();

            // Groups under these dates get no date header row
            if (!(date.equals(MessageUtils.HIDDEN_DATE_PRIMARY) || date.equals(MessageUtils.HIDDEN_DATE_SECONDARY))) {
                items.add(ListItem.ofDate(groupIndex, position++));
            }

            int groupItemIndex = 0;

            for (final ChatMessage message : dateMessages) {
                final ListItem item = ListItem.ofMessage(message, groupIndex, groupItemIndex, position++);
                items.add(item);
                itemsById.put(message.getFingerprint(), item);
                groupItemIndex += 1;
            }

            // groupIndex advances for hidden groups too, keeping it aligned with the entry order
            // that getGroupMessages and date binding use.
            groupIndex += 1;
        }
    }
}
