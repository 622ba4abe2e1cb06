/*
 * Passes image destinations through unchanged, so relative or unusual URLs reach the loader
 * exactly as the markdown wrote them.
 */
package im.crisp.client.internal.media;

import androidx.annotation.NonNull;

import io.noties.markwon.image.destination.ImageDestinationProcessor;

/**
 * The image destination processor of chat text: a destination is loaded as it was written.
 */
public final class LinkConfigPlugin extends ImageDestinationProcessor {
    @NonNull
    @Override
    public String process(@NonNull String destination) {
        return destination;
    }
}
