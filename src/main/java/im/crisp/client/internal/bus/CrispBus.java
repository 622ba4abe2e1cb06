/*
 * Single hub between the chat UI, the local MessageCache and the server connection. Inbound server
 * events arrive through the BusConnection.Observer methods and are routed by name in handleEvent;
 * most handlers change the cached session or message list, call every live Listener and send a
 * StateSyncEvent back over the connection. UI actions take the opposite path: the session or
 * message is changed locally, saved, and then an outbound event is sent once BusConnection.obtain
 * delivers a connection. Adding the first listener subscribes the bus to the connection, and
 * removing the last one stops it again. Four java.util.Timer objects run delayed work away from
 * the caller's thread: debounced session data and segment flushes, an idle timeout that offers the
 * game, and a repeating check that marks unconfirmed sends as stale.
 */
package im.crisp.client.internal.bus;

import android.util.Log;

import com.google.gson.JsonObject;

import im.crisp.client.external.Crisp;
import im.crisp.client.external.data.Company;
import im.crisp.client.external.data.SessionEvent;
import im.crisp.client.external.data.message.Message;
import im.crisp.client.external.data.message.content.Content;
import im.crisp.client.internal.cache.MessageCache;
import im.crisp.client.internal.channels.ChannelList.ChannelItem;
import im.crisp.client.internal.content.AnimationContent;
import im.crisp.client.internal.content.FileContent;
import im.crisp.client.internal.content.MessageContent;
import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.data.ContactSettings;
import im.crisp.client.internal.data.MessageAuthor;
import im.crisp.client.internal.data.Operator;
import im.crisp.client.internal.data.SessionState;
import im.crisp.client.internal.errors.RetryException;
import im.crisp.client.internal.errors.ServerException;
import im.crisp.client.internal.events.InboundEvent;
import im.crisp.client.internal.events.OutboundEvent;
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
import im.crisp.client.internal.network.events.outbound.BucketUrlUploadGenerateEvent;
import im.crisp.client.internal.outbound.LocalMessageEvent;
import im.crisp.client.internal.outbound.MessageComposeSendEvent;
import im.crisp.client.internal.outbound.MessageDeliveredEvent;
import im.crisp.client.internal.outbound.MessageReadEvent;
import im.crisp.client.internal.outbound.MessageSendEvent;
import im.crisp.client.internal.outbound.MessageShownEvent;
import im.crisp.client.internal.outbound.MessageUpdateEvent;
import im.crisp.client.internal.outbound.ReportEvent;
import im.crisp.client.internal.outbound.SearchEvent;
import im.crisp.client.internal.outbound.SearchQueryEvent;
import im.crisp.client.internal.outbound.SessionEventsEvent;
import im.crisp.client.internal.outbound.SessionSetAvatarEvent;
import im.crisp.client.internal.outbound.SessionSetCompanyEvent;
import im.crisp.client.internal.outbound.SessionSetDataEvent;
import im.crisp.client.internal.outbound.SessionSetEmailEvent;
import im.crisp.client.internal.outbound.SessionSetNicknameEvent;
import im.crisp.client.internal.outbound.SessionSetPhoneEvent;
import im.crisp.client.internal.outbound.SessionSetSegmentsEvent;
import im.crisp.client.internal.outbound.StateSyncEvent;
import im.crisp.client.internal.outbound.StoredMessageEvent;
import im.crisp.client.internal.outbound.TextEvent;
import im.crisp.client.internal.util.EqualWeakReference;
import im.crisp.client.internal.util.JsonObjectUtils;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Only setData(JsonObject), setSegments and the two flush tasks take the instance lock. Every
 * other method, and every listener callback it triggers, runs on whatever thread called it,
 * including the timer threads and the connection callbacks.
 */
public final class CrispBus implements BusConnection.Observer {

    private static final String LOG_TAG = "CrispBus";

    /**
     * Debounce delay shared by the session data sync and the segment batch: a flush fires 6
     * seconds after the last setData or setSegments call.
     */
    private static final int FLUSH_DELAY_MS     = 6000;
    /**
     * Time without new activity after which scheduleIdleTimeout marks the game as possible.
     */
    private static final int IDLE_TIMEOUT_MS    = 60000;
    /**
     * Both the first delay and the repeat period of the stale check.
     */
    private static final int CLEANUP_PERIOD_MS  = 5000;
    /**
     * Age limit for a pending send. The check uses a strict greater-than, so a message exactly
     * 30000 ms old is still waiting.
     */
    private static final int STALE_MESSAGE_MS   = 30000;

    /**
     * Created lazily by getInstance and never replaced afterwards.
     */
    private static CrispBus instance;

    /**
     * Listeners are held weakly, so registration alone does not keep a UI object alive. Collected
     * entries are dropped by pruneListeners before each notification.
     */
    private final ArrayList<EqualWeakReference<Listener>> listeners = new ArrayList<>();

    private final MessageCache store = MessageCache.getInstance();
    private TimerTask syncTask;
    /**
     * Keys from setData calls that have not been flushed yet. It is only read or changed under the
     * instance lock, in setData and in the sync task.
     */
    private final JsonObject pendingData = new JsonObject();
    /**
     * Each java.util.Timer owns one background thread, so sync, batch, idle and stale tasks run
     * away from the caller and from each other.
     */
    private final Timer syncTimer = new Timer();
    private TimerTask batchTask;
    private final Timer batchTimer = new Timer();
    /**
     * Stays true once any pending setSegments call asked to overwrite, until the batch flush
     * resets it.
     */
    private boolean overwriteSegments;
    private final ArrayList<String> pendingSegments = new ArrayList<>();
    private TimerTask idleTask;
    private final Timer idleTimer = new Timer();
    /**
     * A null value means no stale check is running. scheduleStaleCheck relies on this to keep at
     * most one repeating task alive.
     */
    private TimerTask staleTask;
    private final Timer staleTimer = new Timer();

    /**
     * Puts a freshly built game message into the store under -10004L, the same key that
     * removeGameMessage clears. If an entry already exists, it is deleted and the new message is
     * re-added with the old state copied over, and listeners get an update. Otherwise the message
     * is simply added, and listeners get an add. In the add case copyStateFrom receives null. If
     * createGameMessage returns null, nothing changes.
     */
    private void showGameMessage() {
        ChatMessage message = ChatMessage.createGameMessage();
        if (message != null) {
            MessageCache store = MessageCache.getInstance();
            ChatMessage existingMessage = store.getMessage(-10004L);
            message.copyStateFrom(existingMessage);
            if (existingMessage != null && store.deleteMessage(-10004L) && store.addMessage(message)) {
                notifyMessageUpdated(message);
            } else if (existingMessage == null && store.addMessage(message)) {
                notifyMessageAdded(message);
            }
        }
    }

    /**
     * Registers the bus as an observer of the shared connection once it is ready. addListener
     * calls this only for the first listener. A failure goes through onError wrapped in a
     * RetryException whose action repeats this subscription, so listeners receive something they
     * can retry.
     */
    private void subscribeToCore() {
        BusConnection.obtain(new BusConnection.Callback() {
            @Override
            public void onReady(BusConnection connection) {
                connection.addObserver(CrispBus.this);
            }

            @Override
            public void onError(Throwable error) {
                // Hand the failure over with a way to retry the subscription.
                CrispBus.this.onError(new RetryException(() -> subscribeToCore()));
            }
        });
    }

    private void cancelIdleTask() {
        if (idleTask != null) {
            idleTask.cancel();
            idleTask = null;
        }
    }

    private void cancelStaleTask() {
        if (staleTask != null) {
            staleTask.cancel();
            staleTask = null;
        }
    }

    private void cancelBatchTask() {
        if (batchTask != null) {
            batchTask.cancel();
            batchTask = null;
        }
    }

    /**
     * Removes entries whose listener has been garbage collected. The iterator's own remove is
     * needed: removing from the list inside a for-each loop would throw
     * ConcurrentModificationException. Every notify method calls this first so that its loop can
     * call get() directly.
     */
    private void pruneListeners() {
        Iterator<EqualWeakReference<Listener>> iterator = listeners.iterator();
        while (iterator.hasNext()) {
            if (iterator.next().get() == null) {
                iterator.remove();
            }
        }
    }

    /**
     * Like every notify method in this class, this calls the listeners synchronously, in
     * registration order, on the thread that triggered the notification.
     */
    private void notifyCloseChannels() {
        pruneListeners();
        for (EqualWeakReference<Listener> listener : listeners) {
            listener.get().onCloseChannels();
        }
    }

    private void notifyDismissGallery() {
        pruneListeners();
        for (EqualWeakReference<Listener> listener : listeners) {
            listener.get().onDismissGallery();
        }
    }

    /**
     * closeChannels, dismissGallery, openHelpdesk and goOffline only relay a request to the
     * listeners. They touch neither the store nor the connection.
     */
    public void closeChannels() {
        notifyCloseChannels();
    }

