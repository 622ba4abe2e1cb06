/*
 * Hosts the chat screen: it inflates a layout with header, content, channels, media and feedback
 * placeholders, and on first creation adds a header, a hidden helpdesk and a visible chat fragment
 * as children. Chat and helpdesk share one placeholder, and switching between them hides one and
 * shows the other in a single child transaction, then updates the header once that transaction
 * commits. A bus listener, registered between onStart and onStop, turns events into UI work, and
 * most handlers post that work to the UI thread. The side panels are added or removed as child
 * fragments, and their containers hide after a theme motion delay. Info, startup-error and debug
 * dialogs go to the parent fragment manager; info and error dialogs share one tag, so a new one
 * replaces the old.
 */
package im.crisp.client.internal.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import im.crisp.client.R;
import im.crisp.client.external.ChatActivity;
import im.crisp.client.external.Crisp;
import im.crisp.client.internal.bus.CrispBus;
import im.crisp.client.internal.channels.ChannelList.ChannelItem;
import im.crisp.client.internal.content.AnimationContent;
import im.crisp.client.internal.content.FileContent;
import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.data.ContactSettings;
import im.crisp.client.internal.dialog.ChatStartupErrorDialog;
import im.crisp.client.internal.dialog.DebugDialog;
import im.crisp.client.internal.dialog.ImageGalleryDialog;
import im.crisp.client.internal.dialog.InfoDialog;
import im.crisp.client.internal.display.ThemeUtils;
import im.crisp.client.internal.errors.RetryException;
import im.crisp.client.internal.inbound.BucketUrlUploadGeneratedEvent;
import im.crisp.client.internal.inbound.HelpdeskArticleSearchedEvent;
import im.crisp.client.internal.inbound.HelpdeskArticleSuggestedEvent;
import im.crisp.client.internal.inbound.MediaAnimationListedEvent;
import im.crisp.client.internal.network.events.inbound.SessionJoinedEvent;
import im.crisp.client.internal.network.events.inbound.SettingsEvent;
import im.crisp.client.internal.util.FragmentUtils;
import im.crisp.client.internal.util.ThreadUtils;

import java.util.List;

/**
 * Child fragments are looked up by tag or by placeholder id each time rather than kept in fields,
 * so the lookups still find them after the fragment manager re-creates them on restore.
 */
public final class ContentFragment extends Fragment {

    /**
     * HEADER, CHAT and HELPDESK are the only handles the switch methods have on the content
     * fragments, and GALLERY marks the image dialog, all in the child manager; DIALOG is used in
     * the parent manager by showDialog, showInfoDialog, removeDialog and dismissDialog.
     */
    private static final String TAG_HEADER = "im.crisp.client.header",
            TAG_CHAT = "im.crisp.client.chat",
            TAG_HELPDESK = "im.crisp.client.helpdesk",
            TAG_GALLERY = "im.crisp.client.gallery",
            TAG_DIALOG = "im.crisp.client.dialog";

