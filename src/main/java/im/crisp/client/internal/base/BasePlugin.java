/*
 * A Markwon plugin that renders commonmark soft line breaks in chat text as real line breaks.
 */
package im.crisp.client.internal.base;

import androidx.annotation.NonNull;

import io.noties.markwon.AbstractMarkwonPlugin;
import io.noties.markwon.MarkwonVisitor;

import org.commonmark.node.SoftLineBreak;

/**
 * The first plugin of the chat text renderer: a single line break in a message shows as a line
 * break, as it was typed.
 */
public final class BasePlugin extends AbstractMarkwonPlugin {

    private BasePlugin() {
    }

    @NonNull
    public static BasePlugin create() {
        return new BasePlugin();
    }

    @Override
    public void configureVisitor(@NonNull MarkwonVisitor.Builder builder) {
        // ensureNewLine adds a newline unless the output already ends with one, so two typed lines
        // stay two lines.
        builder.on(SoftLineBreak.class, (visitor, softLineBreak) -> visitor.ensureNewLine());
    }
}