    public void dismissGallery() {
        notifyDismissGallery();
    }

    public void openHelpdesk() {
        notifyOpenHelpdesk();
    }

    public void goOffline() {
        notifyOffline();
    }

    private void notifyMessageChanged(ChatMessage message) {
        pruneListeners();
        for (EqualWeakReference<Listener> listener : listeners) {
            listener.get().onMessageChanged(message);
        }
    }

    private void notifyMessageRemoved(ChatMessage message) {
        pruneListeners();
        for (EqualWeakReference<Listener> listener : listeners) {
            listener.get().onMessageRemoved(message);
        }
    }

    private void cancelSyncTask() {
        if (syncTask != null) {
            syncTask.cancel();
            syncTask = null;
        }
    }

    private void notifyMessageUpdated(ChatMessage message) {
        pruneListeners();
        for (EqualWeakReference<Listener> listener : listeners) {
            listener.get().onMessageUpdated(message);
        }
    }

    private void notifyMessageSending(ChatMessage message) {
        pruneListeners();
        for (EqualWeakReference<Listener> listener : listeners) {
            listener.get().onMessageSending(message);
        }
    }

    private void notifyMessageSent(ChatMessage message) {
        pruneListeners();
        for (EqualWeakReference<Listener> listener : listeners) {
            listener.get().onMessageSent(message);
        }
    }

    private void notifyMessageStale(ChatMessage message) {
        pruneListeners();
        for (EqualWeakReference<Listener> listener : listeners) {
            listener.get().onMessageStale(message);
        }
    }

    /**
     * Stores a message created on the device. Only if the store accepts it does the rest happen:
     * listeners get an add, the external Crisp entry point gets a received-message dispatch, and
     * the server gets a LocalMessageEvent followed by a StateSyncEvent. handleNewMessage then
     * updates the sender and waiting state. Returns false, with no other effect, when addMessage
     * refuses the message.
     */
    private boolean handleMessage(ChatMessage message) {
        if (MessageCache.getInstance().addMessage(message)) {
            notifyMessageAdded(message);
            dispatchReceived(message);
            // BusConnection.obtain hands over the connection through this callback. The empty
            // onError means both events are simply not sent when no connection can be obtained;
            // the local changes above stay.
            BusConnection.obtain(new BusConnection.Callback() {
                @Override
                public void onReady(BusConnection connection) {
                    connection.send(LocalMessageEvent.of(message));
                    connection.send(StateSyncEvent.of(message));
                }

                @Override
                public void onError(Throwable error) {
                }
            });
            handleNewMessage(message);
            return true;
        }
        return false;
    }

    /**
     * Updates the session state for any new message: it records the author as last sender, clears
     * the waiting flag and ends the game offer. The session is saved, announced and synced only
     * when lastSender or waiting actually changed. For example, a second message from the same
     * author while not waiting causes no save here. When a game is possible, setGame(null) clears
     * it and removes the game message; otherwise the pending idle timeout is cancelled so the game
     * is not offered after this activity.
     */
    private void handleNewMessage(ChatMessage message) {
        MessageCache store = MessageCache.getInstance();
        SessionJoinedEvent session = store.getSession();
        if (session != null) {
            SessionState state = session.getState();
            MessageAuthor from = message.getAuthor();
            boolean isDirty = false;
            // The author must not be null here, because equals is called on it.
            if (!from.equals(state.getLastSender())) {
                state.setLastSender(from);
                isDirty = true;
            }
            if (state.isWaiting()) {
                state.setWaiting(false);
                isDirty = true;
            }
            if (state.isGamePossible()) {
                setGame(null);
            } else {
                cancelIdleTask();
            }
            if (isDirty && store.saveSession(session)) {
                notifySessionUpdated(session);
                BusConnection.obtain(new BusConnection.Callback() {
                    @Override
                    public void onReady(BusConnection connection) {
                        connection.send(StateSyncEvent.of(state));
                    }

                    @Override
                    public void onError(Throwable error) {
                    }
                });
            }
        }
    }

    @Override
    public void onStart() {
        notifyStarted();
    }

    /**
     * Cancels the idle, data sync and segment batch timers before telling listeners. Values still
     * held in pendingData and pendingSegments stay queued. They are flushed only when scheduleSync
     * or scheduleBatchFlush runs again, for example on the next setData, setSegments or session
     * join.
     */
    @Override
    public void onStop() {
        cancelIdleTask();
        cancelSyncTask();
        cancelBatchTask();
        notifyStopped();
    }

    /**
     * Relays the message to listeners as changed, without storing it or contacting the server.
     */
    public void onMessage(ChatMessage message) {
        notifyMessageChanged(message);
    }

    /**
     * Sends a message that is already in the store. The message is marked sending and stamped with
     * the current time, so the stale check measures its 30 second window from this moment. Returns
     * false without sending when there is no session or when updateMessage rejects the message.
     * Once connected, the stale check starts before the MessageSendEvent goes out, and listeners
     * then see onMessageSending. A true result means the message was stored, not that it was sent.
     */
    public boolean sendMessage(ChatMessage message) {
        MessageCache store = MessageCache.getInstance();
        SessionJoinedEvent session = store.getSession();
        message.setSending(true);
        message.setTimestamp(new Date());
        if (session != null && store.updateMessage(message, false)) {
            BusConnection.obtain(new BusConnection.Callback() {
                @Override
                public void onReady(BusConnection connection) {
                    CrispBus.this.scheduleStaleCheck();
                    connection.send(MessageSendEvent.of(message, session.getSessionId()));
                    CrispBus.this.notifyMessageSending(message);
                }

                @Override
                public void onError(Throwable error) {
                }
            });
            return true;
        }
        return false;
    }

    /**
     * Adds a new visitor message and sends it. Whether this is the first visitor message is
     * decided before addMessage, so the new message does not count itself. For a first message,
     * three more things happen. Stored local messages go out first, as StoredMessageEvents. If the
     * session requests contact, the session is saved and synced and a contact request message is
     * appended. If the game is enabled and no operator has written yet, the 60 second idle timeout
     * starts.
     */
    public boolean sendMessageAndSync(ChatMessage message) {
        MessageCache store = MessageCache.getInstance();
        boolean hasVisitorMessages = store.hasVisitorMessages();
        boolean isFirstMessage = !hasVisitorMessages;
        List<ChatMessage> localMessages = !hasVisitorMessages ? store.getLocalMessages() : Collections.<ChatMessage>emptyList();
        SessionJoinedEvent session = store.getSession();
        if (session != null && store.addMessage(message)) {
            // Re-reads the message from the store, so the object that is sent and announced is the
            // one the store returns for this fingerprint.
            ChatMessage pending = store.getMessage(message.getFingerprint());
            // Started before connecting, so an unsent message still goes stale after 30 seconds
            // even if the connection never becomes ready.
            scheduleStaleCheck();
            BusConnection.obtain(new BusConnection.Callback() {
                @Override
                public void onReady(BusConnection connection) {
                    if (!localMessages.isEmpty()) {
                        for (ChatMessage localMessage : localMessages) {
                            connection.send(StoredMessageEvent.of(localMessage));
                        }
                    }
                    connection.send(MessageSendEvent.of(pending, session.getSessionId()));
                    CrispBus.this.notifyMessageSending(pending);
                    if (isFirstMessage) {
                        if (session.requestsContact() && store.saveSession(session)) {
                            CrispBus.this.notifySessionUpdated(session);
                            connection.send(StateSyncEvent.of(session.getState()));
                            ChatMessage contactRequest = ChatMessage.createContactRequestMessage();
                            if (contactRequest != null && store.addMessage(contactRequest)) {
                                CrispBus.this.notifyMessageAdded(contactRequest);
                            }
                        }
                        SettingsEvent settings = store.getSettings();
                        boolean isGameEnabled = settings != null && settings.isGameEnabled();
                        boolean hasOperatorMessages = store.hasOperatorMessages();
                        if (isGameEnabled && !hasOperatorMessages) {
                            CrispBus.this.scheduleIdleTimeout();
                        }
                    }
                }

                @Override
                public void onError(Throwable error) {
                }
            });
            return true;
        }
        return false;
    }

    public void updateMessage(ChatMessage message) {
        notifyMessageUpdated(message);
    }

    private void notifyMessageAdded(ChatMessage message) {
        pruneListeners();
        for (EqualWeakReference<Listener> listener : listeners) {
            listener.get().onMessageAdded(message);
        }
    }

    /**
     * Acts only when the game is enabled in the settings and the visitor has written at least
     * once. With no operator message yet, a possible game is shown right away; otherwise the idle
     * timer starts and offers the game in 60 seconds. Once an operator has written, a possible
     * game is cleared through setGame(null), which also removes its message; otherwise any pending
     * idle timer is cancelled.
     */
    private void updateGameState(SessionJoinedEvent event) {
        MessageCache store = MessageCache.getInstance();
        SettingsEvent settings = store.getSettings();
        boolean isGameEnabled = settings != null && settings.isGameEnabled();
        boolean hasVisitorMessages = store.hasVisitorMessages();
        if (isGameEnabled && hasVisitorMessages) {
            boolean isGamePossible = event.getState().isGamePossible();
            if (!store.hasOperatorMessages()) {
                if (isGamePossible) {
                    showGameMessage();
                } else {
                    scheduleIdleTimeout();
                }
            } else if (isGamePossible) {
                setGame(null);
            } else {
                cancelIdleTask();
            }
        }
    }

