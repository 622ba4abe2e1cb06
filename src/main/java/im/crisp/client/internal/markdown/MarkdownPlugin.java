/*
 * Markwon plugin that themes markdown from a text color and a link color and routes images and
 * videos through the media classes. Image and VideoNode share one ImageSpanFactory and one
 * ImageNodeVisitor. Image destinations pass through LinkConfigPlugin before the visitor hands them
 * to the factory. Quote and code backgrounds use a translucent form of the text color.
 */
package im.crisp.client.internal.markdown;

import android.content.Context;
import android.graphics.Color;

import androidx.annotation.NonNull;

import im.crisp.client.internal.media.ImageNodeVisitor;
import im.crisp.client.internal.media.ImageSpanFactory;
import im.crisp.client.internal.media.LinkConfigPlugin;
import im.crisp.client.internal.media.VideoNode;

import java.lang.ref.WeakReference;

import io.noties.markwon.AbstractMarkwonPlugin;
import io.noties.markwon.MarkwonConfiguration;
import io.noties.markwon.MarkwonSpansFactory;
import io.noties.markwon.MarkwonVisitor;
import io.noties.markwon.core.MarkwonTheme;

import org.commonmark.node.Image;

public final class MarkdownPlugin extends AbstractMarkwonPlugin {
    /**
     * Weak so the plugin does not hold the context; it is read only when span factories are
     * configured.
     */
    private final WeakReference<Context> contextRef;
    private final int linkColor;
    private final int quoteColor;
    private final int textColor;

    public MarkdownPlugin(Context context, int textColor, int linkColor) {
        this.contextRef = new WeakReference<>(context);
        this.textColor = textColor;
        this.linkColor = linkColor;
        // Alpha 51 of 255 is 20%: text 0xFF000000 gives 0x33000000.
        this.quoteColor = Color.argb(51, Color.red(textColor), Color.green(textColor), Color.blue(textColor));
    }

    public static MarkdownPlugin create(Context context) {
        // Opaque white for both colors. The quote color is then white at 20%.
        return new MarkdownPlugin(context, Color.WHITE, Color.WHITE);
    }

    public static MarkdownPlugin createWithColors(Context context, int textColor, int linkColor) {
        return new MarkdownPlugin(context, textColor, linkColor);
    }

    @Override
    public void configureConfiguration(@NonNull MarkwonConfiguration.Builder builder) {
        builder.imageDestinationProcessor(new LinkConfigPlugin());
    }

    @Override
    public void configureSpansFactory(@NonNull MarkwonSpansFactory.Builder builder) {
        // One factory serves both node types; ImageNodeVisitor looks up the VideoNode entry for
        // either.
        ImageSpanFactory imageSpanFactory = new ImageSpanFactory(this.contextRef.get());
        builder.setFactory(Image.class, imageSpanFactory);
        builder.setFactory(VideoNode.class, imageSpanFactory);
    }

    @Override
    public void configureTheme(@NonNull MarkwonTheme.Builder builder) {
        // Heading break height 0 removes the rule under headings; code keeps the text color over
        // the translucent quote tint.
        builder.headingBreakHeight(0).linkColor(this.linkColor).blockQuoteColor(this.quoteColor).codeTextColor(this.textColor).codeBackgroundColor(this.quoteColor).codeBlockTextColor(this.textColor).codeBlockBackgroundColor(this.quoteColor);
    }

    @Override
    public void configureVisitor(@NonNull MarkwonVisitor.Builder builder) {
        ImageNodeVisitor imageNodeVisitor = new ImageNodeVisitor();
        builder.on(Image.class, imageNodeVisitor);
        builder.on(VideoNode.class, imageNodeVisitor);
    }
}
