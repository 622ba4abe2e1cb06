/*
 * Persists chat state in a size-bounded DiskLruCache under the app cache directory and mirrors it
 * in memory: the website, per-website settings, token and session, per-session ordered lists of
 * message and pending fingerprints, one serialized file per message, and one tracked upload. Keys
 * join a prefix, an underscore and a scope (lowercased website, session id, fingerprint or upload
 * id), so the website must be known before the session loads, and the session before any message
 * list is touched. Mutators write to disk first, through a copy of the list, and change the
 * in-memory lists only on success, keeping ids and messages aligned by index.
 */
package im.crisp.client.internal.cache;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.disklrucache.DiskLruCache;
import com.google.gson.JsonParseException;

import im.crisp.client.internal.bus.CrispBus;
import im.crisp.client.internal.content.FileContent;
import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.data.MessageAuthor;
import im.crisp.client.internal.network.events.inbound.SessionJoinedEvent;
import im.crisp.client.internal.network.events.inbound.SettingsEvent;
import im.crisp.client.internal.network.events.outbound.BucketUrlUploadGenerateEvent;
import im.crisp.client.internal.utils.DateUtils;
import im.crisp.client.internal.utils.MessageUtils;
import im.crisp.client.internal.utils.SafeObjectInputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Objects;
import java.util.TreeMap;

/**
 * A wrapper class of {@link DiskLruCache} to manage all cached data (messages, settings, session,
 * etc.)
 * <p>
 * To interact with cached data, you can use the global instance returned by
 * {@link #getInstance()}.
 */
public final class MessageCache {

    /**
     * Key of each message file, suffixed with the fingerprint; the same entry backs a message
     * whether it sits in the main list, the pending list or both.
     */
    private static final String KEY_MESSAGE = "message";

    /**
     * Key of the ordered fingerprint list, suffixed with the session id, so each session keeps its
     * own message order.
     */
    private static final String KEY_MESSAGES = "messages";

    /**
     * Key of the token, suffixed with the website key.
     */
    private static final String KEY_TOKEN = "token";

    /**
     * Used bare for the default session, and suffixed with the website key for per-website
     * sessions.
     */
    private static final String KEY_SESSION = "session";

    /**
     * Key of an upload record, suffixed with the upload id.
     */
    private static final String KEY_UPLOAD = "upload";

    /**
     * Key of the pending fingerprint list, suffixed with the session id.
     */
    private static final String KEY_MESSAGES_PENDING = "messages_pending";

    private static final String KEY_OPERATOR = "operator";

    /**
     * Used bare for the default settings read when no website is stored yet, and suffixed with the
     * website key for per-website settings.
     */
    private static final String KEY_SETTINGS = "settings";

    /**
     * Key of the stored website URL; it has no scope suffix because it decides the scope of most
     * other keys.
     */
    private static final String KEY_WEBSITE = "website";

    /**
     * 10 × 1024 × 1024 = 10,485,760 bytes; past this total DiskLruCache evicts least recently used
     * entries, so a message file or list may vanish, and readers treat a missing entry as absent.
     */
    private static final int MAX_CACHE_SIZE = 10 * 1024 * 1024; // 10 MB

    /**
     * Passed to DiskLruCache as the app version; opening a cache written with another version
     * discards its entries.
     */
    private static final int CACHE_VERSION = 2;

    private static final char SEPARATOR = '_';

    /**
     * Appended to the canonical cache directory path, so the cache lives in a subfolder of the app
     * cache.
     */
    private static final String CACHE_PATH = "/im.crisp.client/cache/data";

    /**
     * Process-wide instance set once by initInstance; getInstance returns null until then.
     */
    private static MessageCache instance;

    /**
     * Opened with one value per entry, which is why every read and write uses getFile(0).
     */
    private DiskLruCache diskCache;

    /**
     * Website URL exactly as stored; null until it is read from disk or set.
     */
    private String websiteUrl;

    /**
     * websiteUrl lowercased with Locale.ROOT and used in keys, so for example "AbC" and "abc"
     * share settings, token and session.
     */
    private String websiteKey;

    /**
     * Like token and sessionEvent, filled lazily by its load method with reload false and read
     * again from disk with reload true.
     */
    private SettingsEvent settingsEvent;

    private String token;

    private SessionJoinedEvent sessionEvent;

    /**
     * Messages in ascending timestamp order; entry i is the message whose fingerprint is
     * messageIds.get(i), so every insert or removal must touch both lists at the same index.
     */
    private ArrayList<ChatMessage> messages;

    private ArrayList<Long> messageIds;

    /**
     * Aligned with pendingMessageIds by the same rule as messages; the order is insertion order,
     * not date.
     */
    private ArrayList<ChatMessage> pendingMessages;

    private ArrayList<Long> pendingMessageIds;

    /**
     * Id of the single tracked upload, held only in memory, so a new instance starts with none
     * tracked.
     */
    private String uploadId = null;