    /**
     * Saves and syncs only when the rating differs from the stored one, so setting the same rating
     * twice sends nothing. Listeners are not notified either way.
     */
    public void setRating(int rating) {
        MessageCache store = MessageCache.getInstance();
        SessionJoinedEvent session = store.getSession();
        if (session != null) {
            SessionState state = session.getState();
            if (rating != state.getRating()) {
                state.setRating(rating);
                if (store.saveSession(session)) {
                    BusConnection.obtain(new BusConnection.Callback() {
                        @Override
                        public void onReady(BusConnection connection) {
                            connection.send(StateSyncEvent.of(state));
                        }

                        @Override
                        public void onError(Throwable error) {
                        }
                    });
                }
            }
        }
    }

    public void dispatchUiEvent(FileContent event) {
        notifyUiEvent(event);
    }

    /**
     * Replays the session's last messages through onEvent, which passes fromHistory false. Unlike
     * loadHistory, received messages are therefore acknowledged as delivered and shown, and are
     * dispatched outward. A fingerprint already in the cache becomes an update event instead of a
     * second add.
     */
    private void applyLastMessages(SessionJoinedEvent event) {
        MessageCache store = MessageCache.getInstance();
        for (ChatMessage message : event.getLastMessages()) {
            onEvent(store.hasMessage(message.getFingerprint()) ? MessageUpdatedEvent.fromMessage(message)
                    : MessageReceivedEvent.fromMessage(message));
        }
    }

    /**
     * Keeps the entry under -10005L in line with isFeedbackRequested. When feedback is requested,
     * a new feedback message replaces the stored one with its state copied over, or is added if
     * none exists. When it is not requested, any stored entry is deleted and listeners are told it
     * was removed.
     */
    private void updateFeedbackMessage(SessionJoinedEvent event) {
        MessageCache store = MessageCache.getInstance();
        ChatMessage existingMessage = store.getMessage(-10005L);
        if (event.getState().isFeedbackRequested()) {
            ChatMessage message = ChatMessage.createFeedbackMessage();
            if (message != null) {
                message.copyStateFrom(existingMessage);
                if (existingMessage != null && store.deleteMessage(-10005L) && store.addMessage(message)) {
                    notifyMessageUpdated(message);
                } else if (existingMessage == null && store.addMessage(message)) {
                    notifyMessageAdded(message);
                }
            }
        } else if (existingMessage != null && store.deleteMessage(-10005L)) {
            notifyMessageRemoved(existingMessage);
        }
    }

    /**
     * Sends a ReportEvent without changing local state. It is silently not sent if no connection
     * is available.
     */
    public void report(int code, String reason) {
        BusConnection.obtain(new BusConnection.Callback() {
            @Override
            public void onReady(BusConnection connection) {
                connection.send(new ReportEvent(code, reason));
            }

            @Override
            public void onError(Throwable error) {
            }
        });
    }

    public void updateContent(AnimationContent update) {
        notifyContentUpdate(update);
    }

    /**
     * Unlike setRating, this stores and syncs the comment even when it equals the current one, and
     * it notifies no listeners.
     */
    public void setComment(String comment) {
        MessageCache store = MessageCache.getInstance();
        SessionJoinedEvent session = store.getSession();
        if (session != null) {
            SessionState state = session.getState();
            state.setComment(comment);
            if (store.saveSession(session)) {
                BusConnection.obtain(new BusConnection.Callback() {
                    @Override
                    public void onReady(BusConnection connection) {
                        connection.send(StateSyncEvent.of(state));
                    }

                    @Override
                    public void onError(Throwable error) {
                    }
                });
            }
        }
    }

    /**
     * Runs on the sync timer thread, under the instance lock held by the task. It applies the
     * batched data to the cached session and sends it only after the save succeeds. Without a
     * session it does nothing.
     */
    private void updateSessionData(JsonObject data) {
        MessageCache store = MessageCache.getInstance();
        SessionJoinedEvent session = store.getSession();
        if (session != null) {
            session.setData(data);
            if (store.saveSession(session)) {
                BusConnection.obtain(new BusConnection.Callback() {
                    @Override
                    public void onReady(BusConnection connection) {
                        connection.send(new SessionSetDataEvent(data));
                    }

                    @Override
                    public void onError(Throwable error) {
                    }
                });
            }
        }
    }

    /**
     * Forwards the message to the external dispatcher only when toMessage yields a public Message;
     * a null result is not dispatched. dispatchReceived applies the same rule.
     */
    private void dispatchSent(ChatMessage message) {
        Message input = message.toMessage();
        if (input != null) {
            Crisp.dispatchMessageSent(input);
        }
    }

    /**
     * Replays history with fromHistory true, so the handlers store messages and notify listeners
     * but send no delivered, shown or sync events and make no external dispatch. Each item becomes
     * an update if its fingerprint is already cached, a sent event if the user wrote it, and a
     * received event otherwise. Unread fingerprints are split by author. For example, history
     * [operator 1 unread, user 2 unread, operator 3 read] gives unreadFromOthers [1] and
     * unreadFromUser [2].
     */
    private void loadHistory(SessionJoinedEvent event) {
        MessageCache store = MessageCache.getInstance();
        List<ChatMessage> items = event.getHistory();
        int numItems = items.size();
        ArrayList<Long> unreadFromOthers = new ArrayList<>(numItems);
        ArrayList<Long> unreadFromUser = new ArrayList<>(numItems);

        for (ChatMessage message : items) {
            long fingerprint = message.getFingerprint();
            boolean isFromUser = message.isFromUser();
            // History is replayed without acknowledging it to the server.
            handleEvent(store.hasMessage(fingerprint) ? MessageUpdatedEvent.fromMessage(message)
                    : isFromUser ? MessageSentEvent.fromMessage(message)
                    : MessageReceivedEvent.fromMessage(message), true);
            if (message.isUnread()) {
                if (isFromUser) {
                    unreadFromUser.add(fingerprint);
                    continue;
                }
                unreadFromOthers.add(fingerprint);
            }
        }

        // Both lists are marked read in the store, but listeners hear only about the user's own
        // messages, and only when the store reports a change.
        store.markMessagesRead(unreadFromOthers);

        if (store.markMessagesRead(unreadFromUser)) {
            notifyMessagesRead(unreadFromUser);
        }
    }

    public void updateEntries(List<ChannelItem> entries) {
        notifyEntries(entries);
    }

    /**
     * The query event is always sent; the full SearchEvent only for texts of two or more
     * characters. For example, "a" sends only the SearchQueryEvent, while "ab" sends both, in that
     * order.
     */
    public void search(String text) {
        OutboundEvent queryEvent = new SearchQueryEvent(text);
        BusConnection.obtain(new BusConnection.Callback() {
            @Override
            public void onReady(BusConnection connection) {
                connection.send(queryEvent);
                if (text.length() > 1) {
                    connection.send(new SearchEvent(text));
                }
            }

            @Override
            public void onError(Throwable error) {
            }
        });
    }

    /**
     * Turns each content into a message authored by the session's operator, or with a null sender
     * when there is no session or operator. Each message goes through handleMessage. Only
     * fingerprints the store accepted are then sent in a single MessageReadEvent. For example,
     * three contents with one rejected give a read event for two fingerprints. If none is
     * accepted, nothing is sent.
     */
    public void addLocalMessages(List<Content> contents) {
        SessionJoinedEvent session = MessageCache.getInstance().getSession();
        MessageAuthor sender = null;
        Operator operator;
        if (session != null) {
            operator = session.getOperator();
        } else {
            operator = null;
        }
        if (operator != null) {
            sender = MessageAuthor.fromOperator(operator);
        }
        ArrayList<Long> fingerprints = new ArrayList<>(contents.size());
        for (Content content : contents) {
            ChatMessage message = ChatMessage.fromContent(content, sender);
            if (message != null && handleMessage(message)) {
                fingerprints.add(message.getFingerprint());
            }
        }
        if (!fingerprints.isEmpty()) {
            BusConnection.obtain(new BusConnection.Callback() {
                @Override
                public void onReady(BusConnection connection) {
                    connection.send(new MessageReadEvent(fingerprints));
                }

                @Override
                public void onError(Throwable error) {
                }
            });
        }
    }

    private void notifyUiEvent(FileContent event) {
        pruneListeners();
        for (EqualWeakReference<Listener> listener : listeners) {
            listener.get().onUiEvent(event);
        }
    }

    public void requestContactField(ContactSettings.Field field) {
        notifyContactFieldRequested(field);
    }

