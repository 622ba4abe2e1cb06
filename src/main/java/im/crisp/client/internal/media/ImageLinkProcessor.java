package im.crisp.client.internal.media;

import androidx.annotation.NonNull;

import org.commonmark.node.n_2;
import org.commonmark.node.p_2;
import org.commonmark.node.t_2;

/**
 * Images already under a p_2 are left as they are.
 */
public final class ImageLinkProcessor implements zd.e_2 {
    // Puts an image that has no link parent under a new link to its own destination.
    private t_2 wrapInParagraph(t_2 node) {
        t_2 parent = node.getParent();
        t_2 next = node.getNext();
        t_2 previous = node.getPrevious();
        if (!(parent instanceof p_2)) {
            n_2 image = (n_2) node;
            p_2 link = new p_2(image.getDestination(), image.getTitle());
            if (previous != null) {
                previous.insertAfter(link);
            }
            if (next != null) {
                next.insertBefore(link);
            }
            link.appendChild(node);
            // Only when the image was an only child does the link need attaching to the parent
            // directly. With no parent and no siblings, the link is returned detached.
            if (previous == null && next == null && parent != null) {
                parent.appendChild(link);
            }
            return link;
        }
        return node;
    }

    @Override
    @NonNull
    public t_2 process(@NonNull t_2 node) {
        t_2 firstChild = node.getFirstChild();
        if (firstChild != null) {
            process(firstChild);
        }
        if (node instanceof n_2) {
            // node becomes the link, so the next sibling read below is the image's former sibling.
            node = wrapInParagraph(node);
        }
        t_2 next = node.getNext();
        if (next != null) {
            process(next);
        }
        return node;
    }
}
