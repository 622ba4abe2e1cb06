/*
 * Extends the inline parser so that text starting with '$' can become colored nodes. At a '$' it
 * first tries the ColorTag syntax, with a color, text and a closing color. Only when that pattern
 * does not match at all does it try the ColorNode syntax, with a color and text. Any failure
 * restores the position and hands the character back to the base parser.
 */
package im.crisp.client.internal.extension;

import android.graphics.Color;

import java.util.BitSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import im.crisp.client.internal.color.ColorNode;
import im.crisp.client.internal.parser.BaseInlineParser;
import im.crisp.client.internal.tag.ColorTag;

import org.commonmark.node.Node;
import org.commonmark.node.Text;
import org.commonmark.parser.InlineParserContext;

final class ColorInlineParser extends BaseInlineParser {
    ColorInlineParser(InlineParserContext context) {
        super(context);
    }

    /**
     * Returns null when neither syntax yields a node, with the input position back where it
     * started.
     */
    private Node parseDollarSyntax() {
        int savedIndex = this.index;
        Pattern pattern = ColorTag.PATTERN;
        String matched = match(pattern);
        if (matched != null) {
            // The pattern is run again on the matched text alone to read its groups: group 1 is
            // the color, 2 the text, 3 the closing color.
            Matcher matcher = pattern.matcher(matched);
            if (matcher.find()) {
                String color = matcher.group(1);
                String text = matcher.group(2);
                String closingColor = matcher.group(3);
                if (color != null && text != null && closingColor != null) {
                    return ColorTag.toNode(new ColorTag(color, text, closingColor));
                }
            }
        } else {
            Pattern colorPattern = ColorNode.PATTERN;
            String colorMatched = match(colorPattern);
            if (colorMatched != null) {
                Matcher matcher = colorPattern.matcher(colorMatched);
                if (matcher.find()) {
                    String colorString = matcher.group(1);
                    String text = matcher.group(2);
                    if (colorString != null && text != null) {
                        try {
                            // Color.parseColor throws IllegalArgumentException for a color string
                            // it does not recognize, which falls through to the restore.
                            ColorNode colorNode = new ColorNode(Color.parseColor(colorString));
                            colorNode.appendChild(new Text(text));
                            return colorNode;
                        } catch (IllegalArgumentException ignored) {
                            // Unknown color: restore the position below
                        }
                    }
                }
            }
        }
        this.index = savedIndex;
        return null;
    }

    @Override
    protected BitSet addSpecialChars(BitSet bitSet) {
        BitSet specialChars = super.addSpecialChars(bitSet);
        // '$' starts the color syntax
        specialChars.set('$');
        return specialChars;
    }

    @Override
    protected Node parseSpecial(Node previous) {
        // Only '$' tries the color syntax; every other special character, and any failed attempt,
        // goes to the base parser.
        Node node = peek() == '$' ? parseDollarSyntax() : null;
        return node == null ? super.parseSpecial(previous) : node;
    }
}