    public void toggleFeedback(boolean visible) {
        notifyFeedbackToggled(visible);
    }

    public void toggleMedia(boolean visible) {
        notifyMediaToggled(visible);
    }

    /**
     * Sends the events unchanged, without storing them locally.
     */
    public void pushSessionEvents(List<SessionEvent> events) {
        BusConnection.obtain(new BusConnection.Callback() {
            @Override
            public void onReady(BusConnection connection) {
                connection.send(new SessionEventsEvent(events));
            }

            @Override
            public void onError(Throwable error) {
            }
        });
    }

    private void notifyAttachment(FileContent attachment) {
        pruneListeners();
        for (EqualWeakReference<Listener> listener : listeners) {
            listener.get().onAttachment(attachment);
        }
    }

    /**
     * The lookup only finds the stored entry if EqualWeakReference equality matches a fresh
     * wrapper around the same listener. When the list ends up empty, the bus runs onStop and
     * detaches from the connection, so inbound events stop arriving until addListener
     * resubscribes. Because the list is already empty, the stopped notification reaches nobody.
     */
    public void removeListener(Listener listener) {
        EqualWeakReference<Listener> wrapped = new EqualWeakReference<>(listener);
        listeners.remove(wrapped);
        Log.d(LOG_TAG, "Removing listener. Number of listeners is " + listeners.size() + ".");
        if (listeners.isEmpty()) {
            BusConnection.obtain(new BusConnection.Callback() {
                @Override
                public void onReady(BusConnection connection) {
                    CrispBus.this.onStop();
                    connection.removeObserver(CrispBus.this);
                }

                @Override
                public void onError(Throwable error) {
                }
            });
        }
    }

    /**
     * Follows the pattern shared by the session setters: change the cached session, save it, then
     * send the matching event once connected. The result reports only the local save. True can
     * come back even if the event is never sent, and false means nothing was sent.
     */
    public boolean setNickname(String nickname) {
        MessageCache store = MessageCache.getInstance();
        SessionJoinedEvent session = store.getSession();
        if (session != null) {
            session.setNickname(nickname);
            if (store.saveSession(session)) {
                BusConnection.obtain(new BusConnection.Callback() {
                    @Override
                    public void onReady(BusConnection connection) {
                        connection.send(new SessionSetNicknameEvent(nickname));
                    }

                    @Override
                    public void onError(Throwable error) {
                    }
                });
                return true;
            }
        }
        return false;
    }

    /**
     * Delegates to setContact, which also removes the contact request message and syncs the state.
     */
    public boolean setPhone(String phone) {
        return setContact(ContactSettings.Field.PHONE, phone);
    }

    /**
     * Proceeds only when state.setActive returns true and the session saves. Listeners are told
     * after the sync has been handed to obtain, not after it has been sent.
     */
    public void setActive(boolean active) {
        MessageCache store = MessageCache.getInstance();
        SessionJoinedEvent session = store.getSession();
        if (session != null) {
            SessionState state = session.getState();
            if (state.setActive(active) && store.saveSession(session)) {
                BusConnection.obtain(new BusConnection.Callback() {
                    @Override
                    public void onReady(BusConnection connection) {
                        connection.send(StateSyncEvent.of(state));
                    }

                    @Override
                    public void onError(Throwable error) {
                    }
                });
                notifySessionUpdated(session);
            }
        }
    }

    private void notifyContentUpdate(AnimationContent update) {
        pruneListeners();
        for (EqualWeakReference<Listener> listener : listeners) {
            listener.get().onContentUpdate(update);
        }
    }

    /**
     * Wraps one key and value and takes the debounced setData(JsonObject) path, so it always
     * returns true even if the later flush finds no session. The other key and value overloads
     * behave the same way.
     */
    public boolean setData(String key, String value) {
        JsonObject data = new JsonObject();
        data.addProperty(key, value);
        return setData(data);
    }

    private void dispatchReceived(ChatMessage message) {
        Message input = message.toMessage();
        if (input != null) {
            Crisp.dispatchMessageReceived(input);
        }
    }

    public void dispatchHelpdeskResult(HelpdeskArticleSearchedEvent.Result result) {
        notifyHelpdeskResult(result);
    }

    /**
     * An empty list returns true without touching the store or the connection. Otherwise the
     * server gets a read event and a state sync only when the store reports a change. Listeners
     * are not notified here, unlike in handleReadAcknowledge.
     */
    public boolean markMessagesRead(List<Long> fingerprints) {
        if (fingerprints.isEmpty()) {
            return true;
        }
        MessageCache store = MessageCache.getInstance();
        if (store.markMessagesRead(fingerprints)) {
            List<ChatMessage> messages = store.getMessagesByIds(fingerprints);
            BusConnection.obtain(new BusConnection.Callback() {
                @Override
                public void onReady(BusConnection connection) {
                    connection.send(new MessageReadEvent(fingerprints));
                    connection.send(StateSyncEvent.of(messages));
                }

                @Override
                public void onError(Throwable error) {
                }
            });
            return true;
        }
        return false;
    }

    /**
     * Stores the new game status, announces it, syncs it and then adjusts the game message.
     * Nothing happens without a session or when the save fails. Runs on the idle timer thread when
     * scheduleIdleTimeout fires.
     */
    private void setGame(SessionState.Status.Game game) {
        MessageCache store = MessageCache.getInstance();
        SessionJoinedEvent session = store.getSession();
        if (session != null) {
            SessionState state = session.getState();
            state.setGame(game);
            if (store.saveSession(session)) {
                notifySessionUpdated(session);
                BusConnection.obtain(new BusConnection.Callback() {
                    @Override
                    public void onReady(BusConnection connection) {
                        connection.send(StateSyncEvent.of(state));
                    }

                    @Override
                    public void onError(Throwable error) {
                    }
                });
                // Only POSSIBLE shows the game message. Null and every other status remove it,
                // which is how handleNewMessage and updateGameState clear the offer.
                if (game == SessionState.Status.Game.POSSIBLE) {
                    showGameMessage();
                } else {
                    removeGameMessage();
                }
            }
        }
    }

    /**
     * Handles a join or rejoin. The joined event itself is saved as the session and synced only
     * when it reports state changes, but the rest of the sequence always runs.
     */
    private void handleSessionJoined(SessionJoinedEvent event) {
        MessageCache store = MessageCache.getInstance();
        if (event.hasStateChanges() && store.saveSession(event)) {
            BusConnection.obtain(new BusConnection.Callback() {
                @Override
                public void onReady(BusConnection connection) {
                    connection.send(StateSyncEvent.of(event.getState()));
                }

                @Override
                public void onError(Throwable error) {
                }
            });
        }
        Crisp.dispatchSessionLoaded(event.getSessionId());
        // The order matters. History and last messages must be in the store before
        // updateContactRequestMessage and updateGameState, which check hasVisitorMessages and
        // hasOperatorMessages. Listeners receive onSessionUpdated last, after all message changes
        // are done.
        updateWelcomeMessage();
        loadHistory(event);
        applyLastMessages(event);
        updateContactRequestMessage();
        updateGameState(event);
        updateFeedbackMessage(event);
        notifyEntries(event.getEntries());
        // Restarts the flushes for anything queued by setData or setSegments, now that a session
        // exists for flushSegments and updateSessionData to write to.
        scheduleSync();
        scheduleBatchFlush();
        notifySessionUpdated(event);
    }

    /**
     * Changes the state object of the cached session and sends it, without calling saveSession or
     * notifying listeners.
     */
    public void setChatStatus(SessionState.Status.Chat status) {
        SessionJoinedEvent session = MessageCache.getInstance().getSession();
        if (session != null) {
            SessionState state = session.getState();
            state.setChatStatus(status);
            BusConnection.obtain(new BusConnection.Callback() {
                @Override
                public void onReady(BusConnection connection) {
                    connection.send(StateSyncEvent.of(state));
                }

                @Override
                public void onError(Throwable error) {
                }
            });
        }
    }

    public void command(String title, String url) {
        notifyCommand(title, url);
    }

    private void notifyContactFieldRequested(ContactSettings.Field field) {
        pruneListeners();
        for (EqualWeakReference<Listener> listener : listeners) {
            listener.get().onContactFieldRequested(field);
        }
    }

    private void notifyError(Throwable error) {
        pruneListeners();
        for (EqualWeakReference<Listener> listener : listeners) {
            listener.get().onError(error);
        }
    }

    private void notifyMessagesRead(List<Long> fingerprints) {
        pruneListeners();
        for (EqualWeakReference<Listener> listener : listeners) {
            listener.get().onMessagesRead(fingerprints);
        }
    }

