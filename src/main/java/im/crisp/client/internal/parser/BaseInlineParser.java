/*
 * Subclasses add syntaxes by overriding addSpecialChars and parseSpecial, and they read the input
 * at index through match and peek. input and index are the state shared between parse and those
 * helpers. parseSpecial must leave index past whatever it consumed. After the walk, markVideos
 * rewrites the block's whole tree.
 */
package im.crisp.client.internal.parser;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import im.crisp.client.internal.media.VideoNode;

import java.util.BitSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.commonmark.internal.InlineParserImpl;
import org.commonmark.node.Image;
import org.commonmark.node.Node;
import org.commonmark.node.Text;
import org.commonmark.parser.InlineParser;
import org.commonmark.parser.InlineParserContext;

/**
 * Inline parser with a hook for extra syntaxes. At each of its special characters it asks
 * parseSpecial; where that gives no node the character stays plain text. The plain text between
 * the nodes it gives goes to commonmark's own inline parser (emphasis, code, links, images,
 * autolinks), and a parsed image whose destination is a video becomes a VideoNode.
 */
public abstract class BaseInlineParser implements InlineParser {
    private final InlineParserContext context;
    private final BitSet specialChars;
    private String input;
    protected int index;

    protected BaseInlineParser(@NonNull InlineParserContext context) {
        this.context = context;
        // Called from the constructor, so an override runs before the subclass's own fields are
        // initialised and must not rely on them.
        this.specialChars = addSpecialChars(new BitSet());
    }

    @Override
    public void parse(@NonNull String content, @NonNull Node block) {
        input = content;
        index = 0;
        int plainStart = 0;
        while (index < input.length()) {
            int start = index;
            // previous is the block's last child so far. Plain text before start is appended only
            // after a match, so this is the node of the last matched syntax, or null at the start
            // of an empty block.
            Node node = specialChars.get(input.charAt(start)) ? parseSpecial(block.getLastChild()) : null;
            if (node == null) {
                // Resets from start rather than index, so a parseSpecial that moved index and then
                // gave no node skips no input.
                index = start + 1;
                continue;
            }
            // Flushes the plain text before the match first, so children stay in input order.
            parsePlain(plainStart, start, block);
            block.appendChild(node);
            // Plain text resumes where parseSpecial left index, just past the syntax.
            plainStart = index;
        }
        // Flushes the trailing plain text; when nothing matched, this is the whole input.
        parsePlain(plainStart, input.length(), block);
        // Runs once every node is in place, and recurses, so videos nested inside links or
        // emphasis are found too.
        markVideos(block);
    }

    /**
     * The characters that may start a syntax of this parser; none here.
     */
    protected BitSet addSpecialChars(BitSet bitSet) {
        return bitSet;
    }

    /**
     * Parses a syntax at index, which holds a special character, and moves index past it. No
     * syntax here: null, so the character stays plain text.
     */
    @Nullable
    protected Node parseSpecial(@Nullable Node previous) {
        return null;
    }

    /**
     * The text matching the pattern at index, moving index past it; null when it doesn't match.
     */
    @Nullable
    protected String match(@NonNull Pattern pattern) {
        // find searches the whole rest of the input. With the region's default anchoring bounds, a
        // leading ^ in the pattern pins the match to index; without one, a later match would be
        // taken and index would jump over the skipped text.
        Matcher matcher = pattern.matcher(input);
        matcher.region(index, input.length());
        if (!matcher.find()) {
            return null;
        }
        index = matcher.end();
        return matcher.group();
    }

    /**
     * The character at index, or '\0' at the end of the input.
     */
    protected char peek() {
        // Callers can compare the result without a bounds check; a literal NUL character in the
        // input reads the same as the end.
        return index < input.length() ? input.charAt(index) : '\0';
    }

    /**
     * Commonmark's parser trims what it parses, so the spaces around the text are kept as text.
     */
    private void parsePlain(int start, int end, Node block) {
        int from = start;
        int to = end;
        // Any character up to space counts, control characters included. Example: span "  *a*  "
        // from 0 to 7 gives from 2 and to 5, so "  " becomes Text, "*a*" is parsed by commonmark,
        // and "  " becomes Text.
        while (from < to && input.charAt(from) <= ' ') {
            from++;
        }
        while (to > from && input.charAt(to - 1) <= ' ') {
            to--;
        }
        if (from > start) {
            block.appendChild(new Text(input.substring(start, from)));
        }
        // An all-blank span ends with from equal to to and end, so it is appended once, whole, as
        // leading text.
        if (to > from) {
            // A fresh commonmark parser for each span, parsing into the same block, so its nodes
            // follow the leading text.
            new InlineParserImpl(context).parse(input.substring(from, to), block);
        }
        if (end > to) {
            block.appendChild(new Text(input.substring(to, end)));
        }
    }

    private static void markVideos(Node parent) {
        Node child = parent.getFirstChild();
        while (child != null) {
            // next is read before any replacement, because unlink clears the image's sibling
            // links.
            Node next = child.getNext();
            // Nodes that are already VideoNode are skipped, so they are not wrapped again.
            if (child instanceof Image && !(child instanceof VideoNode)) {
                Image image = (Image) child;
                VideoNode video = new VideoNode(image.getDestination(), image.getTitle());
                if (video.isVideo()) {
                    // appendChild unlinks each child from the image, so this loop ends once the
                    // image is empty.
                    while (image.getFirstChild() != null) {
                        video.appendChild(image.getFirstChild());
                    }
                    image.insertAfter(video);
                    image.unlink();
                    // child now points at the video, so the recursive call below descends into the
                    // moved children.
                    child = video;
                }
            }
            markVideos(child);
            child = next;
        }
    }
}
