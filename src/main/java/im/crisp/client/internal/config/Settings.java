/*
 * Holds process-wide settings in static fields, so any code can set or read them without an
 * instance. Only the website id is required: reading it before setWebsiteId throws, while the two
 * addresses may stay null.
 */
package im.crisp.client.internal.config;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import im.crisp.client.internal.errors.UnavailableException;

/**
 * The SDK's settings: the website it chats for, the address of the chat relay and that of its avatars and images.
 */
public final class Settings {

    @Nullable
    private static String websiteId;

    @Nullable
    private static String relayUrl;

    @Nullable
    private static String imageUrl;

    private Settings() {
    }

    @NonNull
    public static String getWebsiteId() throws UnavailableException {
        // Throws UnavailableException instead of returning null, so every caller that needs the id
        // must handle it being unset.
        if (websiteId == null) {
            throw new UnavailableException("website");
        }
        return websiteId;
    }

    /**
     * Passing null clears the id, after which getWebsiteId throws again.
     */
    public static void setWebsiteId(@Nullable String websiteId) {
        Settings.websiteId = websiteId;
    }

    /**
     * Returns the relay's WebSocket address (e.g. {@code ws://host:port/}), or null until set.
     */
    @Nullable
    public static String getRelayUrl() {
        return relayUrl;
    }

    public static void setRelayUrl(@Nullable String relayUrl) {
        Settings.relayUrl = relayUrl;
    }

    /**
     * Returns the address that serves avatars and root-relative images (e.g. {@code http://host:port/}), or null
     * until set: then the relay's address made http serves them.
     */
    @Nullable
    public static String getImageUrl() {
        return imageUrl;
    }

    public static void setImageUrl(@Nullable String imageUrl) {
        Settings.imageUrl = imageUrl;
    }
}