    /**
     * Ignores a listener that is already registered. The total reaching 1 means the list went from
     * empty to one entry, which is when the bus subscribes to the connection. Later additions
     * reuse that subscription.
     */
    public void addListener(Listener listener) {
        EqualWeakReference<Listener> wrapped = new EqualWeakReference<>(listener);
        if (!listeners.contains(wrapped)) {
            listeners.add(wrapped);
            int total = listeners.size();
            Log.d(LOG_TAG, "Adding listener. Number of listeners is " + total + ".");
            if (total == 1) {
                subscribeToCore();
            }
        }
    }

    private void notifyMediaToggled(boolean visible) {
        pruneListeners();
        for (EqualWeakReference<Listener> listener : listeners) {
            listener.get().onMediaToggled(visible);
        }
    }

    /**
     * Debounces session data. Each call cancels the pending flush, combines the new keys with
     * pendingData and starts a fresh 6 second timer. For example, setData({a}) at 0 s and
     * setData({b}) at 4 s produce one flush of {a, b} at about 10 s. The result is always true,
     * whether or not a session exists when the flush runs.
     */
    public synchronized boolean setData(JsonObject data) {
        cancelSyncTask();
        JsonObjectUtils.merge(data, pendingData);
        scheduleSync();
        return true;
    }

    /**
     * A null result from fromAttachment is reported to listeners as a rejected upload, with false
     * returned. Otherwise listeners see the attachment before the message is added and sent, and
     * the result is that of sendMessageAndSync.
     */
    public boolean sendAttachment(FileContent attachment) {
        ChatMessage message = ChatMessage.fromAttachment(attachment);
        if (message == null) {
            notifyUploadRejected();
            return false;
        }
        notifyAttachment(attachment);
        return sendMessageAndSync(message);
    }

    public boolean setEmail(String email) {
        return setContact(ContactSettings.Field.EMAIL, email);
    }

    public boolean setData(String key, boolean value) {
        JsonObject data = new JsonObject();
        data.addProperty(key, value);
        return setData(data);
    }

    /**
     * Events from the live connection are never treated as history.
     */
    @Override
    public void onEvent(InboundEvent event) {
        handleEvent(event, false);
    }

    /**
     * Batches segment changes with the same 6 second debounce. An overwrite call clears the
     * segments queued before it, and the overwrite flag then stays set for the whole batch. For
     * example, [a] without overwrite, then [b] with overwrite, then [c] without gives one flush of
     * [b, c] with overwrite true.
     */
    public synchronized boolean setSegments(List<String> segments, boolean overwrite) {
        cancelBatchTask();
        overwriteSegments |= overwrite;
        if (overwrite) {
            pendingSegments.clear();
        }
        pendingSegments.addAll(segments);
        scheduleBatchFlush();
        return true;
    }

    /**
     * Routes an inbound event by name. Each cast assumes the event object matches its name, and
     * unknown names are ignored. fromHistory matters only to the sent, received and updated
     * message handlers, where it suppresses acknowledgements to the server and external
     * dispatches.
     */
    public void handleEvent(InboundEvent event, boolean fromHistory) {
        String name = event.getName();
        switch (name) {
            case "bucket:url:upload:generated":
                notifyBucketUrlUploadGenerated((BucketUrlUploadGeneratedEvent) event);
                break;
            case "session:request:purge":
                notifyPurge();
                break;
            case "message:updated":
                handleMessageUpdated((MessageUpdatedEvent) event, fromHistory);
                break;
            case "message:sent":
                handleMessageSent((MessageSentEvent) event, fromHistory);
                break;
            case "message:received":
                handleMessageReceived((MessageReceivedEvent) event, fromHistory);
                break;
            case "message:compose:received":
                handleCompose((MessageComposeReceivedEvent) event);
                break;
            case "session:joined":
                handleSessionJoined((SessionJoinedEvent) event);
                break;
            case "helpdesk:article:suggested":
                notifyHelpdeskArticleSuggested((HelpdeskArticleSuggestedEvent) event);
                break;
            case "website:users:available":
                handleUsersAvailable((WebsiteUsersAvailableEvent) event);
                break;
            case "message:removed":
                handleMessageRemoved((MessageRemovedEvent) event);
                break;
            case "helpdesk:article:searched":
                notifyHelpdeskArticleSearched((HelpdeskArticleSearchedEvent) event);
                break;
            case "message:acknowledge:read:send":
                handleReadAcknowledge((MessageAcknowledgeReadSendEvent) event);
                break;
            case "session:request:feedback":
                handleFeedbackRequest();
                break;
            case "settings":
                notifySettings((SettingsEvent) event);
                break;
            case "media:animation:listed":
                notifyMediaAnimationListed((MediaAnimationListedEvent) event);
                break;
            case "session:feedback:rated":
                handleRatingSubmitted();
                break;
            default:
                break;
        }
    }

    private void notifyBucketUrlUploadGenerated(BucketUrlUploadGeneratedEvent event) {
        pruneListeners();
        for (EqualWeakReference<Listener> listener : listeners) {
            listener.get().onBucketUrlUploadGenerated(event);
        }
    }

    /**
     * Keeps the entry under -10003L: START adds a composing message only if none is stored, and
     * STOP deletes it and tells listeners. Any other state is ignored. Uses the store field rather
     * than a local lookup.
     */
    private void handleCompose(MessageComposeReceivedEvent event) {
        MessageComposeReceivedEvent.State state = event.getState();
        switch (state) {
            case START:
                if (!store.hasMessage(-10003L)) {
                    ChatMessage message = ChatMessage.createComposingMessage();
                    if (store.addMessage(message)) {
                        notifyMessageAdded(message);
                    }
                }
                break;
            case STOP: {
                ChatMessage message = store.getMessage(-10003L);
                if (message != null && store.deleteMessage(-10003L)) {
                    notifyMessageRemoved(message);
                }
                break;
            }
            default:
                break;
        }
    }

    private void notifyHelpdeskResult(HelpdeskArticleSearchedEvent.Result result) {
        pruneListeners();
        for (EqualWeakReference<Listener> listener : listeners) {
            listener.get().onHelpdeskResult(result);
        }
    }

    private void notifyHelpdeskArticleSearched(HelpdeskArticleSearchedEvent event) {
        pruneListeners();
        for (EqualWeakReference<Listener> listener : listeners) {
            listener.get().onHelpdeskArticleSearched(event);
        }
    }

    private void notifyHelpdeskArticleSuggested(HelpdeskArticleSuggestedEvent event) {
        pruneListeners();
        for (EqualWeakReference<Listener> listener : listeners) {
            listener.get().onHelpdeskArticleSuggested(event);
        }
    }

    private void notifyMediaAnimationListed(MediaAnimationListedEvent event) {
        pruneListeners();
        for (EqualWeakReference<Listener> listener : listeners) {
            listener.get().onMediaAnimationListed(event);
        }
    }

    /**
     * The server reports messages as read. Listeners hear about every fingerprint once the store
     * marks a change. A state sync goes back only for the messages the store can actually return.
     */
    private void handleReadAcknowledge(MessageAcknowledgeReadSendEvent event) {
        MessageCache store = MessageCache.getInstance();
        List<Long> fingerprints = event.getFingerprints();
        if (store.markMessagesRead(fingerprints)) {
            notifyMessagesRead(fingerprints);
            List<ChatMessage> messages = store.getMessagesByIds(fingerprints);
            if (!messages.isEmpty()) {
                BusConnection.obtain(new BusConnection.Callback() {
                    @Override
                    public void onReady(BusConnection connection) {
                        connection.send(StateSyncEvent.of(messages));
                    }

                    @Override
                    public void onError(Throwable error) {
                    }
                });
            }
        }
    }

    /**
     * For live events the delivered receipt goes out before the store is consulted, so it is sent
     * even when the message is already cached. Shown receipt, state sync, external dispatch and
     * the session update in handleNewMessage happen only when the message is new and live. History
     * messages are only stored and announced.
     */
    private void handleMessageReceived(MessageReceivedEvent event, boolean fromHistory) {
        MessageCache store = MessageCache.getInstance();
        ChatMessage message = event.getMessage();
        if (!fromHistory) {
            BusConnection.obtain(new BusConnection.Callback() {
                @Override
                public void onReady(BusConnection connection) {
                    connection.send(new MessageDeliveredEvent(message));
                }

                @Override
                public void onError(Throwable error) {
                }
            });
        }
        if (store.addMessage(message)) {
            notifyMessageAdded(message);
            if (!fromHistory) {
                BusConnection.obtain(new BusConnection.Callback() {
                    @Override
                    public void onReady(BusConnection connection) {
                        connection.send(new MessageShownEvent(message));
                        connection.send(StateSyncEvent.of(message));
                    }

                    @Override
                    public void onError(Throwable error) {
                    }
                });
                dispatchReceived(message);
                handleNewMessage(message);
            }
        }
    }