    /**
     * Zero means no theme has been recorded yet; applyThemeChange stores the first id it sees and
     * compares later ids against it.
     */
    private int themeId = 0;
    /**
     * Assigned in onCreateView; every show and hide helper dereferences these, so they must only
     * run once the view exists.
     */
    private FrameLayout channelsContainer;
    private FrameLayout mediaContainer;
    private FrameLayout feedbackContainer;
    /**
     * The delayed hides, kept so that a panel shown again within the delay cancels its own.
     */
    private final Runnable hideFeedbackTask = this::hideFeedback, hideMediaTask = this::hideMedia;
    /**
     * Events that arrive while the fragment is stopped are not received, because the listener is
     * only on the bus between onStart and onStop; handlers with empty bodies ignore their event
     * here.
     */
    private final CrispBus.Listener eventListener = new CrispBus.Listener() {

        @Override
        public void onBucketUrlUploadGenerated(BucketUrlUploadGeneratedEvent event) {

        }

        @Override
        public void onCommand(String title, String url) {
            // Bus callbacks may arrive off the UI thread; availability is checked inside the
            // posted block because the fragment can be detached between posting and running.
            ThreadUtils.runOnUiThread(() -> {
                if (FragmentUtils.isAvailable(ContentFragment.this)) {
                    openChat(title, url);
                }
            });
        }

        @Override
        public void onStarted() {
            ThreadUtils.runOnUiThread(() -> {
                if (FragmentUtils.isAvailable(ContentFragment.this)) {
                    openChatScreen(true);
                }
            });
        }

        @Override
        public void onPurge() {
            // Unlike most handlers this runs on the calling thread, and it acts only when the host
            // is ChatActivity; any other host ignores the purge here.
            final Activity activity = ContentFragment.this.getActivity();

            if (activity instanceof ChatActivity) {
                Crisp.notifyChatClosed(activity);
                activity.finish();
            }
        }

        @Override
        public void onResumed() {
            ThreadUtils.runOnUiThread(() -> {
                if (FragmentUtils.isAvailable(ContentFragment.this)) {
                    // Same as onStarted: isUserAction true leads to ChatFragment.onUserOpen and
                    // the header set to CHAT.
                    openChatScreen(true);
                }
            });
        }

        @Override
        public void onSettings(SettingsEvent event) {
            ThreadUtils.runOnUiThread(() -> {
                if (FragmentUtils.isAvailable(ContentFragment.this)) {
                    // This may recreate the whole activity when the resolved theme differs from
                    // the stored one.
                    applyThemeChange();
                }
            });
        }

        @Override
        public void onError(Throwable throwable) {
            // Only RetryException produces a dialog. Other throwables are ignored by this fragment.
            if (throwable instanceof RetryException) {
                ThreadUtils.runOnUiThread(() -> {
                    // No availability check here; showDialog performs it itself before touching
                    // any manager.
                    ContentFragment.this.showDialog(((RetryException) throwable).getRetryAction());
                });
            }
        }

        @Override
        public void onAttachment(final FileContent attachment) {
            ThreadUtils.runOnUiThread(() -> {
                if (FragmentUtils.isAvailable(ContentFragment.this)) {
                    removeMediaFragment();
                }
            });
        }

        @Override
        public void onHelpdeskArticleSuggested(HelpdeskArticleSuggestedEvent event) {

        }

        @Override
        public void onMediaAnimationListed(MediaAnimationListedEvent event) {

        }

        @Override
        public void onSessionUpdated(final SessionJoinedEvent event) {
            ThreadUtils.runOnUiThread(() -> {
                if (FragmentUtils.isAvailable(ContentFragment.this)) {

                    // getView can be null once the view is destroyed; the info dialog is dismissed
                    // and the content revealed only when a view exists.
                    View parentView = ContentFragment.this.getView();
                    if (parentView != null) {
                        ContentFragment.this.dismissDialog();
                        parentView.setVisibility(View.VISIBLE);
                    }

                    // A session that keeps feedback visible leaves the panel as it is; this path
                    // never adds the panel.
                    if (event.getState().isFeedbackHidden()) {
                        removeFeedbackFragment();
                    }
                }
            });
        }

        @Override
        public void onMessagesRead(List<Long> keys) {

        }

        @Override
        public void onMessageRemoved(ChatMessage message) {

        }

        @Override
        public void onMessageChanged(ChatMessage message) {

        }

        @Override
        public void onMessageUpdated(ChatMessage message) {

        }

        @Override
        public void onMessageSending(ChatMessage message) {

        }

        @Override
        public void onMessageSent(ChatMessage message) {

        }

        @Override
        public void onMessageStale(ChatMessage message) {

        }

        @Override
        public void onMessageAdded(ChatMessage message) {

        }

        @Override
        public void onContactFieldRequested(ContactSettings.Field field) {

        }

        @Override
        public void onContentUpdate(AnimationContent content) {
            ThreadUtils.runOnUiThread(() -> {
                if (FragmentUtils.isAvailable(ContentFragment.this)) {
                    removeMediaFragment();
                }
            });
        }

        @Override
        public void onOpenGame() {
            ThreadUtils.runOnUiThread(() -> {
                if (FragmentUtils.isAvailable(ContentFragment.this)) {
                    openGameSite();
                }
            });
        }

        @Override
        public void onUiEvent(FileContent file) {
            // showGallery checks availability and duplicates itself, so nothing is checked before
            // posting.
            ThreadUtils.runOnUiThread(() -> showGallery(file));
        }

        @Override
        public void onHelpdeskArticleSearched(HelpdeskArticleSearchedEvent event) {

        }

        @Override
        public void onOpenHelpdesk() {
            ThreadUtils.runOnUiThread(() -> {
                if (FragmentUtils.isAvailable(ContentFragment.this)) {
                    openHelpdesk(true);
                }
            });
        }

        @Override
        public void onCloseChannels() {
            ThreadUtils.runOnUiThread(() -> {
                if (FragmentUtils.isAvailable(ContentFragment.this)) {
                    // Goes through the static helper, the same entry point other package code can
                    // use to close the channel list.
                    ContentFragment.triggerRemoveChannels(ContentFragment.this);
                }
            });
        }

        @Override
        public void onDismissGallery() {
            ThreadUtils.runOnUiThread(() -> {
                // dismissGallery does its own availability and saved-state checks.
                ContentFragment.this.dismissGallery();
            });
        }

        @Override
        public void onEntries(final List<ChannelItem> items) {
            ThreadUtils.runOnUiThread(() -> {
                if (FragmentUtils.isAvailable(ContentFragment.this)) {
                    // Only the first list of items reaches the panel; see showChannelList.
                    showChannelList(items);
                }
            });
        }

        @Override
        public void onHelpdeskResult(final HelpdeskArticleSearchedEvent.Result route) {
            ThreadUtils.runOnUiThread(() -> {
                if (FragmentUtils.isAvailable(ContentFragment.this)) {
                    openHelpdeskFor(route);
                }
            });
        }

        @Override
        public void onOffline() {

        }

        @Override
        public void onStopped() {

        }

        @Override
        public void onIdle() {

        }

        @Override
        public void onMediaToggled(boolean isVisible) {
            ThreadUtils.runOnUiThread(() -> {
                if (FragmentUtils.isAvailable(ContentFragment.this)) {
                    // The isVisible argument is not used: the panel flips according to whether a
                    // media fragment is attached, so an event with isVisible true still removes an
                    // attached panel.
                    toggleMedia();
                }
            });
        }

        @Override
        public void onFeedbackToggled(boolean isVisible) {
            ThreadUtils.runOnUiThread(() -> {
                if (FragmentUtils.isAvailable(ContentFragment.this)) {
                    // Like media, the flag is ignored and toggleFeedback flips on attachment.
                    toggleFeedback();
                }
            });
        }

        @Override
        public void onReset() {

        }

        @Override
        public void onUploadRejected() {

        }

    };

