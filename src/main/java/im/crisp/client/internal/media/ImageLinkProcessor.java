/*
 * commonmark post-processor that wraps each image it reaches in a new Link with the image's
 * destination and title. process walks the tree depth first: children, then the node, then its
 * following siblings.
 */
package im.crisp.client.internal.media;

import androidx.annotation.NonNull;

import org.commonmark.node.Image;
import org.commonmark.node.Link;
import org.commonmark.node.Node;
import org.commonmark.parser.PostProcessor;

/**
 * Images already under a Link are left as they are.
 */
public final class ImageLinkProcessor implements PostProcessor {
    // Puts an image that has no link parent under a new link to its own destination.
    private Node wrapInLink(Node node) {
        Node parent = node.getParent();
        Node next = node.getNext();
        Node previous = node.getPrevious();
        if (!(parent instanceof Link)) {
            Image image = (Image) node;
            Link link = new Link(image.getDestination(), image.getTitle());
            // The link takes the image's place among its siblings before the image moves into it;
            // a sole child gets the link appended to its parent instead, e.g. [text, image, text]
            // becomes [text, link[image], text].
            if (previous != null) {
                previous.insertAfter(link);
            }
            if (next != null) {
                next.insertBefore(link);
            }
            link.appendChild(node);
            if (previous == null && next == null && parent != null) {
                parent.appendChild(link);
            }
            return link;
        }
        return node;
    }

    @Override
    @NonNull
    public Node process(@NonNull Node node) {
        Node firstChild = node.getFirstChild();
        if (firstChild != null) {
            process(firstChild);
        }
        if (node instanceof Image) {
            // Continuing from the returned link makes the next sibling below the image's old
            // neighbor, not the image again.
            node = wrapInLink(node);
        }
        Node next = node.getNext();
        if (next != null) {
            process(next);
        }
        return node;
    }
}
