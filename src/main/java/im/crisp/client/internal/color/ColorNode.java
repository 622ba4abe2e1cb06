/*
 * Commonmark node for coloured inline text: PATTERN recognises the markup, the node keeps the
 * parsed colour as an int, and its children hold the text, which may not contain a dollar sign.
 */
package im.crisp.client.internal.color;

import org.commonmark.node.CustomNode;

import java.util.regex.Pattern;

/**
 * Text in a colour, typed as {@code $[red]some text$} or {@code $[#ff8800]some text$}. Its
 * children are the coloured text.
 */
public final class ColorNode extends CustomNode {
    /**
     * Group 1 is the colour (a name or #rrggbb), group 2 the text.
     */
    public static final Pattern PATTERN = Pattern.compile("^\\$\\[(#?\\w+)\\]([^$]+)\\$");

    private final int color;

    public ColorNode(int color) {
        this.color = color;
    }

    public int getColor() {
        return color;
    }
}
