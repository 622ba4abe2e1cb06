package im.crisp.client.internal.config;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import im.crisp.client.internal.errors.UnavailableException;

/**
 * The SDK's settings: the website it chats for and the address of the chat relay.
 */
public final class Settings {

    @Nullable
    private static String websiteId;

    @Nullable
    private static String relayUrl;

    private Settings() {
    }

    @NonNull
    public static String getWebsiteId() throws UnavailableException {
        if (websiteId == null) {
            throw new UnavailableException("website");
        }
        return websiteId;
    }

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
}
