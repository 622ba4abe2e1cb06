/*
 * Implements every CrispBus.Listener callback as an empty body, so each panel's anonymous listener
 * overrides only the events it reacts to. ChatFragment overrides the message and settings
 * callbacks, HeaderFragment onSessionUpdated, HelpdeskFragment onHelpdeskArticleSearched and
 * MediaFragment onMediaAnimationListed. Every other event is silently ignored. A method added to
 * the listener interface needs an empty body here as well, or those concrete anonymous subclasses
 * stop compiling.
 */
package im.crisp.client.internal.ui;

import im.crisp.client.internal.bus.CrispBus;
import im.crisp.client.internal.channels.ChannelList.ChannelItem;
import im.crisp.client.internal.content.AnimationContent;
import im.crisp.client.internal.content.FileContent;
import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.data.ContactSettings;
import im.crisp.client.internal.inbound.BucketUrlUploadGeneratedEvent;
import im.crisp.client.internal.inbound.HelpdeskArticleSearchedEvent;
import im.crisp.client.internal.inbound.HelpdeskArticleSuggestedEvent;
import im.crisp.client.internal.inbound.MediaAnimationListedEvent;
import im.crisp.client.internal.network.events.inbound.SessionJoinedEvent;
import im.crisp.client.internal.network.events.inbound.SettingsEvent;

import java.util.List;

/**
 * A bus listener that ignores every event: the panels override only those they show.
 */
abstract class EmptyBusListener implements CrispBus.Listener {
    /**
     * The empty bodies are what make an event a no-op for any panel that doesn't override it, so a
     * panel that should react to an event must override it explicitly.
     */
    @Override public void onStarted() {}
    @Override public void onUiEvent(FileContent event) {}
    @Override public void onAttachment(FileContent attachment) {}
    @Override public void onContentUpdate(AnimationContent update) {}
    @Override public void onMessageRemoved(ChatMessage message) {}
    @Override public void onContactFieldRequested(ContactSettings.Field field) {}
    @Override public void onBucketUrlUploadGenerated(BucketUrlUploadGeneratedEvent event) {}
    @Override public void onHelpdeskResult(HelpdeskArticleSearchedEvent.Result result) {}
    @Override public void onHelpdeskArticleSearched(HelpdeskArticleSearchedEvent event) {}
    @Override public void onHelpdeskArticleSuggested(HelpdeskArticleSuggestedEvent event) {}
    @Override public void onMediaAnimationListed(MediaAnimationListedEvent event) {}
    /**
     * HeaderFragment's override rebinds the avatar from this event.
     */
    @Override public void onSessionUpdated(SessionJoinedEvent event) {}
    /**
     * ChatFragment's override passes the settings to its message adapter.
     */
    @Override public void onSettings(SettingsEvent event) {}
    @Override public void onCommand(String title, String url) {}
    @Override public void onError(Throwable e) {}
    @Override public void onEntries(List<ChannelItem> entries) {}
    @Override public void onMediaToggled(boolean visible) {}
    @Override public void onStopped() {}
    @Override public void onMessageSent(ChatMessage message) {}
    @Override public void onMessagesRead(List<Long> fingerprints) {}
    @Override public void onFeedbackToggled(boolean visible) {}
    @Override public void onCloseChannels() {}
    @Override public void onMessageAdded(ChatMessage message) {}
    @Override public void onOpenHelpdesk() {}
    @Override public void onMessageUpdated(ChatMessage message) {}
    @Override public void onUploadRejected() {}
    @Override public void onMessageStale(ChatMessage message) {}
    @Override public void onOffline() {}
    @Override public void onMessageSending(ChatMessage message) {}
    @Override public void onPurge() {}
    @Override public void onMessageChanged(ChatMessage message) {}
    @Override public void onOpenGame() {}
    @Override public void onDismissGallery() {}
    @Override public void onIdle() {}
    @Override public void onResumed() {}
    @Override public void onReset() {}
}
