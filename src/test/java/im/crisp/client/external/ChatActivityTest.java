package im.crisp.client.external;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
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
import org.robolectric.util.ReflectionHelpers;

import im.crisp.client.R;
import im.crisp.client.internal.bus.BusConnection;
import im.crisp.client.internal.bus.CrispBus;
import im.crisp.client.internal.cache.MessageCache;
import im.crisp.client.internal.config.Settings;
import im.crisp.client.internal.dialog.ChatStartupErrorDialog;
import im.crisp.client.internal.dialog.ImageGalleryDialog;
import im.crisp.client.internal.dialog.InfoDialog;
import im.crisp.client.internal.display.ThemeUtils;
import im.crisp.client.internal.ui.ChannelsFragment;
import im.crisp.client.internal.ui.ContentFragment;
import im.crisp.client.internal.ui.FeedbackFragment;
import im.crisp.client.internal.ui.MediaFragment;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.function.BooleanSupplier;

import okhttp3.WebSocket;
import relay.Relay;

/**
 * The chat screen against the relay stand-in (stubs/relay).
 */
@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {

    private static final Path DATA = Paths.get("stubs/relay");
    private static final String TAG_DIALOG = "im.crisp.client.dialog";

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> appCalls = new ArrayList<>();
    private Crisp.EventsCallback callback;
    private Relay relay;
    private ActivityController<ChatActivity> controller;
    private ChatActivity activity;

    @Before
    public void setUp() throws Exception {
        resetConnection();
        ReflectionHelpers.setStaticField(MessageCache.class, "instance", null);
        relay = Relay.start(0, DATA);
        Settings.setRelayUrl(relay.getUrl());
        Crisp.configure(context, "demo-website");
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
        if (controller != null && !controller.get().isDestroyed()) {
            controller.pause().stop().destroy();
        }
        resetConnection();
        relay.shutdown();
    }

    /*
     | Helpers
     */

    private static void resetConnection() throws IllegalAccessException {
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
        WebSocket socket = connection != null ? ReflectionHelpers.getField(connection, "socket") : null;
        if (socket != null) {
            socket.cancel();
        }
        ReflectionHelpers.setStaticField(CrispBus.class, "instance", null);
        ReflectionHelpers.setStaticField(BusConnection.class, "instance", null);
    }

    private static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("condition not met in time", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private void open() {
        controller = Robolectric.buildActivity(ChatActivity.class).setup();
        activity = controller.get();
    }

    private void openJoined() {
        open();
        await(this::joined);
    }

    private ContentFragment content() {
        return (ContentFragment) activity.getSupportFragmentManager().findFragmentById(R.id.crisp_sdk_fragment_chat_placeholder);
    }

    private boolean joined() {
        return content().requireView().getVisibility() == View.VISIBLE;
    }

    private Fragment dialog() {
        return activity.getSupportFragmentManager().findFragmentByTag(TAG_DIALOG);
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
        return find(activity.getWindow().getDecorView(), text);
    }

    private void click(DialogFragment dialog, int button) {
        ((AlertDialog) dialog.requireDialog()).getButton(button).performClick();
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
            assertTrue(dialog() instanceof InfoDialog);
            assertFalse(joined());
        }
        await(this::joined);
        assertNull(dialog());
        awaitText(context.getString(R.string.crisp_sdk_theme_welcome_1_chat));
        relay.command("text Hello from Alice");
        awaitText("Hello from Alice");
    }

    @Test
    public void relayDownShowsStartupErrorWhoseCancelFinishesAndRetryJoins() throws Exception {
        int port = relay.getPort();
        relay.shutdown();
        open();
        await(() -> dialog() instanceof ChatStartupErrorDialog);
        click((DialogFragment) dialog(), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();

        open();
        await(() -> dialog() instanceof ChatStartupErrorDialog);
        relay = Relay.start(port, DATA);
        click((DialogFragment) dialog(), AlertDialog.BUTTON_POSITIVE);
        await(this::joined);
        assertFalse(activity.isFinishing());
        System.out.println("DBG " + activity.getSupportFragmentManager().getFragments() + " bs=" + activity.getSupportFragmentManager().getBackStackEntryCount() + " dlg=" + ((DialogFragment) dialog()).getDialog() + " showing=" + ((DialogFragment) dialog()).requireDialog().isShowing());
        assertNull(dialog());
    }
}
