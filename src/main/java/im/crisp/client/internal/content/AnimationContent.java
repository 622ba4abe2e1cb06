/*
 * Animated image message content read by Gson, holding the animation's address and MIME type; it
 * is never pending.
 */
package im.crisp.client.internal.content;

import androidx.annotation.Nullable;

import java.net.URL;

public final class AnimationContent extends MessageContent {

    private URL url;

    /**
     * MIME type, e.g. "image/gif".
     */
    private String type;

    private AnimationContent() {
    }

    @Nullable
    public URL getUrl() {
        return url;
    }

    public String getType() {
        return type;
    }
}
