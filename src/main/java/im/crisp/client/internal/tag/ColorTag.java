/*
 * Represents one colour tag parsed by PATTERN and turns it into a commonmark node. Only a tag
 * whose opening and closing colours match, ignoring case, and whose colour Color.parseColor
 * accepts becomes a ColorNode with a single Text child. Every other tag is rebuilt as literal
 * text.
 */
package im.crisp.client.internal.tag;

import android.graphics.Color;

import androidx.annotation.NonNull;

import im.crisp.client.internal.color.ColorNode;

import java.util.regex.Pattern;

import org.commonmark.node.Node;
import org.commonmark.node.Text;

/**
 * Text in a colour between an opening and a closing tag: {@code $[red]some text[/red]$}.
 */
public final class ColorTag {
    /**
     * Group 1 is the opening colour, group 2 the text, group 3 the closing colour.
     */
    public static final Pattern PATTERN = Pattern.compile("^\\$\\[(#?\\w+)\\]([^$]+?)\\[/(#?\\w+)\\]\\$");

    /**
     * The first capture of PATTERN, kept as typed, such as "red" or "#ff0000".
     */
    private final String color;
    private final String text;
    private final String closingColor;

    public ColorTag(@NonNull String color, @NonNull String text, @NonNull String closingColor) {
        this.color = color;
        this.text = text;
        this.closingColor = closingColor;
    }

    /**
     * A ColorNode holding the text; when the closing tag names another colour or the colour is
     * unknown, the tag stays text as it was typed.
     */
    @NonNull
    public static Node toNode(@NonNull ColorTag tag) {
        // Matching ignores case, so "$[Red]hi[/red]$" becomes a red node, while "$[red]hi[/blue]$"
        // skips parsing and falls through to plain text.
        if (tag.color.equalsIgnoreCase(tag.closingColor)) {
            try {
                // Color.parseColor throws IllegalArgumentException for a name it doesn't know,
                // such as "foo". The catch below sends that case to the literal-text return.
                ColorNode node = new ColorNode(Color.parseColor(tag.color));
                node.appendChild(new Text(tag.text));
                return node;
            } catch (IllegalArgumentException ignored) {
                // Unknown colour: the tag stays text
            }
        }
        // Rebuilds the exact source form, for example "$[red]hi[/blue]$", so a tag that is
        // rejected reads as the user wrote it.
        return new Text("$[" + tag.color + "]" + tag.text + "[/" + tag.closingColor + "]$");
    }
}