    /**
     * The message is read before deletion so that listeners and the sync receive the object
     * itself, flagged deleted. A fingerprint that is not cached is ignored.
     */
    private void handleMessageRemoved(MessageRemovedEvent event) {
        MessageCache store = MessageCache.getInstance();
        long fingerprint = event.getFingerprint();
        ChatMessage message = store.getMessage(fingerprint);
        if (message != null && store.deleteMessage(fingerprint)) {
            message.setDeleted(true);
            notifyMessageRemoved(message);
            BusConnection.obtain(new BusConnection.Callback() {
                @Override
                public void onReady(BusConnection connection) {
                    connection.send(StateSyncEvent.of(message));
                }

                @Override
                public void onError(Throwable error) {
                }
            });
        }
    }

    /**
     * Confirms a message the server accepted. Its local state is first copied onto the server copy
     * (copyStateFrom gets null if the message is not cached). From history, a new message is added
     * and shown as sending before being confirmed. Live, the cached entry is updated or, failing
     * that, added. Either way the stored instance is what gets confirmed.
     */
    private void handleMessageSent(MessageSentEvent event, boolean fromHistory) {
        MessageCache store = MessageCache.getInstance();
        ChatMessage message = event.getMessage();
        long fingerprint = message.getFingerprint();
        message.copyStateFrom(store.getMessage(fingerprint));
        if (fromHistory && store.addMessage(message)) {
            message = store.getMessage(fingerprint);
            notifyMessageSending(message);
        } else if (store.updateMessage(message, true) || store.addMessage(message)) {
            message = store.getMessage(fingerprint);
        }
        // Returns null when there is nothing to confirm. Then no sent notification, sync or
        // dispatch happens.
        ChatMessage sent = store.confirmMessage(message, true);
        if (sent != null) {
            notifyMessageSent(sent);
            if (!fromHistory) {
                BusConnection.obtain(new BusConnection.Callback() {
                    @Override
                    public void onReady(BusConnection connection) {
                        connection.send(StateSyncEvent.of(sent));
                    }

                    @Override
                    public void onError(Throwable error) {
                    }
                });
                dispatchSent(sent);
            }
        }
        // Stops the stale check once no sends are left waiting, so it does not keep firing every 5
        // seconds.
        if (this.store.getPendingMessages().isEmpty()) {
            cancelStaleTask();
        }
    }

    /**
     * An update for a message that is still pending is taken as the server confirming a send or
     * edit made here: it is confirmed and announced as sent, and for live events acknowledged and
     * dispatched as received. Any other update replaces the content, but only when the content's
     * class maps to the message's current type; otherwise the update is dropped. Uncached
     * fingerprints are ignored.
     */
    private void handleMessageUpdated(MessageUpdatedEvent event, boolean fromHistory) {
        MessageCache store = MessageCache.getInstance();
        long fingerprint = event.getFingerprint();
        ChatMessage message = store.getMessage(fingerprint);
        if (message != null) {
            if (store.isPendingMessage(fingerprint)) {
                ChatMessage sent = store.confirmMessage(message, true);
                if (sent != null) {
                    if (!fromHistory) {
                        BusConnection.obtain(new BusConnection.Callback() {
                            @Override
                            public void onReady(BusConnection connection) {
                                connection.send(new MessageShownEvent(sent));
                                connection.send(StateSyncEvent.of(sent));
                            }

                            @Override
                            public void onError(Throwable error) {
                            }
                        });
                        dispatchReceived(sent);
                    }
                    notifyMessageSent(sent);
                }
                if (this.store.getPendingMessages().isEmpty()) {
                    cancelStaleTask();
                }
            } else {
                MessageContent content = event.getContent();
                // Only apply the update when the content keeps the message type.
                if (ChatMessage.Type.CLASS_TO_TYPE.get(content.getClass()) == message.getType()) {
                    message.setContent(content);
                    if (store.updateMessage(message, false)) {
                        if (!fromHistory) {
                            BusConnection.obtain(new BusConnection.Callback() {
                                @Override
                                public void onReady(BusConnection connection) {
                                    connection.send(new MessageShownEvent(message));
                                    connection.send(StateSyncEvent.of(message));
                                }

                                @Override
                                public void onError(Throwable error) {
                                }
                            });
                            dispatchReceived(message);
                        }
                        notifyMessageUpdated(message);
                    }
                }
            }
        }
    }

    /**
     * Changes only local state: the session gets the new availability and a fresh updatedAt, and
     * listeners are told after a successful save. Nothing is sent back.
     */
    private void handleUsersAvailable(WebsiteUsersAvailableEvent event) {
        MessageCache store = MessageCache.getInstance();
        SessionJoinedEvent session = store.getSession();
        if (session != null) {
            session.setUsersAvailable(event.getUsersAvailable());
            session.setUpdatedAt(new Date());
            if (store.saveSession(session)) {
                notifySessionUpdated(session);
            }
        }
    }

    private void notifySessionUpdated(SessionJoinedEvent event) {
        pruneListeners();
        for (EqualWeakReference<Listener> listener : listeners) {
            listener.get().onSessionUpdated(event);
        }
    }

    private void notifySettings(SettingsEvent event) {
        pruneListeners();
        for (EqualWeakReference<Listener> listener : listeners) {
            listener.get().onSettings(event);
        }
    }

    /**
     * Sends a TextEvent without storing anything locally.
     */
    public void sendText(String text) {
        OutboundEvent textEvent = new TextEvent(text);
        BusConnection.obtain(new BusConnection.Callback() {
            @Override
            public void onReady(BusConnection connection) {
                connection.send(textEvent);
            }

            @Override
            public void onError(Throwable error) {
            }
        });
    }

    private void notifyCommand(String title, String url) {
        pruneListeners();
        for (EqualWeakReference<Listener> listener : listeners) {
            listener.get().onCommand(title, url);
        }
    }

    /**
     * Maps the boolean to the compose state: true sends START and false sends STOP, each carrying
     * the excerpt.
     */
    public void sendCompose(String excerpt, boolean composing) {
        BusConnection.obtain(new BusConnection.Callback() {
            @Override
            public void onReady(BusConnection connection) {
                connection.send(new MessageComposeSendEvent(excerpt,
                        composing ? MessageComposeSendEvent.State.START : MessageComposeSendEvent.State.STOP));
            }

            @Override
            public void onError(Throwable error) {
            }
        });
    }

    /**
     * One server error is handled here instead of reaching listeners: an invalid email format
     * clears the stored email. Every other error, including the RetryException from
     * subscribeToCore, goes to the listeners.
     */
    @Override
    public void onError(Throwable error) {
        if (error instanceof ServerException && "email:invalid_format".equals(error.getMessage())) {
            handleEmailInvalid();
        } else {
            notifyError(error);
        }
    }

    private void notifyEntries(List<ChannelItem> entries) {
        pruneListeners();
        for (EqualWeakReference<Listener> listener : listeners) {
            listener.get().onEntries(entries);
        }
    }

    /**
     * Runs on the batch timer thread, under the lock held by the task. The segments list passed in
     * is a copy, so clearing pendingSegments afterwards does not affect what is stored or sent.
     */
    private void flushSegments(List<String> segments, boolean overwrite) {
        MessageCache store = MessageCache.getInstance();
        SessionJoinedEvent session = store.getSession();
        if (session != null) {
            session.setSegments(segments, overwrite);
            if (store.saveSession(session)) {
                BusConnection.obtain(new BusConnection.Callback() {
                    @Override
                    public void onReady(BusConnection connection) {
                        connection.send(new SessionSetSegmentsEvent(segments, overwrite));
                    }

                    @Override
                    public void onError(Throwable error) {
                    }
                });
            }
        }
    }

    private void notifyFeedbackToggled(boolean visible) {
        pruneListeners();
        for (EqualWeakReference<Listener> listener : listeners) {
            listener.get().onFeedbackToggled(visible);
        }
    }

    /**
     * Same as the three-argument form with send true.
     */
    public boolean updateMessageContent(long fingerprint, MessageContent content) {
        return updateMessageContent(fingerprint, content, true);
    }

