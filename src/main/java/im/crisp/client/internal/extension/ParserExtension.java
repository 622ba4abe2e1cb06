package im.crisp.client.internal.extension;

import androidx.annotation.NonNull;

import im.crisp.client.internal.media.ImageLinkProcessor;

import zd.d_2;

/**
 * The enabled flag controls only image-link wrapping. Color parsing is always registered.
 */
final class ParserExtension implements d_2.c_2 {
    private final boolean enabled;

    private ParserExtension(boolean enabled) {
        this.enabled = enabled;
    }

    static td.a_2 create(boolean enabled) {
        return new ParserExtension(enabled);
    }

    @Override
    public void extend(@NonNull d_2.b_2 builder) {
        builder.k(ColorInlineParser::new);
        if (this.enabled) {
            builder.l(new ImageLinkProcessor());
        }
    }
}
