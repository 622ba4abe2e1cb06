/*
 * Markwon plugin that adds smiley spans and colored text to rendered markdown. processMarkdown
 * stores the trimmed markdown length in a SmileySpanAdder, which CorePlugin then calls for each
 * piece of added text. The adder asks ConnectionEvent for smiley spans in that text and shifts
 * them to builder positions. The '$' color syntax comes from ParserExtension, and visitColor puts
 * each ColorNode's color into render props for ForegroundColorSpanFactory, with defaultColor as
 * the fallback.
 */
package im.crisp.client.internal.extension;

import android.content.Context;
import android.graphics.Color;

import androidx.annotation.NonNull;

import java.lang.ref.WeakReference;
import java.util.Collections;

import im.crisp.client.internal.color.ColorNode;
import im.crisp.client.internal.color.ForegroundColorSpanFactory;
import im.crisp.client.internal.color.SpanKeys;
import im.crisp.client.internal.link.LinkResolver;
import im.crisp.client.internal.smiley.ConnectionEvent;
import im.crisp.client.internal.smiley.SmileySpan;

import io.noties.markwon.AbstractMarkwonPlugin;
import io.noties.markwon.MarkwonConfiguration;
import io.noties.markwon.MarkwonPlugin;
import io.noties.markwon.MarkwonSpansFactory;
import io.noties.markwon.MarkwonVisitor;
import io.noties.markwon.SpannableBuilder;
import io.noties.markwon.core.CorePlugin;

import org.commonmark.parser.Parser;

public final class SmileyPlugin extends AbstractMarkwonPlugin {
    private final SmileySpanAdder adder;
    private final boolean linkImages;
    /**
     * Used as the default color for ColorNode spans.
     */
    private int defaultColor;

    private static final class SmileySpanAdder implements CorePlugin.OnTextAddedListener {
        /**
         * Weak, so the plugin does not keep the context alive; once it is cleared, no smiley spans
         * are added.
         */
        private final WeakReference<Context> contextRef;
        /**
         * Trimmed length of the whole markdown being rendered, set before parsing; onTextAdded
         * only passes it on.
         */
        private int textLength;

        private SmileySpanAdder(Context context) {
            this.contextRef = new WeakReference<>(context);
        }

        private void setTextLength(int textLength) {
            this.textLength = textLength;
        }

        @Override
        public void onTextAdded(@NonNull MarkwonVisitor visitor, @NonNull String text, int start) {
            SpannableBuilder builder = visitor.builder();
            Context context = this.contextRef.get();
            if (context != null) {
                for (SmileySpan smileySpan : ConnectionEvent.getSmileySpans(context, text, this.textLength)) {
                    // Span offsets come back relative to the added text; adding start moves them
                    // into the builder, e.g. a smiley at 2..4 in text added at 10 covers 12..14.
                    builder.setSpan(smileySpan.getSpan(), smileySpan.getStart() + start, smileySpan.getEnd() + start, smileySpan.getFlags());
                }
            }
        }
    }

    private SmileyPlugin(Context context, int defaultColor, boolean linkImages) {
        this.adder = new SmileySpanAdder(context);
        this.defaultColor = defaultColor;
        this.linkImages = linkImages;
    }

    /**
     * The factory methods differ only in defaults: white for the color and false for image linking
     * when not given.
     */
    public static SmileyPlugin create(@NonNull Context context) {
        return new SmileyPlugin(context, Color.WHITE, false);
    }

    public static SmileyPlugin createConfigured(@NonNull Context context, int defaultColor, boolean linkImages) {
        return new SmileyPlugin(context, defaultColor, linkImages);
    }

    public static SmileyPlugin createWithEnabled(@NonNull Context context, boolean linkImages) {
        return new SmileyPlugin(context, Color.WHITE, linkImages);
    }

    public static SmileyPlugin createWithTheme(@NonNull Context context, int defaultColor) {
        return new SmileyPlugin(context, defaultColor, false);
    }

    private void attachListener(@NonNull CorePlugin corePlugin) {
        corePlugin.addOnTextAddedListener(this.adder);
    }

    @Override
    public void configure(@NonNull MarkwonPlugin.Registry registry) {
        // Needs CorePlugin present, since the adder is registered as its text-added listener.
        registry.require(CorePlugin.class, plugin -> attachListener(plugin));
    }

    @Override
    public void configureConfiguration(@NonNull MarkwonConfiguration.Builder builder) {
        builder.linkResolver(new LinkResolver());
    }

    @Override
    public void configureParser(Parser.Builder builder) {
        // linkImages turns on ImageLinkProcessor in ParserExtension.
        builder.extensions(Collections.singleton(ParserExtension.create(this.linkImages)));
    }

    @Override
    public void configureSpansFactory(MarkwonSpansFactory.Builder builder) {
        builder.setFactory(ColorNode.class, new ForegroundColorSpanFactory(this.defaultColor));
    }

    @Override
    public void configureVisitor(MarkwonVisitor.Builder builder) {
        builder.on(ColorNode.class, (visitor, node) -> visitColor(visitor, node));
    }

    @Override
    public String processMarkdown(@NonNull String markdown) {
        // Must run before super.processMarkdown so the adder holds this render's length while
        // visiting; e.g. "  hi " stores 2.
        this.adder.setTextLength(markdown.trim().length());
        return super.processMarkdown(markdown);
    }

    private static void visitColor(@NonNull MarkwonVisitor visitor, @NonNull ColorNode colorNode) {
        // Start offset taken before the children are written, so the span covers exactly their
        // text.
        int length = visitor.length();
        visitor.visitChildren(colorNode);
        // Set before the span call, because ForegroundColorSpanFactory reads this prop when it
        // creates the span.
        SpanKeys.colorKey.set(visitor.renderProps(), colorNode.getColor());
        visitor.setSpansForNodeOptional(colorNode, length);
    }
}
