/*
 * Keeps one process-wide WebSocket to the relay and holds users back until the join completes.
 * obtain queues a Callback and connects when no socket exists. Listener parses each frame on
 * OkHttp's socket thread and posts it to the main thread, where receive holds events until
 * session:joined arrives, then starts observers, releases the queued callbacks and delivers
 * everything held. fail and removeObserver drop the socket and reset the joined state under the
 * instance lock, and each handler first checks that its socket is still the current one, so late
 * frames from an old socket are ignored.
 */
package im.crisp.client.internal.bus;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import im.crisp.client.internal.cache.MessageCache;
import im.crisp.client.internal.config.Settings;
import im.crisp.client.internal.errors.ServerException;
import im.crisp.client.internal.errors.UnavailableException;
import im.crisp.client.internal.events.InboundEvent;
import im.crisp.client.internal.events.OutboundEvent;
import im.crisp.client.internal.network.events.inbound.SessionJoinedEvent;
import im.crisp.client.internal.network.events.inbound.SettingsEvent;
import im.crisp.client.internal.util.JsonObjectUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * The one WebSocket connection to the chat relay at {@link Settings#getRelayUrl()}.
 * <p>
 * Each frame is JSON {@code {"event": name, "data": {...}}}. On open the connection joins the
 * session ({@code session:join} with the website id and the cached session id and token); it is
 * ready once the relay answered {@code session:joined}. Inbound events reach the observers on the
 * main thread; an {@code error} frame reaches them as a {@link ServerException}.
 */
public final class BusConnection {

    public interface Callback {

        void onReady(BusConnection connection);

        void onError(Throwable error);
    }

    public interface Observer {

        void onStart();

        void onStop();

        void onEvent(InboundEvent event);

        void onError(Throwable error);
    }

    private static final String LOG_TAG = "BusConnection";

    private static final String EVENT_JOIN = "session:join";

    private static final String EVENT_ERROR = "error";

    /**
     * Created lazily under the class lock in obtain and never cleared, so every caller shares one
     * connection.
     */
    private static BusConnection instance;

    private final OkHttpClient client = new OkHttpClient();

    /**
     * Copy-on-write, so the main thread can iterate while other threads add or remove; addIfAbsent
     * keeps each observer once.
     */
    private final CopyOnWriteArrayList<Observer> observers = new CopyOnWriteArrayList<>();

    /**
     * Callbacks waiting for the connection to be ready.
     */
    private final ArrayList<Callback> callbacks = new ArrayList<>();

    /**
     * Events received before the join completed, handed on once it did.
     */
    private final ArrayList<InboundEvent> held = new ArrayList<>();

    /**
     * The live socket, or null when none is open; every listener path compares against it to tell
     * whether its frames still count.
     */
    @Nullable
    private WebSocket socket;

    /**
     * True from session:joined until fail or the last observer leaves; only while it is true does
     * request call onReady at once.
     */
    private boolean joined;

    private BusConnection() {
    }

    public static void obtain(@NonNull Callback callback) {
        BusConnection connection;
        synchronized (BusConnection.class) {
            // The class lock covers only creation; request takes the instance lock itself.
            if (instance == null) {
                instance = new BusConnection();
            }
            connection = instance;
        }
        connection.request(callback);
    }

    private void request(@NonNull Callback callback) {
        synchronized (this) {
            // While not joined, the callback waits in the list and only the first waiter opens a
            // socket: two obtain calls before the join share one connect.
            if (!joined) {
                callbacks.add(callback);
                if (socket == null) {
                    connect();
                }
                return;
            }
        }
        // Already joined: onReady runs at once on the calling thread, outside the lock.
        callback.onReady(this);
    }

    private void connect() {
        String url = Settings.getRelayUrl();
        // fail(null, ...) matches the still-null socket, so the waiting callbacks get
        // UnavailableException on the main thread.
        if (url == null) {
            fail(null, new UnavailableException("relay address"));
            return;
        }
        Request request;
        try {
            // Request.Builder.url throws IllegalArgumentException for a URL it cannot parse; that
            // is reported the same way.
            request = new Request.Builder().url(url).build();
        } catch (IllegalArgumentException e) {
            fail(null, e);
            return;
        }
        // connect runs under the instance lock from request, so listener paths, which take the
        // same lock before comparing, already see this socket.
        socket = client.newWebSocket(request, new Listener());
    }

    public void addObserver(@NonNull Observer observer) {
        // onStart runs at once for a new observer, and again for every observer when a join
        // completes, so an observer may be started more than once.
        if (observers.addIfAbsent(observer)) {
            observer.onStart();
        }
    }

    /**
     * Once nobody observes the relay, the connection closes: the next {@link #obtain} joins
     * again, and the relay sends the settings and the session anew.
     */
    public void removeObserver(@NonNull Observer observer) {
        // The socket is detached under the lock but closed outside it; because this.socket is
        // already null, fail ignores the listener's later onClosing or onFailure for it.
        observers.remove(observer);
        WebSocket socket;
        synchronized (this) {
            // Also returns when no socket is open, so removing an observer while disconnected
            // changes nothing else.
            if (!observers.isEmpty() || this.socket == null) {
                return;
            }
            socket = this.socket;
            this.socket = null;
            joined = false;
            held.clear();
        }
        socket.close(1000, null);
    }

    public void send(@NonNull OutboundEvent event) {
        WebSocket socket;
        synchronized (this) {
            socket = this.socket;
        }
        // With no socket the event is dropped silently, not queued for the next connection.
        if (socket != null) {
            // The event's own fields, serialised by the shared Gson, become the data of a frame
            // named by getName().
            socket.send(frame(event.getName(), JsonObjectUtils.GSON.toJsonTree(event)));
        }
    }

    @NonNull
    private static String frame(@NonNull String name, @NonNull JsonElement data) {
        // For example, name session:join with data {website_id: w} gives
        // {"event":"session:join","data":{"website_id":"w"}}.
        JsonObject frame = new JsonObject();
        frame.addProperty("event", name);
        frame.add("data", data);
        return frame.toString();
    }

    private static void post(@NonNull Runnable runnable) {
        // A new Handler on the main looper each time; receive and fail reach callbacks and
        // observers through it.
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    private void join(@NonNull WebSocket socket) {
        MessageCache cache = MessageCache.getInstance();
        // Rejoins the cached session when there is one; otherwise session_id and token go as JSON
        // null.
        SessionJoinedEvent session = cache != null ? cache.getSession() : null;
        JsonObject data = new JsonObject();
        try {
            data.addProperty("website_id", Settings.getWebsiteId());
        } catch (UnavailableException e) {
            // With no website id the join cannot be sent, so waiting callbacks fail and the socket
            // closes; fail runs first so the close's own callbacks find the socket already gone.
            fail(socket, e);
            socket.close(1000, null);
            return;
        }
        data.addProperty("session_id", session != null ? session.getSessionId() : null);
        data.addProperty("token", cache != null ? cache.getCachedToken() : null);
        // Sent from onOpen on the socket thread; the relay answers with session:joined or an error
        // frame.
        socket.send(frame(EVENT_JOIN, data));
    }

    /**
     * Runs on the main thread: keeps what the cache must hold, then hands the event on.
     */
    private void receive(@NonNull WebSocket socket, @NonNull InboundEvent event, @Nullable String token) {
        MessageCache cache = MessageCache.getInstance();
        List<Callback> ready = null;
        List<InboundEvent> events;
        synchronized (this) {
            // Frames from a socket that has since been closed or replaced are dropped here, after
            // their post has reached the main thread.
            if (socket != this.socket) {
                return;
            }
            // Settings are saved to the cache for every settings frame; a token is extracted only
            // from session:joined, so it is saved when that frame carries one.
            if (cache != null && event instanceof SettingsEvent) {
                cache.saveSettings((SettingsEvent) event);
            } else if (cache != null && token != null) {
                cache.saveToken(token);
            }
            // Every event goes into held first, so events that arrived before the join are
            // delivered after it in arrival order, session:joined among them.
            held.add(event);
            // Before the join only session:joined moves things on; anything else stays held.
            if (!joined && !(event instanceof SessionJoinedEvent)) {
                return;
            }
            // On the first session:joined, the callbacks waiting since obtain are taken out under
            // the lock, to be called outside it.
            if (!joined) {
                joined = true;
                ready = new ArrayList<>(callbacks);
                callbacks.clear();
            }
            // Once joined, held carries just this one event and is flushed at once.
            events = new ArrayList<>(held);
            held.clear();
        }
        // Observers start before callbacks get onReady, and both happen before any held event is
        // delivered.
        if (ready != null) {
            for (Observer observer : observers) {
                observer.onStart();
            }
            for (Callback callback : ready) {
                callback.onReady(this);
            }
        }
        for (InboundEvent inbound : events) {
            for (Observer observer : observers) {
                observer.onEvent(inbound);
            }
        }
    }

    /**
     * The connection is lost (or never came up): waiting callbacks get the error, observers stop.
     */
    private void fail(@Nullable WebSocket socket, @NonNull Throwable error) {
        List<Callback> failed;
        boolean wasJoined;
        synchronized (this) {
            // Only the current socket may fail the connection; null matches only while no socket
            // is set, as in connect.
            if (socket != this.socket) {
                return;
            }
            this.socket = null;
            // onStop goes to observers only when the lost connection had been joined; waiting
            // callbacks get onError either way.
            wasJoined = joined;
            joined = false;
            held.clear();
            failed = new ArrayList<>(callbacks);
            callbacks.clear();
        }
        Log.d(LOG_TAG, "Connection closed: " + error);
        // Delivered on the main thread after the lock is released; the observers called are those
        // registered when the post runs.
        post(() -> {
            for (Callback callback : failed) {
                callback.onError(error);
            }
            if (wasJoined) {
                for (Observer observer : observers) {
                    observer.onStop();
                }
            }
        });
    }

    private final class Listener extends WebSocketListener {

        /**
         * The relay answered the join (read on the socket's reader thread only).
         */
        private boolean answered;

        @Override
        public void onOpen(@NonNull WebSocket webSocket, @NonNull Response response) {
            join(webSocket);
        }

        @Override
        public void onMessage(@NonNull WebSocket webSocket, @NonNull String text) {
            InboundEvent event;
            String token = null;
            try {
                // A frame that is not an object, or lacks an event name, throws here and is logged
                // and dropped below without touching the connection.
                JsonObject frame = JsonParser.parseString(text).getAsJsonObject();
                String name = frame.get("event").getAsString();
                JsonElement data = frame.get("data");
                if (EVENT_ERROR.equals(name)) {
                    String reason = data != null && data.isJsonObject() && data.getAsJsonObject().has("reason")
                            ? data.getAsJsonObject().get("reason").getAsString() : null;
                    ServerException error = new ServerException(reason);
                    // An error before session:joined means the join was refused: waiting callbacks
                    // get the ServerException and the socket closes. After it, the error goes to
                    // observers and the connection stays up.
                    if (!answered) {
                        // The relay refused the join.
                        fail(webSocket, error);
                        webSocket.close(1000, null);
                        return;
                    }
                    post(() -> {
                        for (Observer observer : observers) {
                            observer.onError(error);
                        }
                    });
                    return;
                }
                event = InboundEvent.fromJson(name, data);
                if (event instanceof SessionJoinedEvent) {
                    answered = true;
                    // The token is optional; data must be an object here, or getAsJsonObject
                    // throws and the frame is dropped.
                    if (data.getAsJsonObject().has("token")) {
                        token = data.getAsJsonObject().get("token").getAsString();
                    }
                }
            } catch (RuntimeException e) {
                Log.w(LOG_TAG, "Unreadable frame: " + text, e);
                return;
            }
            String sessionToken = token;
            // Parsing stays on the socket thread, while cache writes and delivery happen in
            // receive on the main thread, in frame order, since posts to one looper run in order.
            post(() -> receive(webSocket, event, sessionToken));
        }

        @Override
        public void onClosing(@NonNull WebSocket webSocket, int code, @NonNull String reason) {
            // Answers the relay's close with code 1000, then fails with an IOException carrying
            // the relay's code and reason.
            webSocket.close(1000, null);
            fail(webSocket, new IOException("Closed by the relay: " + code + " " + reason));
        }

        @Override
        public void onFailure(@NonNull WebSocket webSocket, @NonNull Throwable t, @Nullable Response response) {
            // Network failure or a dropped relay; fail ignores it when removeObserver or an
            // earlier fail already detached this socket.
            fail(webSocket, t);
        }
    }
}
