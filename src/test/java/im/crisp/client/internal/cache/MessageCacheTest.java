/*
 * Checks that MessageCache keeps websites, settings, token, session and messages on disk across
 * restarts, keeps each website's data apart, and skips an unreadable message file. reopen() nulls
 * the singleton and calls initInstance again on the same context, so every read after it comes
 * from disk rather than memory.
 */
package im.crisp.client.internal.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import im.crisp.client.internal.content.TextContent;
import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.network.events.inbound.SessionJoinedEvent;
import im.crisp.client.internal.network.events.inbound.SettingsEvent;
import im.crisp.client.internal.util.JsonObjectUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MessageCacheTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private MessageCache cache;

    @Before
    public void setUp() {
        cache = reopen();
    }

    /**
     * A new instance over the same folder, as after the app restarts.
     */
    private MessageCache reopen() {
        ReflectionHelpers.setStaticField(MessageCache.class, "instance", null);
        return MessageCache.initInstance(context);
    }

    /**
     * Builds a join event holding only a session_id, which is enough for saveSession.
     */
    private static SessionJoinedEvent session(String id) {
        return JsonObjectUtils.GSON.fromJson("{\"session_id\":\"" + id + "\"}", SessionJoinedEvent.class);
    }

    private static ChatMessage message(String text) {
        ChatMessage message = ChatMessage.fromUserContent(new TextContent(text));
        // Marked as not sending, so the cache counts it as sent;
        // onlyAMessageNotYetSentCountsAsUnsent relies on this.
        message.setSending(false);
        return message;
    }

    private static String text(ChatMessage message) {
        return ((TextContent) message.getContent()).getText();
    }

    @Test
    public void savedDataIsThereAfterReopening() {
        assertTrue(cache.setWebsite("site-a"));
        assertTrue(cache.saveSettings(JsonObjectUtils.GSON.fromJson("{\"website_id\":\"site-a\",\"name\":\"Shop\"}", SettingsEvent.class)));
        assertTrue(cache.saveToken("token-1"));
        assertTrue(cache.saveSession(session("s1")));
        ChatMessage message = message("kept");
        assertTrue(cache.addMessage(message));

        MessageCache reopened = reopen();
        assertEquals("site-a", reopened.getWebsite());
        assertEquals("Shop", reopened.getSettings().getWebsiteName());
        assertEquals("token-1", reopened.getCachedToken());
        assertEquals("s1", reopened.getSession().getSessionId());
        assertEquals("kept", text(reopened.getMessage(message.getFingerprint())));
    }

    @Test
    public void switchingWebsiteKeepsTheirDataApart() {
        cache.setWebsite("site-a");
        cache.saveSession(session("sa"));
        ChatMessage first = message("for a");
        cache.addMessage(first);

        // Switching to a new website shows neither the other site's session nor its messages.
        assertTrue(cache.setWebsite("site-b"));
        assertNull(cache.getSession());
        assertTrue(cache.getMessages().isEmpty());
        cache.saveSession(session("sb"));
        ChatMessage second = message("for b");
        cache.addMessage(second);

        // Switching back restores site-a's session and only its own message.
        assertTrue(cache.setWebsite("site-a"));
        assertEquals("sa", cache.getSession().getSessionId());
        assertEquals(1, cache.getMessages().size());
        assertEquals(first.getFingerprint(), cache.getMessages().get(0).getFingerprint());
        assertFalse(cache.hasMessage(second.getFingerprint()));
    }

    @Test
    public void onlyAMessageNotYetSentCountsAsUnsent() {
        cache.setWebsite("site-a");
        cache.saveSession(session("s1"));
        cache.addMessage(message("sent"));
        assertFalse(cache.hasUnsentMessages());
        ChatMessage sending = message("sending");
        sending.setSending(true);
        cache.addMessage(sending);
        assertTrue(cache.hasUnsentMessages());
    }

    @Test
    public void unreadableMessageFileDropsItsId() throws Exception {
        cache.setWebsite("site-a");
        cache.saveSession(session("s1"));
        ChatMessage broken = message("broken");
        ChatMessage fine = message("fine");
        cache.addMessage(broken);
        cache.addMessage(fine);

        // Message files sit under the canonical cache dir in im.crisp.client/cache/data and are
        // named message_ plus the fingerprint plus ".0".
        File file = new File(context.getCacheDir().getCanonicalPath() + "/im.crisp.client/cache/data",
                "message_" + broken.getFingerprint() + ".0");
        assertTrue(file.exists());
        // Overwriting the file with text that isn't a message makes it unreadable on the next
        // load.
        Files.write(file.toPath(), "not a message".getBytes(StandardCharsets.UTF_8));

        MessageCache reopened = reopen();
        // The reopened cache drops the unreadable message's id and still loads the other message.
        assertFalse(reopened.hasMessage(broken.getFingerprint()));
        assertEquals(1, reopened.getMessages().size());
        assertEquals("fine", text(reopened.getMessages().get(0)));
    }
}
