/*
 * Static entry point of the SDK. configure keeps the application context, sets the website in
 * Settings and initialises the MessageCache for it, and the dispatch methods fan events out to the
 * registered callbacks. The callback list is guarded by the class lock, and each dispatch iterates
 * a snapshot, so a callback may add or remove callbacks, itself included, while it is being
 * called. No instance is ever made.
 */
package im.crisp.client.external;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import im.crisp.client.external.data.message.Message;
import im.crisp.client.internal.cache.MessageCache;
import im.crisp.client.internal.config.Settings;

import java.util.ArrayList;

/**
 * What an app calls: start the SDK for a website, and register callbacks for the chat's events.
 */
public final class Crisp {

    /**
     * The chat's events; callbacks run on the thread the SDK handles the event on.
     */
    public interface EventsCallback {

        void onSessionLoaded(@NonNull String sessionId);

        void onChatClosed();

        void onMessageSent(@NonNull Message message);

        void onMessageReceived(@NonNull Message message);
    }

    /**
     * Holds each callback once, in registration order, which is also the order of calls.
     */
    private static final ArrayList<EventsCallback> callbacks = new ArrayList<>();

    @Nullable
    private static Context context;

    private Crisp() {
    }

    /**
     * Starts the SDK for a website: call it before opening the chat.
     */
    public static void configure(@NonNull Context context, @NonNull String websiteId) {
        // Only the application context is kept, so the static field never holds an activity.
        Crisp.context = context.getApplicationContext();
        Settings.setWebsiteId(websiteId);
        MessageCache.initInstance(Crisp.context).setWebsite(websiteId);
    }

    /**
     * The application context the SDK was started with, or null before {@link #configure}.
     */
    @Nullable
    public static Context getContext() {
        return context;
    }

    public static synchronized void addCallback(@NonNull EventsCallback callback) {
        // Adding the same callback twice changes nothing, so it is never called twice for one
        // event.
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public static synchronized void removeCallback(@NonNull EventsCallback callback) {
        callbacks.remove(callback);
    }

    private static synchronized ArrayList<EventsCallback> getCallbacks() {
        // A copy taken under the lock; dispatch loops over it outside the lock, so callbacks run
        // without holding it.
        return new ArrayList<>(callbacks);
    }

    public static void dispatchSessionLoaded(@NonNull String sessionId) {
        for (EventsCallback callback : getCallbacks()) {
            callback.onSessionLoaded(sessionId);
        }
    }

    public static void dispatchMessageSent(@NonNull Message message) {
        for (EventsCallback callback : getCallbacks()) {
            callback.onMessageSent(message);
        }
    }

    public static void dispatchMessageReceived(@NonNull Message message) {
        for (EventsCallback callback : getCallbacks()) {
            callback.onMessageReceived(message);
        }
    }

    /**
     * The chat screen closed.
     */
    public static void notifyChatClosed(@NonNull Context context) {
        for (EventsCallback callback : getCallbacks()) {
            callback.onChatClosed();
        }
    }
}
