/*
 * Shows the chat screen's header in two states: normal content, with the operator avatar and a
 * toggle button, or an overlay bar with a back button and a title. The stored Screen picks the
 * toggle's label and what a click does. The toggle and the back button only send bus requests and
 * never change the header themselves, so the host must call setScreen, setTitle, showOverlay or
 * showSubScreen to switch the bars. A bus listener registered between onStart and onStop rebinds
 * the avatar whenever the session updates. The public methods need the views found in
 * onCreateView.
 */
package im.crisp.client.internal.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;
import androidx.fragment.app.Fragment;

import com.google.android.material.button.MaterialButton;

import im.crisp.client.R;
import im.crisp.client.internal.bus.CrispBus;
import im.crisp.client.internal.chatheader.AvatarHolder;
import im.crisp.client.internal.data.Operator;
import im.crisp.client.internal.network.events.inbound.SessionJoinedEvent;
import im.crisp.client.internal.util.FragmentUtils;
import im.crisp.client.internal.util.ThreadUtils;

/**
 * The chat screen's header: the operator's avatar (or the website icon) and a button to the other
 * screen, or, while a web overlay or sub screen is open, a back button to the chat and a title.
 */
public final class HeaderFragment extends Fragment {

    public enum Screen {
        CHAT,
        HELPDESK
    }

    /**
     * Outlives the view, so onCreateView can restore the label after the view is rebuilt.
     */
    private Screen screen = Screen.CHAT;
    private View content;
    private View webview;
    private TextView title;
    private MaterialButton toggle;
    private AvatarHolder avatar;

    private final CrispBus.Listener eventListener = new EmptyBusListener() {

        @Override
        public void onSessionUpdated(SessionJoinedEvent event) {
            // Session updates can arrive off the main thread; the post plus the availability check
            // ensures the avatar is bound only on the UI thread while the view exists.
            ThreadUtils.runOnUiThread(() -> {
                if (FragmentUtils.isAvailable(HeaderFragment.this)) {
                    bindAvatar(event);
                }
            });
        }
    };

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.crisp_sdk_fragment_header, container, false);
        content = view.findViewById(R.id.crisp_sdk_header_content);
        webview = view.findViewById(R.id.crisp_sdk_header_webview);
        title = view.findViewById(R.id.crisp_sdk_header_webview_title);
        toggle = view.findViewById(R.id.crisp_sdk_header_toggle_button);
        avatar = new AvatarHolder(view.findViewById(R.id.crisp_sdk_header_ongoing_operator_avatar));
        toggle.setOnClickListener(v -> onToggleClick());
        // Back requests resume through the bus rather than calling setScreen, so the header leaves
        // the overlay state only once the host reacts.
        view.findViewById(R.id.crisp_sdk_header_webview_back).setOnClickListener(v -> CrispBus.getInstance().resume());
        // Reapplies the stored screen and resets the bars to the content state, so a recreated
        // view never comes back showing the overlay bar.
        setScreen(screen);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        CrispBus.getInstance().addListener(eventListener);
    }

    @Override
    public void onStop() {
        CrispBus.getInstance().removeListener(eventListener);
        super.onStop();
    }

    /**
     * Shows the avatar and the button leading to the other screen.
     */
    @UiThread
    public void setScreen(@NonNull Screen screen) {
        this.screen = screen;
        // The label names the other screen: on CHAT it shows the helpdesk label, and on HELPDESK
        // the chat label.
        toggle.setText(screen == Screen.CHAT
                ? R.string.crisp_sdk_chat_chat_header_mode_helpdesk
                : R.string.crisp_sdk_chat_chat_header_mode_chat);
        content.setVisibility(View.VISIBLE);
        // Any call to setScreen also hides the overlay bar, whatever screen is passed.
        webview.setVisibility(View.GONE);
    }

    /**
     * Titles the web overlay, whose back bar it shows.
     */
    @UiThread
    public void setTitle(String title) {
        this.title.setText(title);
        showOverlay();
    }

    @UiThread
    public void showOverlay() {
        content.setVisibility(View.GONE);
        webview.setVisibility(View.VISIBLE);
    }

    @UiThread
    public void showSubScreen() {
        // Clears the title so one left over from an earlier overlay doesn't appear on the sub
        // screen's bar.
        title.setText(null);
        showOverlay();
    }

    private void onToggleClick() {
        // Reads the stored screen but never changes it; the switch only happens when the host
        // calls setScreen after the bus request.
        if (screen == Screen.CHAT) {
            CrispBus.getInstance().openHelpdesk();
        } else {
            CrispBus.getInstance().resume();
        }
    }

    private void bindAvatar(@NonNull SessionJoinedEvent session) {
        Operator operator = session.getOperator();
        // Without an operator, the website icon is shown with its tooltip string instead.
        if (operator != null) {
            avatar.bindOperator(operator);
        } else {
            avatar.bindWebsiteIcon(R.string.crisp_sdk_chat_chat_header_initial_avatar_website_tooltip);
        }
    }
}
