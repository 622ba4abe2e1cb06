/*
 * Shows the conversation as a RecyclerView whose adapter starts from the messages and settings in
 * MessageCache. Updates then arrive through bus callbacks that can fire on any thread. Each
 * callback is posted to the UI thread and dropped if the fragment is no longer available, so the
 * adapter is only touched while its view exists. The listener is registered in onStart and removed
 * in onStop. The public methods toggle two WebViews stacked over the list, and they need
 * onCreateView to have run because they use the views it looks up.
 */
package im.crisp.client.internal.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import im.crisp.client.R;
import im.crisp.client.internal.bus.CrispBus;
import im.crisp.client.internal.cache.MessageCache;
import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.data.ContactSettings;
import im.crisp.client.internal.messages.MessageListAdapter;
import im.crisp.client.internal.network.events.inbound.SettingsEvent;
import im.crisp.client.internal.util.FragmentUtils;
import im.crisp.client.internal.util.ThreadUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The message list, fed by the bus, with a web overlay (links the operator opens in the chat) and
 * the game's sub screen above it.
 */
public final class ChatFragment extends Fragment {

    /**
     * Loaded again on every openSubScreen call, so each opening starts the page over.
     */
    private static final String GAME_URL = "https://game.example/";

    private RecyclerView messages;
    private MessageListAdapter adapter;
    private WebView overlay;
    private WebView game;

    /**
     * Kept in a field so that onStop can remove the very instance that onStart added.
     */
    private final CrispBus.Listener eventListener = new EmptyBusListener() {

        @Override
        public void onMessageAdded(ChatMessage message) {
            // Only new and sending messages scroll to the bottom. Updates, edits, removals and
            // read receipts change rows without moving the list.
            runOnView(() -> {
                adapter.onMessageReceived(message);
                scrollToNewest();
            });
        }

        @Override
        public void onMessageUpdated(ChatMessage message) {
            runOnView(() -> adapter.onMessageUpdated(message));
        }

        @Override
        public void onMessageChanged(ChatMessage message) {
            runOnView(() -> adapter.onMessageChanged(message));
        }

        @Override
        public void onMessageRemoved(ChatMessage message) {
            runOnView(() -> adapter.onMessageRemoved(message));
        }

        @Override
        public void onMessageSending(ChatMessage message) {
            runOnView(() -> {
                adapter.onMessageStatusChanged(message);
                scrollToNewest();
            });
        }

        @Override
        public void onMessageSent(ChatMessage message) {
            runOnView(() -> adapter.onMessageStatusChanged(message));
        }

        @Override
        public void onMessageStale(ChatMessage message) {
            runOnView(() -> adapter.onMessageStatusChanged(message));
        }

        @Override
        public void onMessagesRead(List<Long> fingerprints) {
            // The fingerprints are those the bus reports as read; the adapter refreshes the rows
            // they identify.
            runOnView(() -> adapter.onMessageIdsChanged(fingerprints));
        }

        @Override
        public void onSettings(SettingsEvent event) {
            runOnView(() -> adapter.setSettings(event));
        }

        @Override
        public void onContactFieldRequested(ContactSettings.Field field) {
            // Updates whichever row the adapter reports for this fixed id, passing the requested
            // contact field to it.
            runOnView(() -> adapter.updateItemAt(adapter.getPosition(-10002L), field));
        }
    };

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.crisp_sdk_fragment_chat, container, false);
        MessageCache cache = MessageCache.getInstance();
        // The adapter starts from a snapshot of the cache taken when the view is created. Anything
        // that happens while the fragment is stopped reaches it only through a fresh view or later
        // callbacks.
        adapter = new MessageListAdapter(cache.groupMessagesByDate(), cache.getSettings());
        messages = view.findViewById(R.id.crisp_sdk_fragment_messages);
        LinearLayoutManager layoutManager = new LinearLayoutManager(inflater.getContext());
        // The newest message stays in view while the rows above it load and grow
        layoutManager.setStackFromEnd(true);
        messages.setLayoutManager(layoutManager);
        messages.setAdapter(adapter);
        overlay = view.findViewById(R.id.crisp_sdk_chat_webview_web);
        game = view.findViewById(R.id.crisp_sdk_chat_game_web);
        game.getSettings().setJavaScriptEnabled(true);
        // Only requests media through the bus; the click does not open any panel itself.
        view.findViewById(R.id.crisp_sdk_media_toggle_button)
                .setOnClickListener(v -> CrispBus.getInstance().toggleMedia(true));
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering in onStart and unregistering in onStop keeps callbacks from arriving while
        // the fragment is not visible.
        CrispBus.getInstance().addListener(eventListener);
    }

    @Override
    public void onStop() {
        CrispBus.getInstance().removeListener(eventListener);
        super.onStop();
    }

    /**
     * Closes the overlay and the sub screen, shows the newest message and marks the operator's
     * unread messages read.
     */
    @UiThread
    public void onUserOpen() {
        overlay.setVisibility(View.GONE);
        game.setVisibility(View.GONE);
        scrollToNewest();
        // Collects only messages that are unread and not from the user, so the user's own messages
        // are never reported as read. An empty list is still passed to the bus.
        List<Long> unread = new ArrayList<>();
        for (ChatMessage message : MessageCache.getInstance().getMessages()) {
            if (message.isUnread() && !message.isFromUser()) {
                unread.add(message.getFingerprint());
            }
        }
        CrispBus.getInstance().markMessagesRead(unread);
    }

    @UiThread
    public void loadContent(String url) {
        // The URL is loaded before the overlay is shown, and isOverlayOpen then reports true until
        // onUserOpen hides it.
        overlay.loadUrl(url);
        overlay.setVisibility(View.VISIBLE);
    }

    @UiThread
    public void openSubScreen() {
        game.loadUrl(GAME_URL);
        game.setVisibility(View.VISIBLE);
    }

    public boolean isOverlayOpen() {
        return overlay.getVisibility() == View.VISIBLE;
    }

    public boolean isSubScreenOpen() {
        return game.getVisibility() == View.VISIBLE;
    }

    private void scrollToNewest() {
        // With no rows, getItemCount() - 1 would be -1, so the scroll is skipped.
        if (adapter.getItemCount() > 0) {
            messages.scrollToPosition(adapter.getItemCount() - 1);
        }
    }

    private void runOnView(Runnable action) {
        ThreadUtils.runOnUiThread(() -> {
            // The post may run after the view has been torn down; the availability check keeps the
            // action from touching adapter or messages in that case.
            if (FragmentUtils.isAvailable(this)) {
                action.run();
            }
        });
    }
}
