/*
 * Drives the chat screen under Robolectric against a relay server started on each test from the
 * files under DATA. setUp points the image and relay addresses at that server and configures the
 * SDK before any activity opens. A proxy callback records the name of every app callback it
 * receives. Each test opens ChatActivity, sends commands to the relay to make it push frames, and
 * polls until the screen reflects them; idling the main looper lets clicks, fragment transactions
 * and animations finish. tearDown destroys any live activity and stops the server, so no
 * connection or cache state carries over.
 */
package im.crisp.client.external;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static im.crisp.client.internal.bus.CrispBusTest.await;
import static im.crisp.client.internal.bus.CrispBusTest.resetConnection;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import im.crisp.client.R;
import im.crisp.client.internal.bus.CrispBus;
import im.crisp.client.internal.cache.MessageCache;
import im.crisp.client.internal.config.Settings;
import im.crisp.client.internal.content.TextContent;
import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.dialog.ChatStartupErrorDialog;
import im.crisp.client.internal.dialog.ImageGalleryDialog;
import im.crisp.client.internal.dialog.InfoDialog;
import im.crisp.client.internal.display.ThemeUtils;
import im.crisp.client.internal.messages.MessageListAdapter;
import im.crisp.client.internal.ui.ChannelsFragment;
import im.crisp.client.internal.ui.ContentFragment;
import im.crisp.client.internal.ui.FeedbackFragment;
import im.crisp.client.internal.ui.MediaFragment;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import relay.Relay;

/**
 * The chat screen against the relay stand-in (stubs/relay).
 */
