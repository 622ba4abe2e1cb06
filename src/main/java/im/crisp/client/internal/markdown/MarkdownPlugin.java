package im.crisp.client.internal.markdown;

import android.content.Context;
import android.graphics.Color;

import androidx.annotation.NonNull;

import im.crisp.client.internal.media.ImageNodeVisitor;
import im.crisp.client.internal.media.ImageSpanFactory;
import im.crisp.client.internal.media.LinkConfigPlugin;
import im.crisp.client.internal.media.VideoNode;

import java.lang.ref.WeakReference;

import org.commonmark.node.n_2;

import ya.g_2;
import ya.j_2;
import ya.l_2;

import za.c_2;

/**
 * Holds the context weakly, so once the context has been collected, configureSpansFactory hands a
 * null context to ImageSpanFactory.
 */
public final class MarkdownPlugin extends ya.a_2 {
    private final WeakReference<Context> contextRef;
    private final int linkColor;
    private final int quoteColor;
    private final int textColor;

    public MarkdownPlugin(Context context, int textColor, int linkColor) {
        this.contextRef = new WeakReference<>(context);
        this.textColor = textColor;
        this.linkColor = linkColor;
        // Text color at alpha 51 of 255 (20%). For example, 0xFF336699 gives 0x33336699.
        this.quoteColor = Color.argb(51, Color.red(textColor), Color.green(textColor), Color.blue(textColor));
    }

    public static MarkdownPlugin create(Context context) {
        // -1 is 0xFFFFFFFF, opaque white, for both colors. The quote color is then white at 20%.
        return new MarkdownPlugin(context, -1, -1);
    }

    public static MarkdownPlugin createWithColors(Context context, int textColor, int linkColor) {
        return new MarkdownPlugin(context, textColor, linkColor);
    }

    @Override
    public void configureConfiguration(@NonNull g_2.b_2 builder) {
        builder.j(new LinkConfigPlugin());
    }

    @Override
    public void configureSpansFactory(@NonNull j_2.a_2 builder) {
        // One factory is shared by plain images and VideoNode. ImageNodeVisitor looks the factory
        // up under VideoNode for both kinds.
        ImageSpanFactory imageSpanFactory = new ImageSpanFactory(this.contextRef.get());
        builder.b(n_2.class, imageSpanFactory);
        builder.b(VideoNode.class, imageSpanFactory);
    }

    @Override
    public void configureTheme(@NonNull c_2.a_2 builder) {
        builder.H(0).I(this.linkColor).y(this.quoteColor).G(this.textColor).C(this.quoteColor).F(this.textColor).D(this.quoteColor);
    }

    @Override
    public void configureVisitor(@NonNull l_2.b_2 builder) {
        // The same visitor instance handles both node classes.
        ImageNodeVisitor imageNodeVisitor = new ImageNodeVisitor();
        builder.a(n_2.class, imageNodeVisitor);
        builder.a(VideoNode.class, imageNodeVisitor);
    }
}
