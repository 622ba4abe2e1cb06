/*
 * Checks that a commonmark Parser built with ImageLinkProcessor as its post-processor puts a bare
 * image inside a link to the image's own destination, in the image's old place, and adds no link
 * around an image that already sits in one.
 */
package im.crisp.client.internal.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.commonmark.node.Image;
import org.commonmark.node.Link;
import org.commonmark.node.Node;
import org.commonmark.node.Paragraph;
import org.commonmark.node.Text;
import org.commonmark.parser.Parser;
import org.junit.Test;

public class ImageLinkProcessorTest {
    private final Parser parser = Parser.builder().postProcessor(new ImageLinkProcessor()).build();

    @Test
    public void wrapsImageInLinkToItsDestination() {
        // Document, then paragraph, then the text "see "; the node after that text is where the
        // image stood, so a Link there shows the wrap kept its position.
        Node link = parser.parse("see ![a](https://x.example/a.png) now").getFirstChild().getFirstChild().getNext();
        assertTrue(link instanceof Link);
        assertEquals("https://x.example/a.png", ((Link) link).getDestination());
        assertEquals("https://x.example/a.png", ((Image) link.getFirstChild()).getDestination());
        assertEquals(" now", ((Text) link.getNext()).getLiteral());
    }

    @Test
    public void leavesImageAlreadyInLinkAlone() {
        // The outer link's parent is still the paragraph, so no second link was added above it.
        Node link = parser.parse("[![a](https://x.example/a.png)](https://y.example)").getFirstChild().getFirstChild();
        assertEquals("https://y.example", ((Link) link).getDestination());
        assertTrue(link.getParent() instanceof Paragraph);
        assertTrue(link.getFirstChild() instanceof Image);
    }
}