    /*
     | Life cycle
     */

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // Inflate the view.
        View view = inflater.inflate(R.layout.crisp_sdk_fragment_content, container, false);
        // Configure placeholders
        channelsContainer = view.findViewById(R.id.crisp_sdk_fragment_channels_placeholder);
        // The header and content placeholders are not kept as fields; only setupFragments refers
        // to them, by id.
        mediaContainer = view.findViewById(R.id.crisp_sdk_fragment_media_placeholder);
        feedbackContainer = view.findViewById(R.id.crisp_sdk_fragment_feedback_placeholder);
        // Configure debug button (always hidden)
        FloatingActionButton debug = view.findViewById(R.id.crisp_sdk_fab_debug);
        debug.setVisibility(View.GONE);
        debug.setOnClickListener(this::onDebugClick);
        // Inject the fragments unless the state is being restored
        if (savedInstanceState == null) {
            // On restore the fragment manager re-creates the children with their tags, so adding
            // them again would leave two fragments under each tag.
            setupFragments();
        }
        // Apply theme changes
        applyThemeChange();
        // Show info dialog
        showInfoDialog();
        // Return layout view
        return view;
    }

    @Override
    public void onStart() {
        // Registered here and removed in onStop, so each start adds the listener once and each
        // stop removes it.
        super.onStart();
        // Bind to event bus
        CrispBus.getInstance().addListener(eventListener);
    }

    @Override
    public void onStop() {
        // Unbind event bus
        CrispBus.getInstance().removeListener(eventListener);
        super.onStop();
    }

    /*
     | Position
     */

    @UiThread
    void openHelpdesk(boolean isUserAction) {
        // A null route with isUserAction true makes applyHelpdeskState call onUserOpen and skip
        // navigation.
        switchToHelpdesk(isUserAction, null);
    }

    @UiThread
    void openHelpdeskFor(HelpdeskArticleSearchedEvent.Result route) {
        // isUserAction false is what lets the route reach navigateTo; with true the route would be
        // ignored.
        switchToHelpdesk(false, route);
    }

    @UiThread
    void openGameSite() {
        // Passes no title and a non-null content, so applyChatState takes the sub-screen branch:
        // ChatFragment.openSubScreen and header showSubScreen; the address itself is never handed
        // to ChatFragment.
        switchToChat(false, null, "https://game.example/");
    }

    @UiThread
    void openChat(String title, String url) {
        // title becomes the header title and url the content loaded into the chat
        // fragment.
        switchToChat(false, title, url);
    }

    @UiThread
    void openChatScreen(boolean isUserAction) {
        // Both strings null; with isUserAction true the strings are ignored anyway, and false
        // would make the header follow the chat's current overlay or sub-screen state.
        switchToChat(isUserAction, null, null);
    }

    /*
     | Fragments
     */

    @UiThread
    private void removeDialog(FragmentManager fragmentManager) {
        // Initialise a fragment transaction
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        // Check if dialog is already shown
        Fragment dialog = fragmentManager.findFragmentByTag(TAG_DIALOG);
        // The transaction is still committed when no dialog is found.
        if (dialog != null) {
            // Remove visible dialog
            transaction.remove(dialog);
        }

        // Apply remove dialog
        transaction.commit();
    }

    /**
     * Chat and helpdesk go into the same placeholder; chat is added last and left visible,
     * helpdesk is added hidden so switching only needs hide and show.
     */
    @UiThread
    private void setupFragments() {
        // Retrieve fragment manager
        if (FragmentUtils.isAvailable(this)) {
            FragmentManager fragmentManager = getChildFragmentManager();

            // Initialise a fragment transaction
            FragmentTransaction transaction = fragmentManager.beginTransaction();

            // Insert header content
            transaction.add(R.id.crisp_sdk_fragment_header_placeholder, new HeaderFragment(),
                    TAG_HEADER);

            // Insert helpdesk content
            HelpdeskFragment helpdeskFragment = new HelpdeskFragment();
            // Hiding in the same transaction as the add means the helpdesk never appears over the
            // chat on first display.
            transaction.add(R.id.crisp_sdk_fragment_content_placeholder, helpdeskFragment, TAG_HELPDESK)
                    .hide(helpdeskFragment);

            // Insert chat content
            transaction.add(R.id.crisp_sdk_fragment_content_placeholder, new ChatFragment(), TAG_CHAT);

            // Execute placeholders
            transaction.commit();
        }
    }

    /**
     * Returns without touching either fragment when fragmentManager.isStateSaved() is true. The helpdesk
     * state and header are applied in runOnCommit, so they take effect only after the transaction
     * has run and never against the previous layout.
     */
    @UiThread
    private void switchToHelpdesk(final boolean isUserAction, final HelpdeskArticleSearchedEvent.Result route) {
        // Retrieve fragment manager
        FragmentManager fragmentManager = getChildFragmentManager();

        // Abort if dangerous state is detected
        if (fragmentManager.isStateSaved()) {
            // Committing after the state is saved throws IllegalStateException, so the switch is
            // dropped instead.
            return;
        }

        // Initialise a fragment transaction
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Retrieve currently visible fragment
        Fragment activeFragment = fragmentManager.findFragmentByTag(TAG_CHAT);
        // isVisible is false for a fragment that is already hidden, so hide is only queued when
        // there is something to hide.
        if (activeFragment != null && activeFragment.isVisible()) {
            transaction.hide(activeFragment);
        }
        // Retrieve currently available fragment
        Fragment targetFragment = fragmentManager.findFragmentByTag(TAG_HELPDESK);
        // instanceof also rejects a null lookup; in that case no post-commit work is queued,
        // though the chat hide above still commits.
        if (targetFragment instanceof HelpdeskFragment) {
            if (!targetFragment.isVisible()) {
                // Normalise status
                transaction.show(targetFragment);
            }
            // Acquire the header
            final Fragment header = fragmentManager.findFragmentByTag(TAG_HEADER);
            // Perform actions after commit
            transaction.runOnCommit(() -> applyHelpdeskState(isUserAction, targetFragment, route, header));
        }
        // Execute changes
        transaction.commit();
    }

    /**
     * A user action calls onUserOpen and ignores any route; otherwise a non-null route calls
     * navigateTo and a null one leaves the fragment unchanged. The header is set to HELPDESK in
     * every case when it is a HeaderFragment.
     */
    private static void applyHelpdeskState(
            final boolean isUserAction,
            final Fragment targetFragment,
            final HelpdeskArticleSearchedEvent.Result route,
            final Fragment header) {
        if (isUserAction) {
            // Opened by user
            ((HelpdeskFragment) targetFragment).onUserOpen();
        } else {
            if (route != null) {
                ((HelpdeskFragment) targetFragment).navigateTo(route);
            }
        }
        // Redirect header
        if (header instanceof HeaderFragment) {
            ((HeaderFragment) header).setScreen(HeaderFragment.Screen.HELPDESK);
        }
    }

    /**
     * Mirror of switchToHelpdesk, with two differences: it first checks FragmentUtils.isAvailable,
     * and it queues post-commit work only when the header is a HeaderFragment, which is what lets
     * applyChatState cast it without a check.
     */
    @UiThread
    private void switchToChat(final boolean isUserAction, final String item, final String content) {
        // Retrieve fragment manager
        if (FragmentUtils.isAvailable(this)) {
            FragmentManager fragmentManager = getChildFragmentManager();
            // Abort if dangerous state is detected
            if (fragmentManager.isStateSaved()) {
                return;
            }

            // Initialise a fragment transaction
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            // Retrieve currently visible fragment
            Fragment activeFragment = fragmentManager.findFragmentByTag(TAG_HELPDESK);
            if (activeFragment != null && activeFragment.isVisible()) {
                transaction.hide(activeFragment);
            }
            // Retrieve currently available fragment
            Fragment targetFragment = fragmentManager.findFragmentByTag(TAG_CHAT);
            if (targetFragment instanceof ChatFragment) {
                if (!targetFragment.isVisible()) {
                    // Normalise status
                    transaction.show(targetFragment);
                }
                // Acquire the header
                final Fragment header = fragmentManager.findFragmentByTag(TAG_HEADER);
                // Without a header nothing is queued, so the chat is shown but onUserOpen,
                // loadContent and the header updates are all skipped.
                if (header instanceof HeaderFragment) {
                    // Perform actions after commit
                    transaction.runOnCommit(() -> applyChatState(
                            isUserAction,
                            targetFragment, header, item, content));
                }
            }

            // Execute changes
            transaction.commit();
        }
    }

    /**
     * Decides chat and header state. For example (false, "Help", "u") loads "u" and sets the title
     * "Help"; (false, null, "u") opens the sub-screen; (false, null, null) mirrors whatever the
     * chat already shows; (true, any, any) calls onUserOpen and sets CHAT.
     */
    private static void applyChatState(
            final boolean isUserAction,
            final Fragment targetFragment,
            final Fragment header,
            final String item,
            final String content) {
        if (isUserAction) {
            // Opened by user
            ((ChatFragment) targetFragment).onUserOpen();
            ((HeaderFragment) header).setScreen(HeaderFragment.Screen.CHAT);
        } else {
            // Both title and content are needed to load content; a title with null content falls
            // to the last branch and only reflects the current chat state.
            if (item != null && content != null) {
                ((ChatFragment) targetFragment)
                        .loadContent(content);
                ((HeaderFragment) header)
                        .setTitle(item);
            } else {
                final ChatFragment chatFragment = (ChatFragment) targetFragment;
                if (content != null) {
                    chatFragment.openSubScreen();
                    ((HeaderFragment) header)
                            .showSubScreen();
                } else {
                    // An open overlay wins over an open sub-screen when choosing the header mode.
                    if (chatFragment.isOverlayOpen()) {
                        ((HeaderFragment) header)
                                .showOverlay();
                    } else {
                        if (chatFragment.isSubScreenOpen()) {
                            ((HeaderFragment) header)
                                    .showSubScreen();
                        } else {
                            ((HeaderFragment) header)
                                    .setScreen(HeaderFragment.Screen.CHAT);
                        }
                    }
                }
            }
        }
    }

    /**
     * The gallery is a dialog in the child manager, so it is removed along with this fragment's
     * children.
     */
    @UiThread
    private void showGallery(final FileContent file) {
        // Check if screen has navigated to terminal stage
        if (FragmentUtils.isAvailable(this)) {
            FragmentManager fragmentManager = getChildFragmentManager();
            // Ensure state can be modified and no gallery duplicate is recorded
            if (fragmentManager.isStateSaved() || fragmentManager.findFragmentByTag(TAG_GALLERY) != null) {
                // A second gallery event while one is already recorded under TAG_GALLERY is
                // dropped rather than stacking dialogs.
                return;
            }
            // Configure the dialog fragment
            final ImageGalleryDialog imageGalleryFragment =
                    ImageGalleryDialog.newInstance(file);
            // Showing under TAG_GALLERY is what lets the duplicate check above and dismissGallery
            // find it.
            imageGalleryFragment.show(fragmentManager, TAG_GALLERY);
        }
    }

    @UiThread
    private void dismissGallery() {
        if (FragmentUtils.isAvailable(this)) {
            // Parse fragment manager
            FragmentManager fragmentManager = getChildFragmentManager();
            // Check possible heavy stage.
            if (fragmentManager.isStateSaved()) {
                return;
            }
            // Retrieve available gallery fragment.
            Fragment galleryFragment = fragmentManager.findFragmentByTag(TAG_GALLERY);
            // instanceof rejects null, so dismissing when no gallery is open does nothing.
            if (galleryFragment instanceof ImageGalleryDialog) {
                ((ImageGalleryDialog) galleryFragment).dismiss();
            }
        }
    }

    @UiThread
    private void hideChannels() {
        // Called directly when no channel fragment exists, or after the delay once a removal has
        // committed.
        channelsContainer.setVisibility(View.GONE);
    }

    /**
     * Removes the channel list when one is attached and hides the container. It is reached from
     * onCloseChannels via triggerRemoveChannels.
     */
    @UiThread
    private void removeChannelsFragment() {
        // Check if screen has navigated to terminal stage
        FragmentManager fragmentManager = getChildFragmentManager();
        if (fragmentManager.isStateSaved()) {
            return;
        }
        // Check if channel fragment is available
        final Fragment channelsFragment = fragmentManager.findFragmentById(R.id.crisp_sdk_fragment_channels_placeholder);
        // With a fragment attached, the container stays visible until the removal commits and the
        // theme delay passes; with none, it is hidden at once.
        if (channelsFragment != null) {
            // Remove fragment
            final FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.remove(channelsFragment);
            transaction.runOnCommit(this::hideChannelsDelayed);
            transaction.commit();
        } else {
            hideChannels();
        }
    }

    @UiThread
    private void hideChannelsDelayed() {
        // The delay comes from the container's theme, with 150 ms used when motionDurationShort2
        // is not set.
        TypedArray themeAttr = channelsContainer.getContext().getTheme().obtainStyledAttributes(new int[]{
                com.google.android.material.R.attr.motionDurationShort2
        });
        int shortTime = themeAttr.getInt(0, 150);
        themeAttr.recycle();
        // Posted as a new method reference, not a stored task, so there is no field for a later
        // removeCallbacks to target, unlike the feedback and media panels.
        channelsContainer.postDelayed(this::hideChannels, shortTime);
    }

    @UiThread
    private void hideFeedback() {
        feedbackContainer.setVisibility(View.GONE);
    }

    @UiThread
    private void hideFeedbackDelayed() {
        TypedArray themeAttr = feedbackContainer.getContext().getTheme().obtainStyledAttributes(new int[]{
                com.google.android.material.R.attr.motionDurationMedium1
        });
        // 200 ms is the fallback when motionDurationMedium1 is absent from the theme.
        int longTime = themeAttr.getInt(0, 200);
        themeAttr.recycle();

        // Posting the stored task lets showFeedbackContainer cancel this exact hide with
        // removeCallbacks.
        feedbackContainer.postDelayed(hideFeedbackTask, longTime);
    }

    @UiThread
    private void hideMedia() {
        mediaContainer.setVisibility(View.GONE);
    }

    @UiThread
    private void hideMediaDelayed() {
        TypedArray themeAttr = mediaContainer.getContext().getTheme().obtainStyledAttributes(new int[]{
                com.google.android.material.R.attr.motionDurationMedium1
        });
        int longTime = themeAttr.getInt(0, 200);
        themeAttr.recycle();

        mediaContainer.postDelayed(hideMediaTask, longTime);
    }

    /**
     * Static entry point for onCloseChannels and other package code; it must be called on the UI
     * thread with a fragment whose view exists, since the hide touches channelsContainer.
     */
    @UiThread
    static void triggerRemoveChannels(ContentFragment fragment) {
        fragment.removeChannelsFragment();
    }

    @UiThread
    private void showChannelsContainer() {
        channelsContainer.setVisibility(View.VISIBLE);
    }

    @UiThread
    private void showFeedbackContainer() {
        // Cancelling first matters: if the panel is removed at t=0 its hide is due at about 200
        // ms; re-adding at 50 ms would otherwise show the panel and then have it hidden at 200 ms.
        feedbackContainer.removeCallbacks(hideFeedbackTask);
        feedbackContainer.setVisibility(View.VISIBLE);
    }

    @UiThread
    private void showMediaContainer() {
        mediaContainer.removeCallbacks(hideMediaTask);
        mediaContainer.setVisibility(View.VISIBLE);
    }

    @UiThread
    private void addFeedbackFragment() {
        // Retrieve fragment manager
        FragmentManager fragmentManager = getChildFragmentManager();
        // Check if screen has navigated to terminal stage
        if (fragmentManager.isStateSaved()) {
            return;
        }

        // Panel fragments are added without a tag, so they are found by their placeholder id.
        Fragment feedbackFragment = fragmentManager.findFragmentById(R.id.crisp_sdk_fragment_feedback_placeholder);
        if (feedbackFragment == null) {
            // Insert feedback fragment
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(R.id.crisp_sdk_fragment_feedback_placeholder, new FeedbackFragment());
            // The container becomes visible only after the fragment is actually in it.
            transaction.runOnCommit(this::showFeedbackContainer);
            transaction.commit();
        } else {
            // A fragment is already attached, so only the container is made visible.
            feedbackContainer.setVisibility(View.VISIBLE);
        }
    }

    @UiThread
    private void removeFeedbackFragment() {
        // Retrieve fragment manager
        FragmentManager fragmentManager = getChildFragmentManager();
        // Check if screen has navigated to terminal stage
        if (fragmentManager.isStateSaved()) {
            return;
        }
        // Check if feedback fragment is available
        Fragment feedbackFragment = fragmentManager.findFragmentById(R.id.crisp_sdk_fragment_feedback_placeholder);
        if (feedbackFragment != null) {
            // Remove fragment
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.remove(feedbackFragment);
            // The container hides only after the removal commits plus the theme delay, through the
            // cancellable stored task.
            transaction.runOnCommit(this::hideFeedbackDelayed);
            transaction.commit();
        } else {
            hideFeedback();
        }
    }

    @UiThread
    private void showChannelList(List<ChannelItem> items) {
        // Retrieve fragment manager
        FragmentManager fragmentManager = getChildFragmentManager();
        // Check if screen has navigated to terminal stage
        if (fragmentManager.isStateSaved()) {
            return;
        }
        // Check if channel fragment is available
        final Fragment channelsFragment = fragmentManager.findFragmentById(R.id.crisp_sdk_fragment_channels_placeholder);
        // A new ChannelsFragment is built with these items only when none is attached; with one
        // already present, these items are not passed to it and only the container is made
        // visible.
        if (channelsFragment == null) {
            // Insert channels fragment
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(R.id.crisp_sdk_fragment_channels_placeholder, new ChannelsFragment(items));
            transaction.runOnCommit(this::showChannelsContainer);
            transaction.commit();
        } else {
            channelsContainer.setVisibility(View.VISIBLE);
        }
    }

    private boolean isFeedbackShown() {
        // Shown means a fragment is attached to the placeholder; the container's visibility is not
        // consulted.
        return getChildFragmentManager().findFragmentById(R.id.crisp_sdk_fragment_feedback_placeholder) != null;
    }

    /**
     * Used both when a file is sent and when an animation is sent. Either one closes the media panel,
     * with the delayed hide when a fragment was attached.
     */
    private void removeMediaFragment() {
        // Retrieve fragment manager
        FragmentManager fragmentManager = getChildFragmentManager();
        // Check if screen has navigated to terminal stage
        if (fragmentManager.isStateSaved()) {
            return;
        }
        // Check if media fragment is available
        Fragment mediaFragment = fragmentManager.findFragmentById(R.id.crisp_sdk_fragment_media_placeholder);
        // Both the file and animation events end here, so sending either closes the panel the same
        // way.
        if (mediaFragment != null) {
            // Remove fragment
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.remove(mediaFragment);
            transaction.runOnCommit(this::hideMediaDelayed);
            transaction.commit();
        } else {
            hideMedia();
        }
    }

    private boolean isMediaShown() {
        // Attachment, not container visibility, decides what toggleMedia does.
        return getChildFragmentManager().findFragmentById(R.id.crisp_sdk_fragment_media_placeholder) != null;
    }

    @UiThread
    private void addMediaFragment() {
        // Retrieve fragment manager
        FragmentManager fragmentManager = getChildFragmentManager();
        // Check if screen has navigated to terminal stage
        if (fragmentManager.isStateSaved()) {
            return;
        }
        // Check if media fragment is available
        Fragment mediaFragment = fragmentManager.findFragmentById(R.id.crisp_sdk_fragment_media_placeholder);
        if (mediaFragment == null) {
            // Insert media fragment
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            // The media panel is added untagged and found later by its placeholder id, like
            // feedback and channels.
            transaction.add(R.id.crisp_sdk_fragment_media_placeholder, new MediaFragment());
            transaction.runOnCommit(this::showMediaContainer);
            transaction.commit();
        } else {
            mediaContainer.setVisibility(View.VISIBLE);
        }
    }

    /*
     | Configuration
     */

    @UiThread
    private void toggleFeedback() {
        // Removing and adding both skip silently after the state is saved, so the toggle can do
        // nothing.
        if (isFeedbackShown()) {
            removeFeedbackFragment();
        } else {
            addFeedbackFragment();
        }
    }

    @UiThread
    private void toggleMedia() {
        if (isMediaShown()) {
            removeMediaFragment();
        } else {
            addMediaFragment();
        }
    }

    /**
     * With stored id A, a settings event that resolves a different id B dismisses the info dialog
     * and recreates the ChatActivity; resolving A again just reapplies settings. Non-ChatActivity
     * hosts only get the first recording.
     */
    @UiThread
    private void applyThemeChange() {
        // requireContext throws when detached; onCreateView and the availability-checked settings
        // handler are the callers.
        Context context = requireContext();

        if (themeId == 0) {
            // Store current theme
            themeId = ThemeUtils.getThemeId(context);
        } else {
            Activity activity = getActivity();

            if (activity instanceof ChatActivity) {
                // Update on theme change
                if (ThemeUtils.getThemeId(context) != themeId) {
                    // Dismiss opened dialog before destroying the activity
                    dismissDialog();
                    activity.recreate();
                } else {
                    ((ChatActivity) activity)
                            .applySettings();
                }
            }
        }
    }

    /*
     | Dialog
     */

    @UiThread
    private void showDialog(final Runnable action) {
        // The error dialog belongs to the parent manager, so it sits beside this fragment rather
        // than among its children.
        if (FragmentUtils.isAvailable(this)) {
            final FragmentManager fragmentManager = getParentFragmentManager();
            if (fragmentManager.isStateSaved()) {
                return;
            }
            // Remove existing
            removeDialog(fragmentManager);
            // Create error dialog
            final ChatStartupErrorDialog errorFragment =
                    ChatStartupErrorDialog.newInstance(new ChatStartupErrorDialog.Listener() {

                        @Override
                        public void onRetry() {
                            // Retry delegates to the action carried by the RetryException.
                            // Dismissing the dialog finishes the whole host activity, whatever its
                            // type.
                            action.run();
                        }

                        @Override
                        public void onDismiss() {
                            // The activity may already be gone when the dialog is dismissed, hence
                            // the null check.
                            final Activity activity = ContentFragment.this.getActivity();
                            if (activity != null) {
                                activity.finish();
                            }
                        }

                    });
            // Show the error dialogue
            errorFragment.show(fragmentManager, TAG_DIALOG);
        }
    }

    @UiThread
    private void dismissDialog() {
        // isAdded is used rather than FragmentUtils.isAvailable, so this also runs before
        // applyThemeChange recreates the activity.
        if (ContentFragment.this.isAdded()) {
            // Acquire the fragment manager
            final FragmentManager fragmentManager = ContentFragment.this.getParentFragmentManager();
            if (fragmentManager.isStateSaved()) {
                return;
            }
            final DialogFragment dialogFragment = (DialogFragment) fragmentManager.findFragmentByTag(TAG_DIALOG);
            // Only the info dialog is dismissed; a startup-error dialog under the same tag stays
            // until the user acts on it.
            if (dialogFragment instanceof InfoDialog) {
                // Dismiss visible dialog
                dialogFragment.dismiss();
            }
        }
    }

    @UiThread
    private void showInfoDialog() {
        // Retrieve parent fragment manager
        final FragmentManager fragmentManager = ContentFragment.this.getParentFragmentManager();
        // Runs on every onCreateView, including after recreation, and replaces whatever dialog
        // holds TAG_DIALOG. onSessionUpdated dismisses it again.
        removeDialog(fragmentManager);
        // Paired with dismissDialog in onSessionUpdated, which removes this dialog once a session
        // update arrives.
        InfoDialog.newInstance()
                .show(fragmentManager, TAG_DIALOG);
    }

    /*
     | Events
     */

    @UiThread
    private void onDebugClick(View view) {
        if (FragmentUtils.isAvailable(this)) {
            // Shown with no tag, so removeDialog and dismissDialog never see the debug dialog.
            DebugDialog.newInstance().show(getParentFragmentManager(), null);
        }
    }

}
