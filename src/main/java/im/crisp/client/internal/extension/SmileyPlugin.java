package im.crisp.client.internal.extension;

import android.content.Context;

import androidx.annotation.NonNull;

import java.lang.ref.WeakReference;
import java.util.Collections;

import im.crisp.client.internal.color.ColorNode;
import im.crisp.client.internal.color.ForegroundColorSpanFactory;
import im.crisp.client.internal.color.SpanKeys;
import im.crisp.client.internal.link.LinkResolver;
import im.crisp.client.internal.smiley.ConnectionEvent;
import im.crisp.client.internal.smiley.SmileySpan;

import ya.g_2;
import ya.i_2;
import ya.j_2;
import ya.l_2;
import ya.u_2;

import zd.d_2;

public final class SmileyPlugin extends ya.a_2 {
    private final SmileySpanAdder adder;
    private final boolean enableSmileys;
    /**
     * Used as the default color for ColorNode spans, with -1 meaning opaque white.
     */
    private int smileyTheme;

    /**
     * Holds the context weakly. Once it is collected, text is added without smiley spans.
     */
    private static final class SmileySpanAdder implements za.a_2.p_2 {
        private final WeakReference<Context> contextRef;
        private int textSize;

        private SmileySpanAdder(Context context) {
            this.contextRef = new WeakReference<>(context);
        }

        private void setTextSize(int textSize) {
            this.textSize = textSize;
        }

        @Override
        public void onTextAdded(@NonNull l_2 visitor, @NonNull String text, int start) {
            u_2 builder = visitor.r();
            Context context = this.contextRef.get();
            if (context != null) {
                for (SmileySpan smileySpan : ConnectionEvent.getSmileySpans(context, text, this.textSize)) {
                    // Smiley offsets are relative to the added text, so start shifts them into the
                    // whole output.
                    builder.j(smileySpan.getSpan(), smileySpan.getStart() + start, smileySpan.getEnd() + start, smileySpan.getFlags());
                }
            }
        }
    }

    private SmileyPlugin(Context context, int smileyTheme, boolean enableSmileys) {
        this.adder = new SmileySpanAdder(context);
        this.smileyTheme = smileyTheme;
        this.enableSmileys = enableSmileys;
    }

    public static SmileyPlugin create(@NonNull Context context) {
        return new SmileyPlugin(context, -1, false);
    }

    public static SmileyPlugin createConfigured(@NonNull Context context, int smileyTheme, boolean enableSmileys) {
        return new SmileyPlugin(context, smileyTheme, enableSmileys);
    }

    public static SmileyPlugin createWithEnabled(@NonNull Context context, boolean enableSmileys) {
        return new SmileyPlugin(context, -1, enableSmileys);
    }

    public static SmileyPlugin createWithTheme(@NonNull Context context, int smileyTheme) {
        return new SmileyPlugin(context, smileyTheme, false);
    }

    private void attachListener(@NonNull za.a_2 corePlugin) {
        // Registers the adder as a text-added listener on the core plugin.
        corePlugin.e(this.adder);
    }

    @Override
    public void configure(@NonNull i_2.b_2 registry) {
        registry.b(za.a_2.class, plugin -> attachListener((za.a_2) plugin));
    }

    @Override
    public void configureConfiguration(@NonNull g_2.b_2 builder) {
        builder.k(new LinkResolver());
    }

    @Override
    public void configureParser(d_2.b_2 builder) {
        // enableSmileys is what turns on ImageLinkProcessor in ParserExtension.
        builder.i(Collections.singleton(ParserExtension.create(this.enableSmileys)));
    }

    @Override
    public void configureSpansFactory(j_2.a_2 builder) {
        builder.b(ColorNode.class, new ForegroundColorSpanFactory(this.smileyTheme));
    }

    @Override
    public void configureVisitor(l_2.b_2 builder) {
        builder.a(ColorNode.class, (visitor, node) -> visitColor(visitor, (ColorNode) node));
    }

    @Override
    public String processMarkdown(@NonNull String markdown) {
        // The value handed to smiley lookup is the trimmed markdown length. The adder keeps only
        // the most recent call's value, so renders sharing this plugin share it.
        this.adder.setTextSize(markdown.trim().length());
        return super.processMarkdown(markdown);
    }

    private static void visitColor(@NonNull l_2 visitor, @NonNull ColorNode colorNode) {
        // Length is read before visiting children, so the range passed on starts at this node's
        // text.
        int length = visitor.length();
        visitor.n(colorNode);
        // The color is set after the children are visited and before the span is applied.
        SpanKeys.colorKey.e(visitor.s(), Integer.valueOf(colorNode.getColor()));
        visitor.u(colorNode, length);
    }
}
