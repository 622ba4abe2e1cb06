/*
 * Runs CrispBus, MessageCache and BusConnection against a local Relay server and checks what
 * reaches the cache, the listeners and the relay. Each test calls connect(), which adds a
 * recording CrispBus.Listener and waits for the first session update. It then drives the bus, or
 * sends relay.command strings, and polls with await until the cache, a Recorder or relay.received
 * shows the expected state. Singletons and their timers and socket are torn down before and after
 * every test, so each test starts from a fresh bus and connection.
 */
package im.crisp.client.internal.bus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.google.gson.JsonObject;

import im.crisp.client.R;
import im.crisp.client.external.Crisp;
import im.crisp.client.external.data.Company;
import im.crisp.client.external.data.SessionEvent;
import im.crisp.client.internal.cache.MessageCache;
import im.crisp.client.internal.config.Settings;
import im.crisp.client.internal.content.PickerContent;
import im.crisp.client.internal.content.TextContent;
import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.errors.RetryException;
import im.crisp.client.internal.inbound.BucketUrlUploadGeneratedEvent;
import im.crisp.client.internal.inbound.HelpdeskArticleSearchedEvent;
import im.crisp.client.internal.network.events.outbound.BucketUrlUploadGenerateEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import okhttp3.WebSocket;
import relay.Relay;

/**
 * CrispBus, MessageCache and BusConnection together against the relay stand-in (stubs/relay).
 */
@RunWith(RobolectricTestRunner.class)
public class CrispBusTest {

    private static final String WEBSITE = "demo-website";

    /**
     * Records every call made on the interfaces it stands for.
     */
    static final class Recorder implements InvocationHandler {

        /**
         * Each entry is {method name, first argument or null}. The copy-on-write list lets bus
         * threads add calls while the test thread iterates over them.
         */
        final List<Object[]> calls = new CopyOnWriteArrayList<>();

        /**
         * Returns a dynamic proxy of the given interface that routes every call to this handler.
         * The returned value is null for recorded calls, so only methods returning void or a
         * reference type can be proxied without a NullPointerException.
         */
        @SuppressWarnings("unchecked")
        <T> T as(Class<T> type) {
            return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, this);
        }