    private MessageCache(Context context) {
        File cache = context.getCacheDir();
        try {
            File file = new File(cache.getCanonicalPath() + CACHE_PATH);
            // The cache must be open before the website lookup below, which reads through
            // diskCache.
            this.diskCache = DiskLruCache.open(file, CACHE_VERSION, 1, MAX_CACHE_SIZE);
            // We need to get default settings at first if website is not yet defined.
            String website = getWebsite();
            // With no stored website, the default settings under the bare key supply one:
            // applySettings stores it and, through setWebsite, runs reload under that website.
            // Without default settings, reload runs with no website key.
            if (website == null) {
                SettingsEvent settings = getDefaultSettings();
                if (settings != null) {
                    applySettings(settings);
                } else {
                    reload();
                }
            } else {
                reload();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private ArrayList<Long> getMessageIds() {
        return loadMessageIds(false);
    }

    private void reload() {
        // Settings, token and session are read first because the message and pending lists are
        // keyed by the session id read here.
        loadSettings(true);
        loadToken(true);
        SessionJoinedEvent session = loadSession(true);
        if (session != null) {
            loadMessageIds(true);
        } else {
            // With no session all four lists are set empty, so later calls find non-null lists
            // without touching the disk.
            this.messageIds = new ArrayList<>(0);
            this.messages = new ArrayList<>(0);
            this.pendingMessageIds = new ArrayList<>(0);
            this.pendingMessages = new ArrayList<>(0);
        }
        // Drops the disk entry of any upload tracked before the website changed.
        clearUpload();
    }

    /**
     * Returns (the current instance or creates a new one if not exists) the global instance of the
     * cache.
     *
     * @param context A context used to get cache directory.
     */
    public static MessageCache initInstance(Context context) {
        // Later calls return the first instance and ignore their context.
        if (instance == null) {
            instance = new MessageCache(context);
        }
        return instance;
    }

    /**
     * Returns the global instance of the cache (initialized with
     * {@link #initInstance(Context)}).
     */
    @Nullable
    public static MessageCache getInstance() {
        return instance;
    }

    /**
     * Returns the cached session of the current website.
     */
    @Nullable
    public synchronized SessionJoinedEvent getSession() {
        return loadSession(false);
    }

    /**
     * Returns the default cached session.
     */
    @Nullable
    public synchronized SessionJoinedEvent getDefaultSession() {
        try {
            // Reads the unscoped session entry; a missing or unreadable entry gives null.
            DiskLruCache.Value snapshot = this.diskCache.get(KEY_SESSION);
            if (snapshot != null) {
                SafeObjectInputStream stream = new SafeObjectInputStream(new FileInputStream(snapshot.getFile(0)));
                return (SessionJoinedEvent) stream.readObject();
            }
        } catch (IOException | ClassNotFoundException | JsonParseException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the current cached upload.
     */
    @Nullable
    public synchronized BucketUrlUploadGenerateEvent getUploadEvent() {
        // Nothing is tracked, so no disk read is tried.
        if (this.uploadId == null) {
            return null;
        }
        try {
            DiskLruCache.Value snapshot = this.diskCache.get(KEY_UPLOAD + SEPARATOR + this.uploadId);
            if (snapshot != null) {
                SafeObjectInputStream stream = new SafeObjectInputStream(new FileInputStream(snapshot.getFile(0)));
                return (BucketUrlUploadGenerateEvent) stream.readObject();
            }
        } catch (IOException | ClassNotFoundException | JsonParseException e) {
            e.printStackTrace();
        }
        // Reached when the entry is gone, for example evicted, or unreadable; dropping the id lets
        // saveUpload accept a new upload.
        this.uploadId = null;
        return null;
    }

    /**
     * Returns the cached token of the current website.
     */
    @Nullable
    public synchronized String getCachedToken() {
        return loadToken(false);
    }

    /**
     * Returns all cached messages of local origin that are not hidden.
     */
    public synchronized List<ChatMessage> getLocalMessages() {
        // Iterates over a copy, so the filter sees a fixed snapshot of the list.
        List<ChatMessage> messages = new ArrayList<>(this.messages);
        List<ChatMessage> localMessages = new ArrayList<>(messages.size());
        for (ChatMessage message : messages) {
            if (message.getOrigin().getType() == ChatMessage.Origin.Type.LOCAL
                    && !MessageUtils.isHidden(message)) {
                localMessages.add(message);
            }
        }
        return localMessages;
    }

    /**
     * Returns the current cached settings.
     */
    @Nullable
    public synchronized SettingsEvent getSettings() {
        return loadSettings(false);
    }

    /**
     * Returns the default cached settings.
     */
    @Nullable
    public synchronized SettingsEvent getDefaultSettings() {
        try {
            // Reads the unscoped settings entry that seeds a website when none is stored yet.
            DiskLruCache.Value snapshot = this.diskCache.get(KEY_SETTINGS);
            if (snapshot != null) {
                SafeObjectInputStream stream = new SafeObjectInputStream(new FileInputStream(snapshot.getFile(0)));
                return (SettingsEvent) stream.readObject();
            }
        } catch (IOException | ClassNotFoundException | JsonParseException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the current cached website.
     */
    @Nullable
    public synchronized String getWebsite() {
        // The URL is read from disk only while none is in memory: once found, later calls skip
        // I/O, while a missing entry is looked up again on each call.
        if (this.websiteUrl == null) {
            try {
                DiskLruCache.Value snapshot = this.diskCache.get(KEY_WEBSITE);
                if (snapshot == null) {
                    this.websiteUrl = null;
                    this.websiteKey = null;
                } else {
                    ObjectInputStream stream = new ObjectInputStream(new FileInputStream(snapshot.getFile(0)));
                    this.websiteUrl = (String) stream.readObject();
                    this.websiteKey = this.websiteUrl.toLowerCase(Locale.ROOT);
                }
            } catch (IOException | ClassNotFoundException e) {
                e.printStackTrace();
                this.websiteUrl = null;
                this.websiteKey = null;
            }
        }
        return this.websiteUrl;
    }

    /**
     * Checks if the cache has any unread message.
     */
    public synchronized boolean hasUnreadMessages() {
        // Stops at the first unread message; an empty list gives false.
        List<ChatMessage> messages = new ArrayList<>(this.messages);
        for (ChatMessage message : messages) {
            if (message.isUnread()) {
                return true;
            }
        }
        return false;
    }

    /**
     * True as soon as any message is from the user, hidden ones included.
     */
    public synchronized boolean hasVisitorMessages() {
        List<ChatMessage> messages = new ArrayList<>(this.messages);
        for (ChatMessage message : messages) {
            if (message.isFromUser()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks if the cache has any operator message besides the fixed local ones.
     */
    public synchronized boolean hasOperatorMessages() {
        List<ChatMessage> messages = new ArrayList<>(this.messages);
        for (ChatMessage message : messages) {
            // Hidden operator messages are not counted.
            if (message.isFromOperator() && !MessageUtils.isHidden(message)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A message counts when it is neither sent nor hidden; the first match ends the loop.
     */
    public synchronized boolean hasUnsentMessages() {
        List<ChatMessage> messages = new ArrayList<>(this.messages);
        for (ChatMessage message : messages) {
            if (!message.isSent() && !MessageUtils.isHidden(message)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the internal list itself, loaded on first use; callers that iterate it take a copy,
     * as groupMessagesByDate and getFileMessages do.
     */
    @NonNull
    public synchronized ArrayList<ChatMessage> getMessages() {
        return loadMessages(false);
    }

    /**
     * Looks the fingerprint up twice, once for membership and once for its index, then uses that
     * index in messages, relying on both lists being aligned.
     */
    @Nullable
    private ChatMessage findMessageById(long msgId) {
        if (!hasMessage(msgId)) {
            return null;
        }

        int pos = this.messageIds.indexOf(msgId);
        return this.messages.get(pos);
    }

    public synchronized boolean hasMessage(long msgId) {
        return this.messageIds.contains(msgId);
    }

    /**
     * Compares two messages by date (ascending).
     *
     * @param _a First message to compare
     * @param _b Second message to compare
     * @return A negative, zero or positive value as the first message is older, as old or newer
     */
    private static int compareByDate(ChatMessage _a, ChatMessage _b) {
        // Clamping to -1, 0 or 1 keeps the long difference from being narrowed to int; for
        // example, a 3,000,000,000 ms gap cast to int is -1,294,967,296, which would reverse the
        // order.
        long diff = _a.getTimestamp().getTime() - _b.getTimestamp().getTime();
        if (diff > 0) {
            return 1;
        } else if (diff < 0) {
            return -1;
        }
        return 0;
    }

    /**
     * Splits a list of messages by date.
     *
     * @return A map of messages by date
     */
    @NonNull
    public TreeMap<Date, ArrayList<ChatMessage>> groupMessagesByDate() {
        // Messages come in date order, so each day forms one run. Each run is keyed by the
        // timestamp of its first message, because the same-day branch continues before lastDate is
        // reassigned. Example: Monday 09:00 and 15:00 plus Tuesday 10:00 give {Mon 09:00: [09:00,
        // 15:00], Tue 10:00: [10:00]}.
        TreeMap<Date, ArrayList<ChatMessage>> messagesByDate = new TreeMap<>();
        Date lastDate = null;
        ArrayList<ChatMessage> lastMessages = null;
        List<ChatMessage> messages = new ArrayList<>(getMessages());
        for (ChatMessage message : messages) {
            Date date = message.getTimestamp();
            if (lastDate == null) {
                lastMessages = new ArrayList<>(Collections.singletonList(message));
            } else {
                if (DateUtils.isSameDay(lastDate, date)) {
                    lastMessages.add(message);
                    continue;
                } else {
                    messagesByDate.put(lastDate, lastMessages);
                    lastMessages = new ArrayList<>(Collections.singletonList(message));
                }
            }
            lastDate = date;
        }
        // The last run is never put inside the loop, so it is added here; an empty list gives an
        // empty map.
        if (lastDate != null && !messagesByDate.containsKey(lastDate)) {
            messagesByDate.put(lastDate, lastMessages);
        }
        return messagesByDate;
    }

    /**
     * Returns the content of all cached messages of type 'file'.
     */
    public ArrayList<FileContent> getFileMessages() {
        List<ChatMessage> messages = new ArrayList<>(getMessages());
        ArrayList<FileContent> fileMessages = new ArrayList<>(messages.size());
        for (ChatMessage message : messages) {
            // Collects the file content of each matching message, in date order.
            if (message.isFile()) {
                fileMessages.add((FileContent) message.getContent());
            }
        }
        return fileMessages;
    }

    public synchronized ChatMessage getMessage(long msgId) {
        return findMessageById(msgId);
    }

    @Nullable
    public synchronized ChatMessage confirmMessage(
            @NonNull ChatMessage message, boolean synced
    ) {
        // Messages are matched by fingerprint, so the argument only supplies the id; the cached
        // instance is the one changed and returned.
        long msgId = message.getFingerprint();
        ChatMessage localMessage = getMessage(msgId);
        if (localMessage == null) {
            return null;
        }

        localMessage.setSending(false);
        // Sending stops either way, and unsynced is set to the inverse of synced.
        localMessage.setUnsynced(!synced);

        // Returns null if the file cannot be rewritten or, when synced, if the fingerprint is
        // absent from the pending list or that list cannot be saved; the flags set above stay on
        // the cached instance in that case.
        if (!updateMessage(localMessage, false) || (synced && !removePendingMessageId(msgId))) {
            return null;
        }

        if (synced) {
            // The stored pending list is already shortened, so the in-memory pair is trimmed at
            // the same index to stay aligned.
            int pendingPos = this.pendingMessageIds.indexOf(msgId);
            if (pendingPos > -1) {
                this.pendingMessageIds.remove(pendingPos);
                this.pendingMessages.remove(pendingPos);
            }
        }

        return localMessage;
    }

    public synchronized boolean updateMessage(
            @NonNull ChatMessage message, boolean exists
    ) {
        long msgId = message.getFingerprint();
        // With exists false the membership check is skipped and the position below comes straight
        // from messageIds; confirmMessage and markMessagesRead pass a message they have just found
        // by fingerprint.
        if (exists && !hasMessage(msgId)) {
            return false;
        }

        // The file is rewritten before the list entry is replaced, so a failed write leaves memory
        // untouched.
        if (saveMessageFile(message)) {
            int pos = this.messageIds.indexOf(msgId);
            this.messages.set(pos, message);
            return true;
        }

        return false;
    }

    public synchronized boolean updateMessageWithPending(
            @NonNull ChatMessage message, boolean exists, boolean pending
    ) {
        if (!pending) {
            // Without pending this is exactly updateMessage.
            return updateMessage(message, exists);
        }

        long msgId = message.getFingerprint();
        if (exists && !hasMessage(msgId)) {
            return false;
        }

        // Only the file is saved here, and the entry in messages is left as it is; the pending
        // lists gain the message only when its fingerprint is new and the pending list saves, and
        // a duplicate still returns true.
        if (saveMessageFile(message)) {
            if (addPendingMessageId(msgId)) {
                this.pendingMessageIds.add(msgId);
                this.pendingMessages.add(message);
            }
            return true;
        }

        return false;
    }

    public synchronized List<ChatMessage> getMessagesByIds(@NonNull List<Long> messageIds) {
        ArrayList<ChatMessage> messages = new ArrayList<>(messageIds.size());

        // Unknown ids are skipped, so the result may be shorter than the input; the order follows
        // the input.
        for (Long id : messageIds) {
            ChatMessage message = findMessageById(id);

            if (message != null) {
                messages.add(message);
            }
        }

        return messages;
    }

    public synchronized boolean markMessagesRead(@NonNull List<Long> messageIds) {
        // Ends false if any known message fails to save; unknown ids are skipped, and failed saves
        // of earlier messages during the sweep do not change it.
        boolean updated = true;
        for (Long messageId : messageIds) {
            ChatMessage message = findMessageById(messageId);
            if (message == null) {
                // Ignore this unknown message.
                continue;
            }

            // Keep original unread state.
            boolean unread = message.isUnread();

            message.setDelivered(true);
            message.setUnread(unread);

            if (updateMessage(message, false)) {
                // Only an unread message starts the sweep, in which every earlier message that is
                // both unread and seen becomes read. Example: with ids [1, 2, 3, 4] and 4 unread,
                // 2 unread and seen and 3 unread but not seen, only 2 is changed, saved and
                // announced.
                if (unread) {
                    int messageIdPos = this.messageIds.indexOf(messageId);
                    // The sublist copy holds the same instances as messages, so setUnread below
                    // changes the cached objects even when their later save fails.
                    List<ChatMessage> messages =
                            new ArrayList<>(this.messages.subList(0, messageIdPos));
                    // Iterate from the end.
                    Collections.reverse(messages);

                    // Mark every previous unread and seen message as read.
                    ArrayList<ChatMessage> messagesUpdated = new ArrayList<>(0);
                    for (ChatMessage prevMessage : messages) {
                        if (!prevMessage.isUnread()) {
                            // This message is already considered as read.
                            continue;
                        }
                        if (!prevMessage.isSeen()) {
                            // This message is not (yet) seen.
                            continue;
                        }

                        prevMessage.setUnread(false);
                        messagesUpdated.add(prevMessage);
                    }

                    // Saves run after the whole sweep, and only messages whose file was rewritten
                    // are announced through CrispBus.
                    for (ChatMessage prevMessage : messagesUpdated) {
                        if (updateMessage(prevMessage, false)) {
                            // Notify observer that this message is updated.
                            CrispBus.getInstance().updateMessage(prevMessage);
                        }
                    }
                }
            } else {
                updated = false;
            }
        }
        return updated;
    }

    /**
     * Removes a message by its id.
     *
     * @return {@code true} if the message is successfully removed, {@code false} if it is
     * unknown or could not be removed.
     */
    public synchronized boolean deleteMessage(long id) {
        if (!hasMessage(id)) {
            return false;
        }

        // The stored id list is shortened first; the result of removing the file is ignored, so
        // the message counts as deleted even if its file stays.
        if (removeMessageId(id)) {
            removeMessageFile(id);
            int pos = this.messageIds.indexOf(id);
            if (pos > -1) {
                this.messageIds.remove(pos);
                this.messages.remove(pos);
            }
            return true;
        }

        return false;
    }

    @Nullable
    private ChatMessage loadMessage(long id) {
        try {
            // Read through SafeObjectInputStream; a missing entry, an I/O error, an unknown class
            // or a JsonParseException all give null, which loadMessages treats as an unreadable
            // id.
            DiskLruCache.Value snapshot = this.diskCache.get(KEY_MESSAGE + SEPARATOR + id);
            if (snapshot == null) {
                return null;
            }
            try (FileInputStream file = new FileInputStream(snapshot.getFile(0));
                 ObjectInputStream stream = new SafeObjectInputStream(file)) {
                return (ChatMessage) stream.readObject();
            }
        } catch (IOException | ClassNotFoundException | JsonParseException e) {
            e.printStackTrace();
            return null;
        }
    }

    private boolean saveMessageFile(@NonNull ChatMessage message) {
        try {
            DiskLruCache.Editor editor =
                    this.diskCache.edit(KEY_MESSAGE + SEPARATOR + message.getFingerprint());
            // edit returns null when the entry cannot be edited at this moment, which counts as a
            // failed save.
            if (editor == null) {
                return false;
            }
            try (FileOutputStream file = new FileOutputStream(editor.getFile(0));
                 ObjectOutputStream stream = new ObjectOutputStream(file)) {
                stream.writeObject(message);
            } catch (IOException e) {
                // Aborting keeps the last committed file as the entry's value, and the rethrow
                // reaches the outer handler so the method returns false.
                editor.abort();
                throw e;
            }
            editor.commit();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    private boolean removeMessageFile(long id) {
        try {
            // True only when an entry existed and was removed.
            return this.diskCache.remove(KEY_MESSAGE + SEPARATOR + id);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    private ArrayList<Long> getPendingMessageIds() {
        return loadPendingMessageIds(false);
    }

    @NonNull
    public synchronized ArrayList<ChatMessage> loadMessages(boolean reload) {
        // Each id is loaded from its own message file; ids whose file is missing or unreadable are
        // removed from messageIds through the iterator, in memory only, so the two lists stay
        // aligned while the stored list still holds those ids.
        if (this.messages == null || reload) {
            this.messages = new ArrayList<>(this.messageIds.size());
            for (ListIterator<Long> iterator = this.messageIds.listIterator();
                 iterator.hasNext(); ) {
                long id = iterator.next();
                ChatMessage message = loadMessage(id);
                if (message == null) {
                    // Remove unreadable ID from the list.
                    iterator.remove();
                } else {
                    this.messages.add(message);
                }
            }
        }
        return messages;
    }

    private ArrayList<Long> loadMessageIds(boolean reload) {
        if (this.messageIds == null || reload) {
            try {
                // Needs a non-null sessionEvent, whose id scopes the key; reload calls this only
                // after a session was found.
                DiskLruCache.Value snapshot =
                        this.diskCache.get(KEY_MESSAGES + SEPARATOR + this.sessionEvent.getSessionId());
                ArrayList<Long> messageIds;
                if (snapshot == null) {
                    messageIds = new ArrayList<>(0);
                } else {
                    try (FileInputStream file = new FileInputStream(snapshot.getFile(0));
                         ObjectInputStream stream = new ObjectInputStream(file)) {
                        // The list read from disk is copied into a fresh ArrayList, which later
                        // code edits in place.
                        messageIds = new ArrayList<>((List<Long>) stream.readObject());
                    }
                }
                this.messageIds = messageIds;
            } catch (IOException | ClassNotFoundException e) {
                e.printStackTrace();
                // An unreadable list is treated as empty.
                this.messageIds = new ArrayList<>(0);
            }
            // Loading the ids also refreshes the messages and the pending list with the same flag,
            // so a reload replaces all four lists.
            loadMessages(reload);
            loadPendingMessageIds(reload);
        }
        return this.messageIds;
    }

    private boolean removeMessageId(long id) {
        // Works on a copy, so the in-memory list changes only after the caller sees the save
        // succeed; false when the id is absent or the save fails.
        ArrayList<Long> messagesId = new ArrayList<>(this.messageIds);
        return messagesId.remove(Long.valueOf(id)) && saveMessageIds(messagesId);
    }

    private boolean insertMessageId(long id, int sortedPos) {
        ArrayList<Long> messageIds = new ArrayList<>(this.messageIds);
        // sortedPos comes from the sorted copy in addMessage, which is one longer than messageIds,
        // so it is a valid insert index.
        messageIds.add(sortedPos, id);
        return saveMessageIds(messageIds);
    }

    private boolean saveMessageIds(@NonNull ArrayList<Long> messageIds) {
        try {
            // Rewrites the whole list on each change; on a failed write the editor is aborted, so
            // the previous list stays.
            DiskLruCache.Editor editor =
                    this.diskCache.edit(KEY_MESSAGES + SEPARATOR + this.sessionEvent.getSessionId());
            if (editor == null) {
                return false;
            }
            try (FileOutputStream file = new FileOutputStream(editor.getFile(0));
                 ObjectOutputStream stream = new ObjectOutputStream(file)) {
                stream.writeObject(messageIds);
            } catch (IOException e) {
                editor.abort();
                throw e;
            }
            editor.commit();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    public synchronized boolean isPendingMessage(long msgId) {
        return this.pendingMessageIds.contains(msgId);
    }

    @Nullable
    public synchronized ChatMessage findFirstPending() {
        List<ChatMessage> messages = new ArrayList<>(this.messages);
        for (ChatMessage message : messages) {
            // Scans in date order and returns the first message whose content is pending, skipping
            // fingerprint -10002L; this does not consult the pending list.
            if (message.getFingerprint() != -10002L
                    && message.getContent().isPending()) {
                return message;
            }
        }
        return null;
    }

    private boolean addPendingMessageId(long id) {
        // Returns false both for an id already present and for a failed save, so callers cannot
        // tell the two apart.
        ArrayList<Long> pendingMessagesId = new ArrayList<>(this.pendingMessageIds);
        if (pendingMessagesId.contains(id)) {
            return false;
        }
        pendingMessagesId.add(id);
        return savePendingMessageIds(pendingMessagesId);
    }

    private boolean removePendingMessageId(long id) {
        ArrayList<Long> pendingMessagesId = new ArrayList<>(this.pendingMessageIds);
        return pendingMessagesId.remove(Long.valueOf(id)) && savePendingMessageIds(pendingMessagesId);
    }

    @NonNull
    private ArrayList<Long> loadPendingMessageIds(boolean reload) {
        // Mirrors loadMessageIds for the pending list, also keyed by the session id, and refreshes
        // pendingMessages after its ids.
        if (this.pendingMessageIds == null || reload) {
            try {
                DiskLruCache.Value snapshot = this.diskCache.get(
                        KEY_MESSAGES_PENDING + SEPARATOR + this.sessionEvent.getSessionId());
                ArrayList<Long> pendingMessageIds;
                if (snapshot == null) {
                    pendingMessageIds = new ArrayList<>(0);
                } else {
                    try (FileInputStream file = new FileInputStream(snapshot.getFile(0));
                         ObjectInputStream stream = new ObjectInputStream(file)) {
                        pendingMessageIds = new ArrayList<>((List<Long>) stream.readObject());
                    }
                }
                this.pendingMessageIds = pendingMessageIds;
            } catch (IOException | ClassNotFoundException e) {
                e.printStackTrace();
                this.pendingMessageIds = new ArrayList<>(0);
            }
            loadPendingMessages(reload);
        }
        return this.pendingMessageIds;
    }

    private boolean savePendingMessageIds(@NonNull ArrayList<Long> messageIds) {
        try {
            DiskLruCache.Editor editor = this.diskCache.edit(
                    KEY_MESSAGES_PENDING + SEPARATOR + this.sessionEvent.getSessionId());
            if (editor == null) {
                return false;
            }
            try (FileOutputStream file = new FileOutputStream(editor.getFile(0));
                 ObjectOutputStream stream = new ObjectOutputStream(file)) {
                stream.writeObject(messageIds);
            } catch (IOException e) {
                editor.abort();
                throw e;
            }
            editor.commit();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    private boolean clearMessageIds() {
        // An empty list needs no disk work; otherwise the in-memory list is emptied only when the
        // stored entry was removed.
        if (this.messageIds.isEmpty()) {
            return true;
        }
        try {
            if (this.diskCache.remove(KEY_MESSAGES + SEPARATOR + this.sessionEvent.getSessionId())) {
                this.messageIds = new ArrayList<>(0);
                return true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    private boolean clearPendingMessages() {
        if (this.pendingMessageIds.isEmpty()) {
            return true;
        }
        try {
            if (this.diskCache.remove(
                    KEY_MESSAGES_PENDING + SEPARATOR + this.sessionEvent.getSessionId())) {
                this.pendingMessageIds = new ArrayList<>(0);
                return true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    private boolean clearAll() {
        // The early exit looks at the message lists, not the id lists.
        if (this.messages.isEmpty()
                && this.pendingMessages.isEmpty()) {
            return true;
        }

        // The ids are copied first because clearMessageIds and clearPendingMessages replace the id
        // lists; message files are removed only after both stored lists are gone. A fingerprint in
        // both lists is removed on the first pass, and the second remove finds nothing, with its
        // result ignored.
        ArrayList<Long> messageIds = new ArrayList<>(this.messageIds);
        ArrayList<Long> pendingMessageIds = new ArrayList<>(this.pendingMessageIds);

        boolean allDeleted = clearMessageIds() && clearPendingMessages();

        if (allDeleted) {
            this.messages = new ArrayList<>(0);
            for (Long id : messageIds) {
                removeMessageFile(id);
            }

            this.pendingMessages = new ArrayList<>(0);
            for (Long id : pendingMessageIds) {
                removeMessageFile(id);
            }
        }

        return allDeleted;
    }

    @NonNull
    public synchronized ArrayList<ChatMessage> loadPendingMessages(boolean reload) {
        // After a reload, a message in both lists is two separately read objects, while addMessage
        // puts one instance in both.
        if (this.pendingMessages == null || reload) {
            this.pendingMessages = new ArrayList<>(this.pendingMessageIds.size());
            for (ListIterator<Long> iterator = this.pendingMessageIds.listIterator();
                 iterator.hasNext(); ) {
                long id = iterator.next();
                ChatMessage message = loadMessage(id);
                if (message == null) {
                    // Remove unreadable ID from the list.
                    iterator.remove();
                } else {
                    this.pendingMessages.add(message);
                }
            }
        }
        return this.pendingMessages;
    }

    @NonNull
    public synchronized ArrayList<ChatMessage> getPendingMessages() {
        return loadPendingMessages(false);
    }

    @Nullable
    public synchronized SessionJoinedEvent loadSession(boolean reload) {
        if (this.sessionEvent == null || reload) {
            try {
                // The key uses websiteKey, so a session belongs to one website, and after a
                // website change the previous session is not seen.
                DiskLruCache.Value snapshot = this.diskCache.get(KEY_SESSION + SEPARATOR + this.websiteKey);
                if (snapshot == null) {
                    this.sessionEvent = null;
                } else {
                    ObjectInputStream stream = new SafeObjectInputStream(new FileInputStream(snapshot.getFile(0)));
                    this.sessionEvent = (SessionJoinedEvent) stream.readObject();
                }
            } catch (IOException | ClassNotFoundException | JsonParseException e) {
                e.printStackTrace();
                this.sessionEvent = null;
            }
        }
        return this.sessionEvent;
    }

    public synchronized boolean saveSession(@NonNull SessionJoinedEvent sessionEvent) {
        try {
            DiskLruCache.Editor editor = this.diskCache.edit(KEY_SESSION + SEPARATOR + this.websiteKey);
            if (editor == null) {
                return false;
            }
            // Memory is updated only after the commit, so a failed write keeps the previous
            // session in memory.
            ObjectOutputStream stream = new ObjectOutputStream(new FileOutputStream(editor.getFile(0)));
            stream.writeObject(sessionEvent);
            stream.close();
            editor.commit();
            this.sessionEvent = sessionEvent;
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    public synchronized boolean clearSession() {
        if (this.sessionEvent == null) {
            return true;
        }
        try {
            // Order matters: clearAll builds its keys from sessionEvent, so the session entry is
            // removed and nulled last; by short-circuit, any failure stops the remaining steps and
            // leaves the session in place.
            if (clearAll() && clearUpload() && this.diskCache.remove(KEY_SESSION + SEPARATOR + this.websiteKey)) {
                this.sessionEvent = null;
                return true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Nullable
    public synchronized SettingsEvent loadSettings(boolean reload) {
        if (this.settingsEvent == null || reload) {
            try {
                // Scoped by websiteKey, like the session and the token.
                DiskLruCache.Value snapshot =
                        this.diskCache.get(KEY_SETTINGS + SEPARATOR + this.websiteKey);
                if (snapshot == null) {
                    this.settingsEvent = null;
                } else {
                    ObjectInputStream stream = new SafeObjectInputStream(new FileInputStream(snapshot.getFile(0)));
                    this.settingsEvent = (SettingsEvent) stream.readObject();
                }
            } catch (IOException | ClassNotFoundException | JsonParseException e) {
                e.printStackTrace();
                this.settingsEvent = null;
            }
        }
        return this.settingsEvent;
    }

    public synchronized boolean saveSettings(@NonNull SettingsEvent settings) {
        try {
            DiskLruCache.Editor editor =
                    this.diskCache.edit(KEY_SETTINGS + SEPARATOR + this.websiteKey);
            if (editor == null) {
                return false;
            }
            ObjectOutputStream stream = new ObjectOutputStream(new FileOutputStream(editor.getFile(0)));
            stream.writeObject(settings);
            stream.close();
            editor.commit();
            // Memory follows only after the commit.
            this.settingsEvent = settings;
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    private boolean saveWebsite(@NonNull String website) {
        try {
            // Stored under the unscoped key, which the constructor reads at the next start.
            DiskLruCache.Editor editor = this.diskCache.edit(KEY_WEBSITE);
            if (editor == null) {
                return false;
            }
            ObjectOutputStream stream = new ObjectOutputStream(new FileOutputStream(editor.getFile(0)));
            stream.writeObject(website);
            stream.close();
            editor.commit();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    public synchronized boolean setWebsite(@NonNull String website) {
        // Setting the same URL string is a no-op that returns false; a URL differing only in case
        // is saved, and then reloads under the same lowercased key.
        if (website.equals(this.websiteUrl) || !saveWebsite(website)) {
            return false;
        }
        this.websiteUrl = website;
        this.websiteKey = website.toLowerCase(Locale.ROOT);
        // Reload reads settings, token, session and lists under the new key.
        reload();
        return true;
    }

    @Nullable
    public synchronized String loadToken(boolean reload) {
        if (this.token == null || reload) {
            try {
                DiskLruCache.Value snapshot =
                        this.diskCache.get(KEY_TOKEN + SEPARATOR + this.websiteKey);
                if (snapshot == null) {
                    this.token = null;
                } else {
                    ObjectInputStream stream = new ObjectInputStream(new FileInputStream(snapshot.getFile(0)));
                    this.token = (String) stream.readObject();
                }
            } catch (IOException | ClassNotFoundException e) {
                e.printStackTrace();
                this.token = null;
            }
        }
        return this.token;
    }

    public synchronized boolean saveToken(@Nullable String token) {
        try {
            // A null token deletes the entry and returns true only when an entry existed and was
            // removed; otherwise it returns false and the memory value stays.
            if (token == null) {
                if (this.diskCache.remove(KEY_TOKEN + SEPARATOR + this.websiteKey)) {
                    this.token = null;
                    return true;
                }
            } else {
                DiskLruCache.Editor editor = this.diskCache.edit(KEY_TOKEN + SEPARATOR + this.websiteKey);
                if (editor == null) {
                    return false;
                }
                ObjectOutputStream stream = new ObjectOutputStream(new FileOutputStream(editor.getFile(0)));
                stream.writeObject(token);
                stream.close();
                editor.commit();
                this.token = token;
                return true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    public synchronized boolean saveUpload(
            @NonNull BucketUrlUploadGenerateEvent upload
    ) {
        // Only one upload is tracked at a time; another is refused until clearUpload, or a failed
        // getUploadEvent, resets uploadId.
        if (this.uploadId != null) {
            return false;
        }
        if (saveUploadEvent(upload)) {
            this.uploadId = upload.getId();
            return true;
        }
        return false;
    }

    public synchronized boolean setUploadUrl(
            @NonNull BucketUrlUploadGenerateEvent upload,
            @NonNull URL url
    ) {
        // The upload is read back from disk and matched by id; the URL is set on that copy, which
        // is rewritten under the same key.
        BucketUrlUploadGenerateEvent currentUpload = getUploadEvent();
        if (currentUpload == null || !upload.getId().equals(currentUpload.getId())) {
            return false;
        }
        currentUpload.setUrl(url);
        return saveUploadEvent(currentUpload);
    }

    private boolean saveUploadEvent(@NonNull BucketUrlUploadGenerateEvent upload) {
        try {
            DiskLruCache.Editor editor = this.diskCache.edit(KEY_UPLOAD + SEPARATOR + upload.getId());
            if (editor == null) {
                return false;
            }
            ObjectOutputStream stream = new ObjectOutputStream(new FileOutputStream(editor.getFile(0)));
            stream.writeObject(upload);
            stream.close();
            editor.commit();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    public synchronized boolean clearUpload() {
        if (this.uploadId == null) {
            return true;
        }
        try {
            // uploadId is cleared only when the entry was removed.
            if (this.diskCache.remove(KEY_UPLOAD + SEPARATOR + this.uploadId)) {
                this.uploadId = null;
                return true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    public synchronized boolean addMessage(@NonNull ChatMessage message) {
        long msgId = message.getFingerprint();
        // Fingerprints stay unique in the list.
        if (hasMessage(msgId)) {
            return false;
        }

        List<ChatMessage> messages = new ArrayList<>(this.messages);
        messages.add(message);
        // Collections.sort is stable and the new message was appended, so it lands after existing
        // messages with the same timestamp; its index in this copy is where it goes in messages
        // and messageIds.
        Collections.sort(messages, MessageCache::compareByDate);

        // Check if we have a series of same sender messages.
        boolean hasUpdatedPrev = false;
        ChatMessage prevMessage = null;
        int pos = messages.indexOf(message);
        MessageAuthor author = message.getAuthor();
        boolean sent = message.isSent();
        // Fingerprint -10003L skips series handling: it neither ends a previous series nor starts
        // its own.
        if (msgId != -10003L) {
            String authorId = author.getUserId();
            String prevAuthorId = null;
            prevMessage = pos > 0 ? messages.get(pos - 1) : null;
            MessageAuthor prevAuthor = null;
            if (prevMessage != null) {
                prevAuthor = prevMessage.getAuthor();
            }
            if (prevAuthor != null) {
                prevAuthorId = prevAuthor.getUserId();
            }

            // Objects.equals makes two null user ids count as one author. Example: with A at 10:00
            // and B at 10:30, adding A at 10:20 sorts to [A 10:00, A 10:20, B 10:30] with pos 1,
            // so A 10:00 stops being last in series and the new message is not marked first.
            if (prevMessage != null && Objects.equals(authorId, prevAuthorId)) {
                // The previous message changes in memory before any save below, so it keeps this
                // flag even if they fail.
                prevMessage.setLastInSeries(false);
                if (updateMessage(prevMessage, false)) {
                    // Notify observer of the updated previous message.
                    hasUpdatedPrev = true;
                }
            } else {
                // Mark current as the first message of a new series.
                message.setFirstInSeries(true);
            }
        }

        // Persists in order: the message file with the series flag set above, the id list with the
        // fingerprint at pos, and for an unsent message the pending list; any failure returns
        // false with memory unchanged, while files already written stay.
        if (!saveMessageFile(message)
                || !insertMessageId(msgId, pos)
                || (!sent && !addPendingMessageId(msgId))) {
            return false;
        }

        // Memory follows only after every write succeeded, at the same pos as the stored list.
        this.messageIds.add(pos, msgId);
        if (!sent) {
            this.pendingMessageIds.add(msgId);
            this.pendingMessages.add(message);
        }
        this.messages.add(pos, message);

        // The previous message is announced last, once the new one is in place.
        if (hasUpdatedPrev) {
            CrispBus.getInstance().updateMessage(prevMessage);
        }

        return true;
    }

    private void applySettings(SettingsEvent settings) {
        // setWebsite returns false when the website is unchanged or cannot be saved, and then
        // nothing else is stored; otherwise the settings are saved under the new website key and
        // the default session, if any, is copied there.
        if (!setWebsite(settings.getWebsiteId())
                || !saveSettings(settings)) {
            return;
        }

        SessionJoinedEvent session = getDefaultSession();
        if (session != null) {
            saveSession(session);
        }
    }

}
