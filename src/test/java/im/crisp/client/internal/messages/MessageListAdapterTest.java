/*
 * Fills a new message cache with one message of every kind, a minute apart on one day, shows it
 * through MessageListAdapter in a RecyclerView inside a Robolectric activity, and checks the rows
 * and what taps do. Row n holds the message added at minute n, with the date row at 0 and the
 * typing row last at 14, so tests use one number for message and row. Every bus call reaches a
 * recording proxy listener, and tests assert on busCalls, the cache and started intents. setUp
 * must fill the cache before the adapter is built from cache.groupMessagesByDate().
 */
package im.crisp.client.internal.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import im.crisp.client.R;
import im.crisp.client.external.Crisp;
import im.crisp.client.internal.bus.BusConnection;
import im.crisp.client.internal.bus.CrispBus;
import im.crisp.client.internal.cache.MessageCache;
import im.crisp.client.internal.config.Settings;
import im.crisp.client.internal.content.PickerContent;
import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.display.TextFormatter;
import im.crisp.client.internal.display.ThemeUtils;
import im.crisp.client.internal.network.events.inbound.SessionJoinedEvent;
import im.crisp.client.internal.network.events.inbound.SettingsEvent;
import im.crisp.client.internal.util.JsonObjectUtils;
import im.crisp.client.internal.utils.AudioPlayer;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * The message list over a day of messages in the cache, on a RecyclerView in an activity.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageListAdapterTest {

    /**
     * 5 March 2024, 10:00 local time; message n is n minutes later.
     */
    private static final Date DAY = new Date(124, 2, 5, 10, 0);

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The bus listener's calls: method name, then arguments.
     */
    private final List<List<Object>> busCalls = new ArrayList<>();
    private CrispBus.Listener listener;
    private MessageCache cache;
    private AppCompatActivity activity;
    private RecyclerView recycler;

    @Before
    public void setUp() {
        // Nulls each singleton's static instance field so every test starts from new objects, not
        // the cache, listeners and player of an earlier test; this must run before Crisp.configure
        // and the getInstance calls below.
        ReflectionHelpers.setStaticField(MessageCache.class, "instance", null);
        ReflectionHelpers.setStaticField(CrispBus.class, "instance", null);
        ReflectionHelpers.setStaticField(BusConnection.class, "instance", null);
        ReflectionHelpers.setStaticField(AudioPlayer.class, "instance", null);
        Settings.setRelayUrl(null);
        // The website id matches the website_id of the settings saved next.
        Crisp.configure(context, "site");
        cache = MessageCache.getInstance();
        cache.saveSettings(JsonObjectUtils.GSON.fromJson("{\"website_id\":\"site\",\"name\":\"Shop\",\"theme_color\":\"red\","
                + "\"contact\":{\"fields\":[\"email\",\"phone\"]}}", SettingsEvent.class));
        // Gives cache.getSession() a session, where the identity and feedback tests read the email
        // and feedback state.
        cache.saveSession(JsonObjectUtils.GSON.fromJson("{\"session_id\":\"s1\"}", SessionJoinedEvent.class));
        // The listener is a dynamic proxy: each call is recorded as [method name, arguments...]
        // and returns null, which works only for methods returning void or an object, since a null
        // for a primitive return type throws NullPointerException.
        listener = (CrispBus.Listener) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{CrispBus.Listener.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        // equals and hashCode answer by identity and are not recorded, so the bus
                        // can hold and compare the listener without filling busCalls.
                        case "equals": return proxy == args[0];
                        case "hashCode": return System.identityHashCode(proxy);
                        default:
                            List<Object> call = new ArrayList<>(Collections.singletonList(method.getName()));
                            // args is null for a method with no parameters, so such a call is
                            // recorded as a one-element list, which the singletonList checks in
                            // the game test match.
                            call.addAll(args != null ? Arrays.asList(args) : Collections.emptyList());
                            busCalls.add(call);
                            return null;
                    }
                });
        CrispBus.getInstance().addListener(listener);

        // Shared JSON for the "from" and "user" fields: an operator with a nickname, and a visitor
        // with an empty user object.
        String anna = "\"from\":\"operator\",\"user\":{\"user_id\":\"op1\",\"nickname\":\"Anna\"}";
        String visitor = "\"from\":\"user\",\"user\":{}";
        // Only this message is marked edited; the first test expects the "Edited" title on its row
        // and none on row 2.
        add(1, "text", anna + ",\"metadata\":{\"edited\":true}", "{\"text\":\"**Hello** there\"}");
        // The doubled backslash leaves \n in the JSON, which Gson reads as line breaks, giving a
        // markdown table of a header and one row.
        add(2, "text", anna, "{\"text\":\"| size | price |\\n|---|---|\\n| 40 | 10 |\"}");
        add(3, "text", visitor + ",\"read\":true", "{\"text\":\"Hi\"}");
        // Messages 3 and 4 are both read, so the read line test can check that only the later one
        // shows it.
        add(4, "file", visitor + ",\"read\":true", "{\"name\":\"photo.png\",\"type\":\"image/png\",\"url\":\"http://127.0.0.1:1/photo.png\"}");
        // Not synced, so its row shows the error text and a tap on it sets it resending.
        add(5, "file", visitor + ",\"unsynced\":true", "{\"name\":\"report.pdf\",\"type\":\"application/pdf\",\"url\":\"http://127.0.0.1:1/report.pdf\"}");
        add(6, "animation", anna, "{\"url\":\"http://127.0.0.1:1/a.gif\",\"type\":\"image/gif\"}");
        add(7, "audio", anna, "{\"url\":\"http://127.0.0.1:1/clip.mp3\",\"duration\":60}");
        // Also unsynced, for the resend test; its first choice's link action opens a view intent
        // and its second's frame action reaches the bus as onCommand.
        add(8, "picker", anna + ",\"unsynced\":true", "{\"text\":\"Choose\",\"choices\":["
                + "{\"value\":\"docs\",\"label\":\"Docs\",\"action\":{\"type\":\"link\",\"target\":\"https://docs.test/\"}},"
                + "{\"value\":\"demo\",\"label\":\"Demo\",\"action\":{\"type\":\"frame\",\"target\":\"https://demo.test/\"}}]}");
        add(9, "field", anna, "{\"text\":\"Your name?\",\"explain\":\"Name\"}");
        add(10, "carousel", anna, "{\"text\":\"Products\",\"targets\":[{\"title\":\"Mug\",\"description\":\"Blue\","
                + "\"actions\":[{\"label\":\"Buy\",\"url\":\"https://shop.test/mug\"}]}]}");
        // Local messages get timestamps after minute 10, so they sort after the others within the
        // same day.
        addLocal(11, ChatMessage.createContactRequestMessage(true));
        addLocal(12, ChatMessage.createFeedbackMessage());
        addLocal(13, ChatMessage.createGameMessage());
        // Added with no timestamp set here; the tests still expect its typing row last, at
        // position 14.
        cache.addMessage(ChatMessage.createComposingMessage());

        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
        // The theme is set before setup() runs the activity's creation, so views inflated in this
        // activity can resolve its attributes.
        controller.get().setTheme(ThemeUtils.getThemeId(context));
        activity = controller.setup().get();
        recycler = new RecyclerView(activity);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        recycler.setAdapter(new MessageListAdapter(cache.groupMessagesByDate(), cache.getSettings()));
        // A height of 20000 pixels lets all 15 rows be laid out at once, so
        // findViewHolderForAdapterPosition finds a holder for every position the tests ask for.
        activity.setContentView(recycler, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 20000));
        // Runs the pending main looper tasks so layout and binding are done before a test looks
        // rows up.
        idle();
    }

    /**
     * Fingerprint and minute are one number, and the timestamp is DAY plus that many minutes:
     * minute 4 gives fingerprint 4 and DAY + 240000 ms, which is why tests fetch row 4's message
     * with cache.getMessage(4).
     */
    private void add(int minute, String type, String from, String content) {
        cache.addMessage(JsonObjectUtils.GSON.fromJson("{\"fingerprint\":" + minute + ",\"type\":\"" + type + "\"," + from
                + ",\"timestamp\":" + (DAY.getTime() + minute * 60000L) + ",\"content\":" + content + "}", ChatMessage.class));
    }

    private void addLocal(int minute, ChatMessage message) {
        message.setTimestamp(new Date(DAY.getTime() + minute * 60000L));
        cache.addMessage(message);
    }

    private static void idle() {
        // Runs only tasks already due on the paused main looper; work scheduled later needs
        // idleFor with a duration, as the audio and typing tests use.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private RecyclerView.ViewHolder row(int position) {
        // Null when the position is not laid out, and the helpers below then throw
        // NullPointerException.
        return recycler.findViewHolderForAdapterPosition(position);
    }

    /**
     * V is inferred from the assignment or cast at the call site, so a view of another type fails
     * there with ClassCastException.
     */
    private <V extends View> V view(int position, int id) {
        return row(position).itemView.findViewById(id);
    }

    private String text(int position, int id) {
        return ((TextView) view(position, id)).getText().toString();
    }

    private boolean shown(int position, int id) {
        return view(position, id).getVisibility() == View.VISIBLE;
    }

    /**
     * Clicks the choice of the picker list in the row.
     */
    private void choose(int position, int listId, int choice) {
        // The choices are rows of a nested RecyclerView, and choice is an adapter position inside
        // it.
        RecyclerView list = view(position, listId);
        list.findViewHolderForAdapterPosition(choice).itemView.performClick();
        idle();
    }

    @Test
    public void aDayOfMessagesGivesADateRowThenOneRowOfItsKindPerMessage() {
        // Positions 0 to 14: the date row, one row per minute 1 to 13 in order, then the typing
        // row.
        Class<?>[] kinds = {DateViewHolder.class, TextViewHolder.class, TextViewHolder.class, TextViewHolder.class,
                ImageViewHolder.class, FileViewHolder.class, ImageMessageHolder.class, AudioMessageHolder.class,
                PickerViewHolder.class, FieldViewHolder.class, TargetMessageHolder.class, IdentityViewHolder.class,
                RatePickHolder.class, GameInviteViewHolder.class, TypingViewHolder.class};
        assertEquals(kinds.length, recycler.getAdapter().getItemCount());
        for (int i = 0; i < kinds.length; i++) {
            assertSame("row " + i, kinds[i], row(i).getClass());
        }
        // The date row shows the day of the first message, at DAY plus one minute.
        assertEquals(TextFormatter.formatDay(new Date(DAY.getTime() + 60000L)), text(0, R.id.crisp_sdk_date));
        assertEquals("Hello there", text(1, R.id.crisp_sdk_message_text_text));
        assertEquals("Edited", text(1, R.id.crisp_sdk_message_text_preview_title));
        assertFalse(shown(2, R.id.crisp_sdk_message_text_preview_title));
        assertEquals("Hi", text(3, R.id.crisp_sdk_message_text_text));
        // A table's bubble takes the widest the row allows (up to its end); a short plain text's keeps fitting its text.
        assertEquals(view(2, R.id.crisp_sdk_message_line).getWidth(), view(2, R.id.crisp_sdk_message_text_card).getRight());
        assertTrue(view(3, R.id.crisp_sdk_message_text_card).getWidth() < view(2, R.id.crisp_sdk_message_text_card).getWidth());
        assertEquals("report.pdf", text(5, R.id.crisp_sdk_message_text));
        assertEquals("1:00", text(7, R.id.crisp_sdk_audio_duration));
        assertEquals("Choose", text(8, R.id.crisp_sdk_picker_text));
        assertEquals(2, ((RecyclerView) view(8, R.id.crisp_sdk_picker_choices)).getAdapter().getItemCount());
        assertEquals("Your name?", text(9, R.id.crisp_sdk_message_text));
        assertEquals("Name", ((EditText) view(9, R.id.crisp_sdk_input_edittext)).getHint().toString());
        assertEquals("Products", text(10, R.id.crisp_sdk_message_text));
        assertEquals(1, ((RecyclerView) view(10, R.id.crisp_sdk_message_targets)).getAdapter().getItemCount());
        assertEquals(context.getString(R.string.crisp_sdk_chat_chat_message_text_identity_main), text(11, R.id.crisp_sdk_pick_text_main));
        assertEquals(ThemeUtils.Strings.getRateMainText(context), text(12, R.id.crisp_sdk_pick_text_main));
        assertEquals(context.getString(R.string.crisp_sdk_chat_chat_message_text_game_main), text(13, R.id.crisp_sdk_pick_text_main));

        // A tap on the image asks for the gallery, on that file.
        view(4, R.id.crisp_sdk_image_message).performClick();
        // The proxy records the call as ["onUiEvent", content], so this matches only if the bus
        // got the file message's own content as its single argument.
        assertTrue(busCalls.contains(Arrays.asList("onUiEvent", cache.getMessage(4).getContent())));
    }

    @Test
    public void theAuthorShowsAtTheStartOfARunOnly() {
        assertTrue(shown(1, R.id.crisp_sdk_message_operator_nickname));
        assertEquals("Anna", text(1, R.id.crisp_sdk_message_operator_nickname));
        // Row 2 follows Anna's own message, so her name stays hidden.
        assertFalse(shown(2, R.id.crisp_sdk_message_operator_nickname));
        assertFalse(shown(3, R.id.crisp_sdk_message_operator_nickname));
        // Anna after visitor messages starts a new run and shows her name again.
        assertTrue(shown(6, R.id.crisp_sdk_message_operator_nickname));
        assertFalse(shown(7, R.id.crisp_sdk_message_operator_nickname));
    }

    @Test
    public void theReadLineShowsOnTheLastReadUserMessageOnly() {
        // Rows 3 and 4 are both read, but only the later row 4 shows the read line.
        assertFalse(shown(3, R.id.crisp_sdk_message_status_read_text));
        assertTrue(shown(4, R.id.crisp_sdk_message_status_read_text));
        assertFalse(shown(5, R.id.crisp_sdk_message_status_read_text));
        assertTrue(shown(5, R.id.crisp_sdk_message_status_error_text));
    }

    @Test
    public void aFailedUserRowResendsOnTapAndAFailedPickerPushesItsContentAgain() {
        assertFalse(cache.getMessage(5).isResending());
        row(5).itemView.performClick();
        assertTrue(cache.getMessage(5).isResending());

        // The unsynced operator picker also resends on tap.
        row(8).itemView.performClick();
        assertTrue(cache.getMessage(8).isResending());

        // Row 3 was synced, so a tap leaves it sent.
        row(3).itemView.performClick();
        assertTrue(cache.getMessage(3).isSent());
    }

    @Test
    public void choosingAPickerOptionUpdatesTheMessageAndRunsItsAction() {
        // Choice 0 has a link action: it is marked selected in the cached content and its target
        // opens in a view intent.
        choose(8, R.id.crisp_sdk_picker_choices, 0);
        PickerContent content = (PickerContent) cache.getMessage(8).getContent();
        assertTrue(content.getChoices().get(0).isSelected());
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.parse("https://docs.test/"), opened.getData());

        // Choice 1 has a frame action: the bus gets onCommand with the picker text and the target.
        choose(8, R.id.crisp_sdk_picker_choices, 1);
        assertTrue(busCalls.contains(Arrays.asList("onCommand", "Choose", "https://demo.test/")));
    }

    @Test
    public void theFeedbackRowRatesOrIgnores() {
        // Rating is expected to keep feedback visible in the session state and take the message
        // with id -10005 out of the cache.
        choose(12, R.id.crisp_sdk_pick_picker, 0);
        assertFalse(cache.getSession().getState().isFeedbackHidden());
        assertFalse(cache.hasMessage(-10005L));

        choose(12, R.id.crisp_sdk_pick_picker, 1);
        assertTrue(cache.getSession().getState().isFeedbackHidden());
    }

    @Test
    public void theGameRowPlaysOrDeclines() {
        // Playing calls onOpenGame and takes -10004 out of the cache without resuming; only
        // declining calls onResumed.
        choose(13, R.id.crisp_sdk_pick_picker, 0);
        assertTrue(busCalls.contains(Collections.singletonList("onOpenGame")));
        assertFalse(cache.hasMessage(-10004L));
        assertFalse(busCalls.contains(Collections.singletonList("onResumed")));

        choose(13, R.id.crisp_sdk_pick_picker, 1);
        assertTrue(busCalls.contains(Collections.singletonList("onResumed")));
    }

    @Test
    public void theIdentityRowSetsTheEmail() {
        // Choice 0 swaps the picker for the email prompt on the same row.
        choose(11, R.id.crisp_sdk_pick_picker, 0);
        assertTrue(shown(11, R.id.crisp_sdk_ask_content));
        assertFalse(shown(11, R.id.crisp_sdk_pick_picker));
        ((EditText) view(11, R.id.crisp_sdk_ask_input_edittext)).setText(" ann@example.com ");
        view(11, R.id.crisp_sdk_ask_input_button).performClick();

        assertEquals("ann@example.com", cache.getSession().getEmail());
        assertFalse(cache.hasMessage(-10002L));
    }

    @Test
    public void theAudioRowPlaysAtItsSpeedAndShowsProgress() {
        // Registers a 60000 ms clip with no preparation delay for that URI, so ShadowMediaPlayer
        // can prepare and play the audio row's URL.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, Uri.parse("http://127.0.0.1:1/clip.mp3")),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        view(7, R.id.crisp_sdk_audio_control_state).performClick();
        idle();
        assertTrue(shown(7, R.id.crisp_sdk_audio_control_speed));
        assertFalse(shown(7, R.id.crisp_sdk_audio_duration));

        view(7, R.id.crisp_sdk_audio_control_speed).performClick();
        assertEquals("1.5×", text(7, R.id.crisp_sdk_audio_control_speed));

        // Moves the main looper clock on by 15 seconds, running the progress updates scheduled in
        // that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        int progress = ((android.widget.SeekBar) view(7, R.id.crisp_sdk_audio_seek)).getProgress();
        // 25 is 15 seconds out of 60 on a scale of 100; the range allows one step either way.
        assertTrue("progress " + progress, progress >= 24 && progress <= 26);

        view(7, R.id.crisp_sdk_audio_control_state).performClick();
        idle();
        assertTrue(shown(7, R.id.crisp_sdk_audio_duration));
    }

    @Test
    public void theTypingRowAnimatesOnlyWhileAttached() {
        // The dot is kept as a reference because its holder is gone once the adapter is removed.
        View dot = view(14, R.id.crisp_sdk_compose_dot_1);
        float before = dot.getAlpha();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertNotEquals(before, dot.getAlpha(), 0.01f);

        // Removing the adapter detaches the typing row's view from the window.
        recycler.setAdapter(null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        // 900 ms after detaching, the alpha is exactly 1, so the animation is expected to have
        // stopped with the dot fully opaque.
        assertEquals(1f, dot.getAlpha(), 0f);
    }
}
