/*
 * Carries the website settings sent under the name "settings": site id and name, theme colour
 * name, welcome variant, contact settings, and two feature flags, all read through getters. The
 * field initializers are the defaults: message status shows, the game is off, welcome is 0 and
 * contact is an empty ContactSettings.
 */
package im.crisp.client.internal.network.events.inbound;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import im.crisp.client.internal.data.ContactSettings;
import im.crisp.client.internal.events.InboundEvent;

/**
 * The website's chat settings.
 */
public final class SettingsEvent extends InboundEvent {

    public static final String NAME = "settings";

    /**
     * Public and mutable, unlike the other fields, which only have getters.
     */
    @NonNull
    public ContactSettings contact = new ContactSettings();

    private String websiteId;

    /**
     * The website's name, shown as the author of its local messages.
     */
    @Nullable
    private String name;

    /**
     * Theme colour name, e.g. "blue".
     */
    @Nullable
    private String themeColor;

    /**
     * Variant of the welcome message: 0 (default) to 5.
     */
    private int welcome;

    private boolean game;

    /**
     * Starts true, so status shows unless the settings turn it off.
     */
    private boolean messageStatus = true;

    public SettingsEvent() {
        super(NAME);
    }

    public String getWebsiteId() {
        return websiteId;
    }

    @Nullable
    public String getWebsiteName() {
        return name;
    }

    @Nullable
    public String getThemeColor() {
        return themeColor;
    }

    public int getWelcome() {
        return welcome;
    }

    public boolean isGameEnabled() {
        return game;
    }

    public boolean showsMessageStatus() {
        return messageStatus;
    }
}