        /**
         * equals, hashCode and toString are answered here by proxy identity rather than recorded.
         * This lets a proxy be found again in listener or callback collections, for example by
         * removeCallback.
         */
        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            switch (method.getName()) {
                case "equals":
                    return proxy == args[0];
                case "hashCode":
                    return System.identityHashCode(proxy);
                case "toString":
                    return "Recorder";
                default:
                    // Only the first argument is kept; extra arguments are dropped, and a call
                    // without arguments records null.
                    calls.add(new Object[]{method.getName(), args != null ? args[0] : null});
                    return null;
            }
        }

        /**
         * Collects, in call order, the first arguments of all recorded calls with this name, so
         * overloads sharing a name are merged into one list.
         */
        List<Object> args(String name) {
            List<Object> found = new ArrayList<>();
            for (Object[] call : calls) {
                if (call[0].equals(name)) {
                    found.add(call[1]);
                }
            }
            return found;
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();
    private Relay relay;
    private CrispBus bus;
    private MessageCache cache;
    private Recorder recorder;
    /**
     * recorder and listener are replaced on every connect(), so counts after a reconnect start
     * again from zero.
     */
    private CrispBus.Listener listener;
    /**
     * Receives Crisp.EventsCallback calls for the whole test, unlike recorder, which only sees
     * CrispBus.Listener calls.
     */
    private final Recorder app = new Recorder();
    private Crisp.EventsCallback callback;

    @Before
    public void setUp() throws Exception {
        // Clears any bus or connection left by an earlier test before a new relay is started.
        resetConnection();
        // Nulling the cache singleton makes the cache used in this test a new instance rather than
        // one carried over from an earlier test.
        ReflectionHelpers.setStaticField(MessageCache.class, "instance", null);
        relay = Relay.start(0, Paths.get("stubs/relay"));
        // The relay URL is set before any bus exists, so the connection opened later in connect()
        // goes to this relay.
        Settings.setRelayUrl(relay.getUrl());
        Crisp.configure(context, WEBSITE);
        cache = MessageCache.getInstance();
        callback = app.as(Crisp.EventsCallback.class);
        Crisp.addCallback(callback);
    }

    @After
    public void tearDown() throws Exception {
        // Removing the same proxy works because Recorder.equals compares identity.
        Crisp.removeCallback(callback);
        resetConnection();
        relay.shutdown();
    }

    /*
     | Helpers
     */

    public static void resetConnection() throws IllegalAccessException {
        // Cancels every Timer field of the old bus so its scheduled tasks can't fire into the next
        // test.
        CrispBus old = ReflectionHelpers.getStaticField(CrispBus.class, "instance");
        if (old != null) {
            for (Field field : CrispBus.class.getDeclaredFields()) {
                if (field.getType() == Timer.class) {
                    field.setAccessible(true);
                    ((Timer) field.get(old)).cancel();
                }
            }
        }
        BusConnection connection = ReflectionHelpers.getStaticField(BusConnection.class, "instance");
        // The socket is cancelled rather than closed, so the connection is dropped at once.
        WebSocket socket = connection != null ? ReflectionHelpers.getField(connection, "socket") : null;
        if (socket != null) {
            socket.cancel();
        }
        // With both singletons null, the next getInstance call builds a fresh bus and connection.
        ReflectionHelpers.setStaticField(CrispBus.class, "instance", null);
        ReflectionHelpers.setStaticField(BusConnection.class, "instance", null);
    }

    /**
     * Opens the chat: a listener joins, and the relay's answer is handled.
     */
    private void connect() {
        // A fresh recorder each time means waits and counts below only see calls made after this
        // connect.
        recorder = new Recorder();
        listener = recorder.as(CrispBus.Listener.class);
        bus = CrispBus.getInstance();
        bus.addListener(listener);
        // The first onSessionUpdated call marks that the relay's answer to the join has been
        // handled.
        await(() -> !recorder.args("onSessionUpdated").isEmpty());
    }

    public static void await(BooleanSupplier condition) {
        // Gives the condition up to 10 000 ms, checked every 20 ms.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Idling the main looper first runs callbacks that bus threads posted to it, so the
            // condition sees their effects.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // The condition is always checked once before the deadline is tested, so a condition
            // that already holds passes even after a slow idle.
            assertTrue("condition not met in time", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private void awaitReceived(String event, int count) {
        // At least count, so extra events of the same kind don't make the wait fail.
        await(() -> relay.received(event).size() >= count);
    }

    /**
     * Runs a timer task of the bus now instead of after its delay.
     */
    private void runTask(String name) {
        // Reads the task field of the bus by name; a null field means the task isn't scheduled and
        // the assertion fails.
        TimerTask task = ReflectionHelpers.getField(bus, name);
        assertNotNull(name + " is not scheduled", task);
        // Cancelling first stops the timer from running the task again later, while run() still
        // executes it once, here on the test thread.
        task.cancel();
        task.run();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ChatMessage send(String text) {
        ChatMessage message = ChatMessage.fromUserContent(new TextContent(text));
        // The message is handed to the bus and must be accepted.
        assertTrue(bus.sendMessageAndSync(message));
        return message;
    }

    private long lastOperatorMessage() {
        // Assumes the newest onMessageAdded call is the operator message the test just asked the
        // relay for.
        List<Object> added = recorder.args("onMessageAdded");
        return ((ChatMessage) added.get(added.size() - 1)).getFingerprint();
    }

    private static String text(ChatMessage message) {
        return ((TextContent) message.getContent()).getText();
    }

    /*
     | Tests
     */

    @Test
    public void joinShowsWelcomeSavesSessionAndSettingsAndReplaysHistory() throws Exception {
        connect();
        assertEquals("Demo Shop", cache.getSettings().getWebsiteName());
        // The welcome message is kept in the cache under the fixed fingerprint -10001L.
        assertEquals(context.getString(R.string.crisp_sdk_theme_welcome_1_chat), text(cache.getMessage(-10001L)));
        String sessionId = cache.getSession().getSessionId();
        assertNotNull(sessionId);
        assertEquals(Collections.singletonList(sessionId), app.args("onSessionLoaded"));
        // The relay answers the join with three entries.
        assertEquals(3, ((List<?>) recorder.args("onEntries").get(0)).size());

        relay.command("text Hello");
        // Two messages are expected: the welcome and the operator's "Hello".
        await(() -> cache.getMessages().size() == 2);
        long fingerprint = lastOperatorMessage();
        assertTrue(cache.deleteMessage(fingerprint));

        // Reconnecting with the same cache must reuse the saved session id and bring the deleted
        // message back from the relay's history.
        resetConnection();
        connect();
        assertEquals(sessionId, cache.getSession().getSessionId());
        assertEquals("Hello", text(cache.getMessage(fingerprint)));
        // Replaying history doesn't acknowledge the message as delivered a second time.
        assertEquals(1, relay.received("message:acknowledge:delivered").size());
    }

    @Test
    public void operatorMessageIsCachedShownAcknowledgedAndDispatched() {
        connect();
        relay.command("text Hello there");
        await(() -> app.args("onMessageReceived").size() == 1);
        long fingerprint = lastOperatorMessage();
        assertEquals("Hello there", text(cache.getMessage(fingerprint)));
        assertTrue(cache.getMessage(fingerprint).isFromOperator());
        // Shown is acknowledged after delivered, so once shown has arrived both acknowledgements
        // can be read.
        awaitReceived("message:acknowledge:shown", 1);
        assertEquals(fingerprint, relay.received("message:acknowledge:delivered").get(0).get("fingerprint").getAsLong());
        assertEquals(fingerprint, relay.received("message:acknowledge:shown").get(0).get("fingerprint").getAsLong());
    }

    @Test
    public void sentMessageIsPendingThenSentAndUnansweredTurnsFailedUntilResent() {
        connect();
        ChatMessage message = send("Hi");
        // Right after sending, the message is pending until the relay answers.
        assertTrue(cache.isPendingMessage(message.getFingerprint()));
        assertEquals(1, recorder.args("onMessageSending").size());
        await(() -> !cache.isPendingMessage(message.getFingerprint()));
        assertTrue(cache.getMessage(message.getFingerprint()).isSent());
        assertEquals(1, recorder.args("onMessageSent").size());
        assertEquals(1, app.args("onMessageSent").size());

        // With ignore on, the relay takes messages without answering them.
        relay.command("ignore on");
        ChatMessage unanswered = ChatMessage.fromUserContent(new TextContent("Anyone?"));
        // Dated 31 000 ms before now, so staleTask, run at once, finds the message old enough
        // without the test having to wait.
        unanswered.setTimestamp(new Date(System.currentTimeMillis() - 31000));
        assertTrue(bus.sendMessageAndSync(unanswered));
        // Two sends: "Hi" and this one, so the relay has received it before staleTask marks it
        // failed.
        awaitReceived("message:send", 2);
        runTask("staleTask");
        ChatMessage failed = cache.getMessage(unanswered.getFingerprint());
        assertTrue(failed.isFailed());
        assertEquals(1, recorder.args("onMessageStale").size());

        relay.command("ignore off");
        // Resending the failed message after the relay answers again clears both the failed and
        // the pending state.
        assertTrue(bus.sendMessage(failed));
        await(() -> cache.getMessage(unanswered.getFingerprint()).isSent());
        assertFalse(cache.isPendingMessage(unanswered.getFingerprint()));
    }

    @Test
    public void pickerAnswerIsSentAsContentUpdate() {
        connect();
        relay.command("send picker {\"text\":\"Pick one\",\"choices\":[{\"value\":\"a\",\"label\":\"A\"},"
                + "{\"value\":\"b\",\"label\":\"B\"}]}");
        await(() -> cache.getMessages().size() == 2);
        long fingerprint = lastOperatorMessage();
        PickerContent content = (PickerContent) cache.getMessage(fingerprint).getContent();
        // Selects the second choice, "B"; index 1 is what the relay's update is checked for below.
        content.select(content.getChoices().get(1));
        assertTrue(bus.updateMessageContent(fingerprint, content));
        // An updated message is pending again, like a new one, until the relay answers.
        assertTrue(cache.isPendingMessage(fingerprint));
        await(() -> !cache.isPendingMessage(fingerprint));
        assertEquals(fingerprint, ((ChatMessage) recorder.args("onMessageSent").get(0)).getFingerprint());
        JsonObject update = relay.received("message:update").get(0);
        // The update sent to the relay carries the whole choice list with the selection flag set.
        assertTrue(update.getAsJsonObject("content").getAsJsonArray("choices").get(1).getAsJsonObject()
                .get("selected").getAsBoolean());
    }

    @Test
    public void feedbackRequestRateAndRatedAddSubmittedMessage() {
        connect();
        relay.command("feedback");
        // The feedback request shows up in the cache as the message with fingerprint -10005L.
        await(() -> cache.hasMessage(-10005L));
        assertTrue(cache.getSession().getState().isFeedbackRequested());
        // Rating starts by removing the request message, without hiding feedback.
        bus.rateSession();
        assertFalse(cache.hasMessage(-10005L));
        assertFalse(cache.getSession().getState().isFeedbackHidden());
        bus.setRating(4);
        String submitted = context.getString(R.string.crisp_sdk_chat_chat_message_text_feedback_submitted);
        // Scans all messages, because the submitted confirmation has no fixed fingerprint; the
        // instanceof check skips non-text content before text() casts.
        await(() -> {
            for (ChatMessage message : cache.getMessages()) {
                if (message.getContent() instanceof TextContent && submitted.equals(text(message))) {
                    return true;
                }
            }
            return false;
        });
        assertEquals(4, cache.getSession().getState().getRating());
    }

    @Test
    public void contactRequestThenEmailAndPhoneAndMalformedEmailCleared() {
        connect();
        send("Hello");
        // The first visitor message brings the message with fingerprint -10002L, which the contact
        // tests use.
        assertTrue(cache.hasMessage(-10002L));
        // A malformed email is still accepted by the bus; the test checks that the -10002L message
        // goes and the session email ends up null.
        assertTrue(bus.setEmail("not-an-email"));
        assertFalse(cache.hasMessage(-10002L));
        await(() -> cache.getSession().getEmail() == null);

        assertTrue(bus.setEmail("visitor@example.com"));
        assertTrue(bus.setPhone("+15550123"));
        // set_email is counted only after set_phone has arrived, so this relies on the second
        // email being sent ahead of the phone.
        awaitReceived("session:set_phone", 1);
        assertEquals("+15550123", relay.received("session:set_phone").get(0).get("phone").getAsString());
        assertEquals("visitor@example.com", cache.getSession().getEmail());
        assertEquals("+15550123", cache.getSession().getPhone());
        // One set_email for the malformed address and one for the valid one.
        assertEquals(2, relay.received("session:set_email").size());
    }

    @Test
    public void operatorComposingShowsThenRemovesTypingMessage() {
        connect();
        relay.command("compose start");
        // Operator composing is shown as the message with fingerprint -10003L and removed again on
        // stop.
        await(() -> cache.hasMessage(-10003L));
        relay.command("compose stop");
        await(() -> !cache.hasMessage(-10003L));
        assertEquals(-10003L, ((ChatMessage) recorder.args("onMessageRemoved").get(0)).getFingerprint());
    }

    @Test
    public void operatorReadAcknowledgementMarksVisitorMessagesRead() {
        connect();
        ChatMessage message = send("Read me");
        await(() -> !cache.isPendingMessage(message.getFingerprint()));
        assertFalse(cache.getMessage(message.getFingerprint()).isRead());
        List<Long> read = Collections.singletonList(message.getFingerprint());
        relay.command("read");
        // List.equals compares elements, so any list holding just this fingerprint matches.
        await(() -> recorder.args("onMessagesRead").contains(read));
        assertTrue(cache.getMessage(message.getFingerprint()).isRead());
    }

    @Test
    public void searchReturnsMatchingArticles() {
        connect();
        bus.search("order");
        await(() -> !recorder.args("onHelpdeskArticleSearched").isEmpty());
        HelpdeskArticleSearchedEvent event = (HelpdeskArticleSearchedEvent) recorder.args("onHelpdeskArticleSearched").get(0);
        assertEquals(1, event.getResults().size());
        assertEquals("Returning an order", event.getResults().get(0).getTitle());
        // The query string is passed to the relay unchanged.
        assertEquals("order", relay.received("helpdesk:query").get(0).get("query").getAsString());
    }

    @Test
    public void uploadRequestGetsUrl() throws Exception {
        connect();
        BucketUrlUploadGenerateEvent upload = new BucketUrlUploadGenerateEvent("photo.png", "image/png");
        // The bus keeps the request in the cache so the generated URL can be matched to it by id.
        assertTrue(bus.requestUploadUrl(upload));
        assertEquals(upload.getId(), cache.getUploadEvent().getId());
        await(() -> !recorder.args("onBucketUrlUploadGenerated").isEmpty());
        BucketUrlUploadGeneratedEvent generated = (BucketUrlUploadGeneratedEvent) recorder.args("onBucketUrlUploadGenerated").get(0);
        assertEquals(upload.getId(), generated.getId());
        assertTrue(generated.getUrl().toString().startsWith("http://127.0.0.1:"));
    }

    @Test
    public void sessionDetailsReachTheRelayWithDataAndSegmentsBatched() throws Exception {
        connect();
        // Two setData calls must reach the relay as one set_data event holding both keys.
        bus.setData("plan", "pro");
        bus.setData("seats", 3);
        assertTrue(bus.setNickname("Jo"));
        assertTrue(bus.setCompany(new Company("Acme")));
        assertTrue(bus.setAvatar(new URL("https://example.com/jo.png")));
        // Two setSegments calls are merged, in call order, into one set_segments event.
        bus.setSegments(Collections.singletonList("vip"), false);
        bus.setSegments(Collections.singletonList("beta"), false);
        bus.pushSessionEvents(Collections.singletonList(new SessionEvent("signup", SessionEvent.Color.GREEN)));
        bus.report(2, "spam");
        bus.sendText("hello");
        // sendCompose with true is sent as type "start".
        bus.sendCompose("typ", true);
        // Running the sync and batch tasks at once flushes the queued session updates without
        // waiting for their delays.
        runTask("syncTask");
        runTask("batchTask");

        awaitReceived("session:set_segments", 1);
        awaitReceived("session:set_data", 1);
        JsonObject data = relay.received("session:set_data").get(0).getAsJsonObject("data");
        assertEquals("pro", data.get("plan").getAsString());
        assertEquals(3, data.get("seats").getAsInt());
        assertEquals("[\"vip\",\"beta\"]", relay.received("session:set_segments").get(0).get("segments").toString());
        assertEquals("Jo", relay.received("session:set_nickname").get(0).get("nickname").getAsString());
        assertEquals("Acme", relay.received("session:set_company").get(0).getAsJsonObject("company").get("name").getAsString());
        assertEquals("https://example.com/jo.png", relay.received("session:set_avatar").get(0).get("avatar").getAsString());
        assertEquals("signup", relay.received("session:set_events").get(0).getAsJsonArray("events").get(0)
                .getAsJsonObject().get("text").getAsString());
        assertEquals("spam", relay.received("session:report").get(0).get("reason").getAsString());
        assertEquals("hello", relay.received("text").get(0).get("text").getAsString());
        assertEquals("start", relay.received("message:compose:send").get(0).get("type").getAsString());
        assertEquals("Jo", cache.getSession().getNickname());
    }

    @Test
    public void localMessagesAreShownAndStoredBeforeTheFirstVisitorMessage() {
        connect();
        // A local message is added and reported to the app as received, without the visitor having
        // sent anything.
        bus.addLocalMessages(Collections.singletonList(new TextContent("Ask us anything")));
        ChatMessage local = (ChatMessage) recorder.args("onMessageAdded").get(recorder.args("onMessageAdded").size() - 1);
        assertEquals(ChatMessage.Origin.Type.LOCAL, cache.getMessage(local.getFingerprint()).getOrigin().getType());
        assertEquals(1, app.args("onMessageReceived").size());
        awaitReceived("message:local", 1);
        awaitReceived("message:acknowledge:read", 1);

        send("First");
        // The first visitor message makes the bus send the local message to the relay to be
        // stored, under its own fingerprint.
        awaitReceived("message:stored", 1);
        assertEquals(local.getFingerprint(), relay.received("message:stored").get(0).getAsJsonObject("message")
                .get("fingerprint").getAsLong());
    }

    @Test
    public void gameInviteShowsAfterIdleTimeWithoutOperatorReply() {
        connect();
        send("Anyone there?");
        // The message with fingerprint -10004L is absent until idleTask runs, however soon it is
        // checked.
        assertFalse(cache.hasMessage(-10004L));
        runTask("idleTask");
        assertTrue(cache.hasMessage(-10004L));
        assertTrue(cache.getSession().getState().isGamePossible());
        // The relay sees the changed state through a session:sync:state event; the check searches
        // the event's JSON text.
        await(() -> relay.received("session:sync:state").toString().contains("\"game\":\"possible\""));
    }

    @Test
    public void unreachableRelayGivesRetryErrorThatWorksOnceTheRelayIsUp() throws Exception {
        // The port is kept so the relay can be restarted where the relay URL set in setUp still
        // points.
        int port = relay.getPort();
        // Without a relay the join fails, so connect() isn't used: its wait for a session would
        // never end.
        relay.shutdown();
        recorder = new Recorder();
        listener = recorder.as(CrispBus.Listener.class);
        bus = CrispBus.getInstance();
        bus.addListener(listener);
        await(() -> !recorder.args("onError").isEmpty());
        RetryException error = (RetryException) recorder.args("onError").get(0);
        // No session is cached when the join never succeeded.
        assertNull(cache.getSession());

        // Assigning the new relay to the field lets tearDown shut it down.
        relay = Relay.start(port, Paths.get("stubs/relay"));
        // The retry action from the error reconnects to the restarted relay and completes the
        // join.
        error.getRetryAction().run();
        await(() -> !recorder.args("onSessionUpdated").isEmpty());
        assertNotNull(cache.getSession());
    }
}