@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {

    /**
     * The server's reply data, including the image files the avatar test also reads directly.
     */
    private static final Path DATA = Paths.get("stubs/relay");
    /**
     * Tag under which the screen adds its dialogs.
     */
    private static final String TAG_DIALOG = "im.crisp.client.dialog";

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> appCalls = new ArrayList<>();
    private Crisp.EventsCallback callback;
    private Relay relay;
    private ActivityController<ChatActivity> controller;
    private ChatActivity activity;

    @Before
    public void setUp() throws Exception {
        // The bus connection and the message cache singleton are reset first, so nothing left by
        // the previous test reaches this one.
        resetConnection();
        ReflectionHelpers.setStaticField(MessageCache.class, "instance", null);
        // Started with port 0; a test that restarts the server reads the actual port back with
        // getPort.
        relay = Relay.start(0, DATA);
        Settings.setRelayUrl(relay.getUrl());
        Settings.setImageUrl(relay.getHttpUrl());
        Crisp.configure(context, "demo-website");
        // The proxy records every call it receives. equals answers by identity, and every other
        // method returns null.
        callback = (Crisp.EventsCallback) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{Crisp.EventsCallback.class}, (proxy, method, args) -> {
                    appCalls.add(method.getName());
                    return method.getName().equals("equals") ? proxy == args[0] : null;
                });
        Crisp.addCallback(callback);
    }

    @After
    public void tearDown() throws Exception {
        Crisp.removeCallback(callback);
        // A test may already have destroyed its activity, or the activity may have been recreated,
        // so only a live one is torn down.
        if (controller != null && !controller.get().isDestroyed()) {
            controller.pause().stop().destroy();
        }
        resetConnection();
        relay.shutdown();
    }

    /*
     | Helpers
     */

    private void open() {
        // setup() takes the activity through create, start, resume and visible in one step.
        controller = Robolectric.buildActivity(ChatActivity.class).setup();
        activity = controller.get();
    }

    private void openJoined() {
        open();
        // Only returns once the chat content is visible.
        await(this::joined);
    }

    private ContentFragment content() {
        return (ContentFragment) activity.getSupportFragmentManager().findFragmentById(R.id.crisp_sdk_fragment_chat_placeholder);
    }

    private boolean joined() {
        // The content view becomes visible only once the session has joined.
        return content().requireView().getVisibility() == View.VISIBLE;
    }

    /**
     * The dialog shown under the screen's dialog tag (one on its way out is not).
     */
    private Fragment dialog() {
        Fragment dialog = activity.getSupportFragmentManager().findFragmentByTag(TAG_DIALOG);
        return dialog != null && dialog.isAdded() ? dialog : null;
    }

    private Fragment panel(int placeholder) {
        return content().getChildFragmentManager().findFragmentById(placeholder);
    }

    private <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    /**
     * The shown view whose text is text, searched from root.
     */
    private static TextView find(View root, String text) {
        // Only shown views match, so text in a hidden panel or overlay is ignored. The search is
        // depth-first in child order and returns the first match.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString()) && root.isShown()) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private TextView awaitText(String text) {
        await(() -> find(activity.getWindow().getDecorView(), text) != null);
        // Searches again once the wait succeeds, so the view is returned to the caller.
        return find(activity.getWindow().getDecorView(), text);
    }

    private void click(DialogFragment dialog, int button) {
        ((AlertDialog) dialog.requireDialog()).getButton(button).performClick();
        // Idling runs the dismissal and any fragment work the button queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /*
     | Tests
     */

    @Test
    public void opensWithInfoDialogUntilTheSessionJoinsThenShowsTheMessages() {
        // Holding the relay keeps the session from joining while the screen opens.
        synchronized (relay) {
            open();
            // While the server is held, the info dialog covers the screen and the content stays
            // hidden.
            assertTrue(dialog() instanceof InfoDialog);
            assertFalse(joined());
        }
        await(this::joined);
        assertNull(dialog());
        awaitText(context.getString(R.string.crisp_sdk_theme_welcome_1_chat));
        relay.command("text Hello from Alice");
        // Text that an operator sends through the relay appears in the list.
        awaitText("Hello from Alice");

        // Once the list is longer than the screen, the visitor's message comes into view as it is sent
        // (a second one: the first brings the contact request row after it).
        CrispBus.getInstance().sendMessageAndSync(ChatMessage.fromUserContent(new TextContent("First")));
        // Twenty extra lines make the list longer than the screen, so the scroll check below means
        // something.
        for (int i = 1; i <= 20; i++) {
            relay.command("text Line " + i);
        }
        awaitText("Line 20");
        ChatMessage mine = ChatMessage.fromUserContent(new TextContent("Mine"));
        CrispBus.getInstance().sendMessageAndSync(mine);
        RecyclerView list = view(R.id.crisp_sdk_fragment_messages);
        MessageListAdapter adapter = (MessageListAdapter) list.getAdapter();
        await(() -> adapter.getPosition(mine.getFingerprint()) == adapter.getItemCount() - 1);
        // The last visible row is the last adapter row, so the list scrolled down to the new
        // message.
        assertEquals(adapter.getItemCount() - 1, ((LinearLayoutManager) list.getLayoutManager()).findLastVisibleItemPosition());

        // The dismissed info dialog left nothing for back to undo: the first back leaves the screen.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theHeaderShowsTheSessionOperatorsAvatarFromTheImageServer() throws Exception {
        openJoined();
        ImageView avatar = view(R.id.crisp_sdk_header_ongoing_operator_avatar);
        byte[] file = Files.readAllBytes(DATA.resolve("files/operator-avatar.png"));
        // Pixels are compared rather than bytes, because the view holds a decoded and possibly
        // scaled bitmap.
        int operator = BitmapFactory.decodeByteArray(file, 0, file.length).getPixel(32, 32);
        await(() -> {
            Bitmap shown = ((BitmapDrawable) avatar.getDrawable()).getBitmap();
            return shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2) == operator;
        });
    }

    @Test
    public void relayDownShowsStartupErrorWhoseCancelFinishesAndRetryJoins() throws Exception {
        // Saved so the server can restart on the address the settings still point to.
        int port = relay.getPort();
        relay.shutdown();
        open();
        await(() -> dialog() instanceof ChatStartupErrorDialog);
        click((DialogFragment) dialog(), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
        // The first activity is destroyed explicitly before a second one opens.
        controller.pause().stop().destroy();

        open();
        await(() -> dialog() instanceof ChatStartupErrorDialog);
        // The server comes back only after the error shows, so the join that follows comes from
        // Retry.
        relay = Relay.start(port, DATA);
        click((DialogFragment) dialog(), AlertDialog.BUTTON_POSITIVE);
        await(this::joined);
        assertFalse(activity.isFinishing());
        assertNull(dialog());
    }

    @Test
    public void imageRowOpensTheGalleryAtItsFileWhichMovesAndCloses() {
        openJoined();
        relay.command("send file {\"name\":\"a.png\",\"type\":\"image/png\",\"url\":\"http://127.0.0.1:1/a.png\"}");
        long second = Long.parseLong(relay.command(
                "send file {\"name\":\"b.png\",\"type\":\"image/png\",\"url\":\"http://127.0.0.1:1/b.png\"}").substring(5));
        RecyclerView list = view(R.id.crisp_sdk_fragment_messages);
        // The list must reach four rows and the cache must hold the second file before its row is
        // clicked.
        await(() -> MessageCache.getInstance().hasMessage(second) && list.getAdapter().getItemCount() == 4);
        await(() -> list.findViewHolderForAdapterPosition(3) != null);
        // Position 3 is the last row, the second image, so the gallery opens at index 1.
        list.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.crisp_sdk_image_message).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        ImageGalleryDialog gallery = (ImageGalleryDialog) content().getChildFragmentManager().findFragmentByTag("im.crisp.client.gallery");
        View root = gallery.requireView();
        ViewPager pager = (ViewPager) ((ViewGroup) root.findViewById(R.id.crisp_sdk_gallery_pager_placeholder)).getChildAt(0);
        assertEquals(1, pager.getCurrentItem());
        root.findViewById(R.id.crisp_sdk_gallery_previous).performClick();
        assertEquals(0, pager.getCurrentItem());
        root.findViewById(R.id.crisp_sdk_gallery_next).performClick();
        assertEquals(1, pager.getCurrentItem());
        root.findViewById(R.id.crisp_sdk_gallery_close).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(gallery.isAdded());
    }

    @Test
    public void framePickerOpensTheOverlayTitledWithThePickerText() {
        openJoined();
        relay.command("send picker {\"text\":\"See the demo\",\"choices\":[{\"value\":\"demo\",\"label\":\"Demo\","
                + "\"action\":{\"type\":\"frame\",\"target\":\"https://demo.test/\"}}]}");
        // Tapping the choice whose action is a frame opens the web overlay at the action's target.
        awaitText("Demo").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        WebView overlay = view(R.id.crisp_sdk_chat_webview_web);
        assertTrue(overlay.isShown());
        assertEquals("https://demo.test/", shadowOf(overlay).getLastLoadedUrl());
        // The overlay header takes its title from the picker's text, not from the choice label.
        assertEquals("See the demo", this.<TextView>view(R.id.crisp_sdk_header_webview_title).getText().toString());
        assertTrue(view(R.id.crisp_sdk_header_webview).isShown());

        view(R.id.crisp_sdk_header_webview_back).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(overlay.isShown());
        // Back hides the overlay and brings back the normal header.
        assertTrue(view(R.id.crisp_sdk_header_content).isShown());
    }

    @Test
    public void sessionChannelsShowThePanelWhoseButtonOpensTheChannelAndHidesIt() {
        openJoined();
        await(() -> panel(R.id.crisp_sdk_fragment_channels_placeholder) instanceof ChannelsFragment);
        assertTrue(view(R.id.crisp_sdk_fragment_channels_placeholder).isShown());
        RecyclerView buttons = view(R.id.crisp_sdk_channels_recycler);
        // The session's channels give three buttons; the first one starts a mailto intent.
        await(() -> buttons.getChildCount() == 3);
        buttons.getChildAt(0).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("mailto:help@example.com", intent.getDataString());
        // One second covers the hide animation, after which the panel is removed and its
        // placeholder is hidden.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(panel(R.id.crisp_sdk_fragment_channels_placeholder));
        assertFalse(view(R.id.crisp_sdk_fragment_channels_placeholder).isShown());
    }

    @Test
    public void feedbackRequestOpensThePanelAndTheConfirmedRatingRemovesIt() {
        openJoined();
        relay.command("feedback");
        // The feedback request adds a row whose rate text opens the feedback panel.
        awaitText(context.getString(R.string.crisp_sdk_chat_chat_message_text_feedback_pick_rate)).performClick();
        await(() -> panel(R.id.crisp_sdk_fragment_feedback_placeholder) instanceof FeedbackFragment);
        view(R.id.crisp_sdk_feedback_star_4).performClick();
        this.<EditText>view(R.id.crisp_sdk_feedback_input_edittext).setText("Great");
        view(R.id.crisp_sdk_feedback_submit).performClick();
        await(() -> panel(R.id.crisp_sdk_fragment_feedback_placeholder) == null);
        // The four stars reach the session state once the panel closes.
        assertEquals(4, MessageCache.getInstance().getSession().getState().getRating());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(view(R.id.crisp_sdk_fragment_feedback_placeholder).isShown());
    }

    @Test
    public void mediaToggleAddsAndRemovesThePanelAndAPickedAnimationIsSent() {
        openJoined();
        View toggle = view(R.id.crisp_sdk_media_toggle_button);
        toggle.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(panel(R.id.crisp_sdk_fragment_media_placeholder) instanceof MediaFragment);
        toggle.performClick();
        // Removing the panel animates, so the looper idles for a second before the placeholder is
        // checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(panel(R.id.crisp_sdk_fragment_media_placeholder));
        assertFalse(view(R.id.crisp_sdk_fragment_media_placeholder).isShown());

        toggle.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Pushes the animation results for the panel that was just opened.
        relay.command("animations");
        RecyclerView animations = view(R.id.crisp_sdk_gifs_recycler);
        await(() -> animations.getChildCount() == 2);
        animations.getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(panel(R.id.crisp_sdk_fragment_media_placeholder));
        await(() -> !relay.received("message:send").isEmpty());
        // The first message:send frame the relay received carries the picked animation's file
        // address.
        assertTrue(relay.received("message:send").get(0).getAsJsonObject("message").getAsJsonObject("content").get("url").getAsString().endsWith("/files/thumbs-up.gif"));
    }

    @Test
    public void helpdeskSearchShowsResultsAndOpensOne() {
        openJoined();
        view(R.id.crisp_sdk_header_toggle_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The query "ing" matches both article titles.
        this.<EditText>view(R.id.crisp_sdk_helpdesk_search_edittext).setText("ing");
        awaitText("Shipping times and costs");
        awaitText("Returning an order").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        WebView article = view(R.id.crisp_sdk_helpdesk_detail_web);
        assertTrue(article.isShown());
        assertEquals("https://example.com/help/returns", shadowOf(article).getLastLoadedUrl());
        // The article takes over the content, hiding the messages.
        assertFalse(view(R.id.crisp_sdk_fragment_messages).isShown());
    }

    @Test
    public void purgeFinishesTheActivityAndTellsTheApp() {
        openJoined();
        relay.command("purge");
        // A purge from the relay closes the screen and reports onChatClosed to the app.
        await(activity::isFinishing);
        assertTrue(appCalls.contains("onChatClosed"));
    }

    @Test
    public void newThemeColourRecreatesTheActivityAndOtherSettingsApplyToIt() {
        openJoined();
        ChatActivity first = activity;
        // Clearing the colour makes the wait below detect that the settings applied their colour
        // again.
        first.getWindow().setStatusBarColor(0);
        relay.command("settings {\"name\": \"New Shop\"}");
        await(() -> first.getWindow().getStatusBarColor() == ThemeUtils.ThemeColor.BLUE.getRegular(first));
        // A settings change without a new theme colour keeps the same activity instance.
        assertTrue(controller.get() == first);

        relay.command("settings {\"theme_color\": \"red\"}");
        // A new theme colour recreates the activity: the controller now holds a new instance and
        // the old one is destroyed.
        await(() -> controller.get() != first);
        assertTrue(first.isDestroyed());
        activity = controller.get();
        assertEquals(ThemeUtils.ThemeColor.RED.getRegular(activity), activity.getWindow().getStatusBarColor());
        // The recreated screen joins the session again.
        await(this::joined);
    }
}