    /**
     * With send true, the edit is stored as pending, stamped for the stale check and sent as a
     * MessageUpdateEvent. The server's later message updated event confirms it in
     * handleMessageUpdated. With send false, the content changes only locally. Fails when the
     * message is not cached or when the new content's class differs exactly from the current one,
     * so a subclass also fails.
     */
    public boolean updateMessageContent(long fingerprint, MessageContent content, boolean send) {
        MessageCache store = MessageCache.getInstance();
        ChatMessage message = store.getMessage(fingerprint);
        if (message != null && message.getContent().getClass().equals(content.getClass())) {
            message.setContent(content);
            if (send) {
                message.setSending(true);
                message.setTimestamp(new Date());
            }
            if (store.updateMessageWithPending(message, false, send)) {
                if (send) {
                    scheduleStaleCheck();
                    BusConnection.obtain(new BusConnection.Callback() {
                        @Override
                        public void onReady(BusConnection connection) {
                            connection.send(new MessageUpdateEvent(fingerprint, content));
                        }

                        @Override
                        public void onError(Throwable error) {
                        }
                    });
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Same save-then-send pattern as setNickname. The result reflects only the local save.
     */
    public boolean setCompany(Company company) {
        MessageCache store = MessageCache.getInstance();
        SessionJoinedEvent session = store.getSession();
        if (session != null) {
            session.setCompany(company);
            if (store.saveSession(session)) {
                BusConnection.obtain(new BusConnection.Callback() {
                    @Override
                    public void onReady(BusConnection connection) {
                        connection.send(new SessionSetCompanyEvent(company));
                    }

                    @Override
                    public void onError(Throwable error) {
                    }
                });
                return true;
            }
        }
        return false;
    }

    /**
     * Saves, announces and syncs the feedback status, then deletes any feedback message under
     * -10005L. Returns true only after a successful save, which is the condition
     * handleRatingSubmitted and rateSession rely on.
     */
    private boolean setFeedback(SessionState.Status.Feedback feedback) {
        MessageCache store = MessageCache.getInstance();
        SessionJoinedEvent session = store.getSession();
        if (session != null) {
            SessionState state = session.getState();
            state.setFeedback(feedback);
            if (store.saveSession(session)) {
                notifySessionUpdated(session);
                BusConnection.obtain(new BusConnection.Callback() {
                    @Override
                    public void onReady(BusConnection connection) {
                        connection.send(StateSyncEvent.of(state));
                    }

                    @Override
                    public void onError(Throwable error) {
                    }
                });
                ChatMessage existingMessage = store.getMessage(-10005L);
                if (existingMessage != null && store.deleteMessage(-10005L)) {
                    notifyMessageRemoved(existingMessage);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Only EMAIL and PHONE produce an outbound event. Any other field returns false without
     * saving, although nothing in the session has changed at that point.
     */
    private boolean setContact(ContactSettings.Field field, String value) {
        MessageCache store = MessageCache.getInstance();
        SessionJoinedEvent session = store.getSession();
        ChatMessage message = store.getMessage(-10002L);
        if (session != null) {
            OutboundEvent contactEvent;
            switch (field) {
                case EMAIL:
                    session.setEmail(value);
                    contactEvent = new SessionSetEmailEvent(value);
                    break;
                case PHONE:
                    session.setPhone(value);
                    contactEvent = new SessionSetPhoneEvent(value);
                    break;
                default:
                    contactEvent = null;
                    break;
            }
            // The checks short-circuit in order: no event, a failed save or a failed deletion of
            // the stored contact request message each stop the method before any notification or
            // send.
            if (contactEvent != null && store.saveSession(session) && (message == null || store.deleteMessage(-10002L))) {
                notifySessionUpdated(session);
                if (message != null) {
                    notifyMessageRemoved(message);
                }
                // contactEvent is assigned in several switch branches, so it is not effectively
                // final. The anonymous callback below needs this final copy to capture it.
                OutboundEvent event = contactEvent;
                BusConnection.obtain(new BusConnection.Callback() {
                    @Override
                    public void onReady(BusConnection connection) {
                        // The contact event goes out before the state sync.
                        connection.send(event);
                        connection.send(StateSyncEvent.of(session.getState()));
                    }

                    @Override
                    public void onError(Throwable error) {
                    }
                });
                return true;
            }
        }
        return false;
    }

    /**
     * The request is sent only after saveUpload accepts it. The result reflects that local save,
     * not the send.
     */
    public boolean requestUploadUrl(BucketUrlUploadGenerateEvent event) {
        if (MessageCache.getInstance().saveUpload(event)) {
            BusConnection.obtain(new BusConnection.Callback() {
                @Override
                public void onReady(BusConnection connection) {
                    connection.send(event);
                }

                @Override
                public void onError(Throwable error) {
                }
            });
            return true;
        }
        return false;
    }

    public boolean setData(String key, int value) {
        JsonObject data = new JsonObject();
        data.addProperty(key, value);
        return setData(data);
    }

    /**
     * Same save-then-send pattern as setNickname.
     */
    public boolean setAvatar(URL avatarUrl) {
        MessageCache store = MessageCache.getInstance();
        SessionJoinedEvent session = store.getSession();
        if (session != null) {
            session.setAvatar(avatarUrl);
            if (store.saveSession(session)) {
                BusConnection.obtain(new BusConnection.Callback() {
                    @Override
                    public void onReady(BusConnection connection) {
                        connection.send(new SessionSetAvatarEvent(avatarUrl));
                    }

                    @Override
                    public void onError(Throwable error) {
                    }
                });
                return true;
            }
        }
        return false;
    }

    /**
     * Creates the instance on the first call and returns that same instance afterwards.
     */
    public static CrispBus getInstance() {
        if (instance == null) {
            instance = new CrispBus();
        }
        return instance;
    }

    /**
     * Marks feedback SUBMITTED, which also removes the feedback message, then adds a rating
     * submitted message. Nothing is added if the save fails.
     */
    private void handleRatingSubmitted() {
        if (setFeedback(SessionState.Status.Feedback.SUBMITTED)) {
            ChatMessage message = ChatMessage.createRatingSubmittedMessage();
            if (message != null && MessageCache.getInstance().addMessage(message)) {
                notifyMessageAdded(message);
            }
        }
    }

    /**
     * Deletes the entry under -10004L, if stored, and tells listeners. Used by setGame for any
     * status other than POSSIBLE.
     */
    private void removeGameMessage() {
        MessageCache store = MessageCache.getInstance();
        ChatMessage existingMessage = store.getMessage(-10004L);
        if (existingMessage != null && store.deleteMessage(-10004L)) {
            notifyMessageRemoved(existingMessage);
        }
    }

    /**
     * Acts only when the session has no feedback status yet, so repeated requests add the feedback
     * message only once. The status becomes DEFAULT, and the session is saved, announced and
     * synced before the message is added.
     */
    private void handleFeedbackRequest() {
        MessageCache store = MessageCache.getInstance();
        SessionJoinedEvent session = store.getSession();
        SessionState state;
        if (session != null) {
            state = session.getState();
        } else {
            state = null;
        }
        if (state != null && !state.hasFeedback()) {
            state.setFeedback(SessionState.Status.Feedback.DEFAULT);
            if (store.saveSession(session)) {
                notifySessionUpdated(session);
                BusConnection.obtain(new BusConnection.Callback() {
                    @Override
                    public void onReady(BusConnection connection) {
                        connection.send(StateSyncEvent.of(state));
                    }

                    @Override
                    public void onError(Throwable error) {
                    }
                });
                ChatMessage message = ChatMessage.createFeedbackMessage();
                if (message != null && store.addMessage(message)) {
                    notifyMessageAdded(message);
                }
            }
        }
    }

    /**
     * Does not schedule anything when nothing is pending. The task passes a deep copy and clears
     * pendingData under the same lock as setData, so keys added during the flush are not lost. The
     * copy also keeps the cleared object from being the one stored in the session and sent.
     */
    private void scheduleSync() {
        if (!JsonObjectUtils.isEmpty(pendingData)) {
            syncTask = new TimerTask() {
                @Override
                public void run() {
                    synchronized (CrispBus.this) {
                        CrispBus.this.updateSessionData(pendingData.deepCopy());
                        JsonObjectUtils.clear(pendingData);
                    }
                }
            };
            syncTimer.schedule(syncTask, FLUSH_DELAY_MS);
        }
    }

    /**
     * Restarts the 60 second countdown on every call. For example, calls at 0 s and 30 s move the
     * game offer from 60 s to 90 s.
     */
    private void scheduleIdleTimeout() {
        cancelIdleTask();
        idleTask = new TimerTask() {
            @Override
            public void run() {
                setGame(SessionState.Status.Game.POSSIBLE);
            }
        };
        idleTimer.schedule(idleTask, IDLE_TIMEOUT_MS);
    }

    /**
     * Starts a check that first runs after 5 seconds and then every 5 seconds, unless one is
     * already running. Each run marks as stale and announces every pending message older than 30
     * seconds, and cancels itself when none is left waiting. For example, a message stamped at 0 s
     * is still waiting at the 30 s run, because the limit is strictly greater, and is marked stale
     * at the 35 s run.
     */
    private void scheduleStaleCheck() {
        if (staleTask == null) {
            staleTask = new TimerTask() {
                @Override
                public void run() {
                    Date now = new Date();
                    boolean hasWaiting = false;
                    // Iterates over a copy, so the store's pending list can change during the loop
                    // without disturbing the iteration.
                    for (ChatMessage message : new ArrayList<>(store.getPendingMessages())) {
                        if (now.getTime() - message.getTimestamp().getTime() > STALE_MESSAGE_MS) {
                            ChatMessage stale = store.confirmMessage(message, false);
                            notifyMessageStale(stale);
                            continue;
                        }
                        hasWaiting = true;
                    }
                    if (!hasWaiting) {
                        cancelStaleTask();
                    }
                }
            };
            staleTimer.schedule(staleTask, CLEANUP_PERIOD_MS, CLEANUP_PERIOD_MS);
        }
    }

    /**
     * Does not schedule anything when no segments are queued. The task flushes a copy of the list
     * with the sticky overwrite flag, then clears both under the lock also used by setSegments.
     */
    private void scheduleBatchFlush() {
        if (!pendingSegments.isEmpty()) {
            batchTask = new TimerTask() {
                @Override
                public void run() {
                    synchronized (CrispBus.this) {
                        CrispBus.this.flushSegments(new ArrayList<>(pendingSegments), overwriteSegments);
                        pendingSegments.clear();
                        overwriteSegments = false;
                    }
                }
            };
            batchTimer.schedule(batchTask, FLUSH_DELAY_MS);
        }
    }

    /**
     * Drops the rejected email from the cached session. Listeners are told and the state is synced
     * only after a successful save.
     */
    private void handleEmailInvalid() {
        MessageCache store = MessageCache.getInstance();
        SessionJoinedEvent session = store.getSession();
        if (session != null) {
            session.clearEmail();
            if (store.saveSession(session)) {
                notifySessionUpdated(session);
                BusConnection.obtain(new BusConnection.Callback() {
                    @Override
                    public void onReady(BusConnection connection) {
                        connection.send(StateSyncEvent.of(session.getState()));
                    }

                    @Override
                    public void onError(Throwable error) {
                    }
                });
            }
        }
    }

    /**
     * Acts only once the visitor has written. When createContactRequestMessage returns a message,
     * it replaces the one under -10002L with the old state copied over, or is added if none
     * exists. When it returns null, any stored entry is deleted and reported as removed.
     */
    private void updateContactRequestMessage() {
        MessageCache store = MessageCache.getInstance();
        if (store.hasVisitorMessages()) {
            ChatMessage message = ChatMessage.createContactRequestMessage();
            if (message != null) {
                ChatMessage existingMessage = store.getMessage(-10002L);
                message.copyStateFrom(existingMessage);
                if (existingMessage != null && store.deleteMessage(-10002L) && store.addMessage(message)) {
                    notifyMessageUpdated(message);
                } else if (existingMessage == null && store.addMessage(message)) {
                    notifyMessageAdded(message);
                }
            } else {
                ChatMessage existingMessage = store.getMessage(-10002L);
                if (existingMessage != null && store.deleteMessage(-10002L)) {
                    notifyMessageRemoved(existingMessage);
                }
            }
        }
    }

    /**
     * When the store is non-empty and already holds -10001L, the welcome message is updated in
     * place. Otherwise it is added. A null welcome message changes nothing.
     */
    private void updateWelcomeMessage() {
        MessageCache store = MessageCache.getInstance();
        ChatMessage welcome = ChatMessage.createWelcomeMessage();
        if (!store.getMessages().isEmpty() && store.hasMessage(-10001L)) {
            if (welcome != null && store.updateMessage(welcome, false)) {
                notifyMessageUpdated(welcome);
            }
        } else if (welcome != null && store.addMessage(welcome)) {
            notifyMessageAdded(welcome);
        }
    }

    private void notifyOpenHelpdesk() {
        pruneListeners();
        for (EqualWeakReference<Listener> listener : listeners) {
            listener.get().onOpenHelpdesk();
        }
    }

    private void notifyOffline() {
        pruneListeners();
        for (EqualWeakReference<Listener> listener : listeners) {
            listener.get().onOffline();
        }
    }

    private void notifyStarted() {
        pruneListeners();
        for (EqualWeakReference<Listener> listener : listeners) {
            listener.get().onStarted();
        }
    }

    private void notifyStopped() {
        pruneListeners();
        for (EqualWeakReference<Listener> listener : listeners) {
            listener.get().onStopped();
        }
    }

    private void notifyOpenGame() {
        pruneListeners();
        for (EqualWeakReference<Listener> listener : listeners) {
            listener.get().onOpenGame();
        }
    }

    private void notifyUploadRejected() {
        pruneListeners();
        for (EqualWeakReference<Listener> listener : listeners) {
            listener.get().onUploadRejected();
        }
    }

    private void notifyResumed() {
        pruneListeners();
        for (EqualWeakReference<Listener> listener : listeners) {
            listener.get().onResumed();
        }
    }

    private void notifyReset() {
        pruneListeners();
        for (EqualWeakReference<Listener> listener : listeners) {
            listener.get().onReset();
        }
    }

    private void notifyPurge() {
        pruneListeners();
        for (EqualWeakReference<Listener> listener : listeners) {
            listener.get().onPurge();
        }
    }

    private void notifyIdle() {
        pruneListeners();
        for (EqualWeakReference<Listener> listener : listeners) {
            listener.get().onIdle();
        }
    }

    /**
     * openGame, resume, reset and idle only relay their request to the listeners.
     */
    public void openGame() {
        notifyOpenGame();
    }

    /**
     * Marks feedback as ignored. This also removes the feedback message, and the result is not
     * used.
     */
    public void ignoreRequest() {
        setFeedback(SessionState.Status.Feedback.IGNORE);
    }

    /**
     * Sets the game status to ALREADY_PLAYED_OR_DECLINED. Since that status is not POSSIBLE,
     * setGame removes the game message.
     */
    public void markRequestPlayed() {
        setGame(SessionState.Status.Game.ALREADY_PLAYED_OR_DECLINED);
    }

    public void resume() {
        notifyResumed();
    }

    public void reset() {
        notifyReset();
    }

    /**
     * Listeners get onResumed before the game status changes and the game message is removed.
     */
    public void declineGame() {
        resume();
        setGame(SessionState.Status.Game.ALREADY_PLAYED_OR_DECLINED);
    }

    /**
     * Hides the feedback view only when the RATE status was saved.
     */
    public void rateSession() {
        if (setFeedback(SessionState.Status.Feedback.RATE)) {
            toggleFeedback(false);
        }
    }

    public void idle() {
        notifyIdle();
    }

    /**
     * Without a stored contact request message, this adds one and syncs the state. When one is
     * already there, it asks the listeners to focus a contact field instead: email when the
     * settings allow it, otherwise phone, and nothing when the settings list neither. Nothing
     * happens without a session.
     */
    public void requestContact() {
        MessageCache store = MessageCache.getInstance();
        SessionJoinedEvent session = store.getSession();
        if (session != null) {
            if (!store.hasMessage(-10002L)) {
                ChatMessage message = ChatMessage.createContactRequestMessage(true);
                if (message != null && store.addMessage(message)) {
                    notifyMessageAdded(message);
                    BusConnection.obtain(new BusConnection.Callback() {
                        @Override
                        public void onReady(BusConnection connection) {
                            connection.send(StateSyncEvent.of(session.getState()));
                        }

                        @Override
                        public void onError(Throwable error) {
                        }
                    });
                }
            } else {
                SettingsEvent settings = store.getSettings();
                if (settings != null) {
                    List<ContactSettings.Field> fields = settings.contact.getFields();
                    ContactSettings.Field field = ContactSettings.Field.EMAIL;
                    if (!fields.contains(field)) {
                        field = ContactSettings.Field.PHONE;
                        if (!fields.contains(field)) {
                            return;
                        }
                    }
                    notifyContactFieldRequested(field);
                }
            }
        }
    }

    /**
     * Callbacks for everything the bus announces. Implementations are held only weakly, so they
     * must be referenced elsewhere to keep receiving calls. A callback may run on a timer thread
     * or on the thread of a connection callback, not only on the thread that registered it.
     */
    public interface Listener {

        void onStarted();

        void onUiEvent(FileContent event);

        void onAttachment(FileContent attachment);

        void onContentUpdate(AnimationContent update);

        void onMessageRemoved(ChatMessage message);

        void onContactFieldRequested(ContactSettings.Field field);

        void onBucketUrlUploadGenerated(BucketUrlUploadGeneratedEvent event);

        void onHelpdeskResult(HelpdeskArticleSearchedEvent.Result result);

        void onHelpdeskArticleSearched(HelpdeskArticleSearchedEvent event);

        void onHelpdeskArticleSuggested(HelpdeskArticleSuggestedEvent event);

        void onMediaAnimationListed(MediaAnimationListedEvent event);

        void onSessionUpdated(SessionJoinedEvent event);

        void onSettings(SettingsEvent event);

        void onCommand(String title, String url);

        void onError(Throwable e);

        void onEntries(List<ChannelItem> entries);

        void onMediaToggled(boolean visible);

        void onStopped();

        void onMessageSent(ChatMessage message);

        void onMessagesRead(List<Long> fingerprints);

        void onFeedbackToggled(boolean visible);

        void onCloseChannels();

        void onMessageAdded(ChatMessage message);

        void onOpenHelpdesk();

        void onMessageUpdated(ChatMessage message);

        void onUploadRejected();

        void onMessageStale(ChatMessage message);

        void onOffline();

        void onMessageSending(ChatMessage message);

        void onPurge();

        void onMessageChanged(ChatMessage message);

        void onOpenGame();

        void onDismissGallery();

        void onIdle();

        void onResumed();

        void onReset();
    }
}
