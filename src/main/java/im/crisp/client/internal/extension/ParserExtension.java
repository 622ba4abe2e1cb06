/*
 * Plugs the '$' color inline parser into each commonmark parser built with it and, when the flag
 * is set, adds the image-wrapping post-processor.
 */
package im.crisp.client.internal.extension;

import androidx.annotation.NonNull;

import im.crisp.client.internal.media.ImageLinkProcessor;

import org.commonmark.Extension;
import org.commonmark.parser.Parser;

final class ParserExtension implements Parser.ParserExtension {
    private final boolean enabled;

    private ParserExtension(boolean enabled) {
        this.enabled = enabled;
    }

    static Extension create(boolean enabled) {
        return new ParserExtension(enabled);
    }

    @Override
    public void extend(@NonNull Parser.Builder builder) {
        // Installed whatever the flag; the flag controls only the post-processor.
        builder.inlineParserFactory(ColorInlineParser::new);
        if (this.enabled) {
            builder.postProcessor(new ImageLinkProcessor());
        }
    }
}
