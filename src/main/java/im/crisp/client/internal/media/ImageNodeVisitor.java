/*
 * Renders Image and VideoNode nodes by writing their alt text, or a placeholder character, and
 * covering it with a span from the factory registered for VideoNode. Render props carry four
 * values to that factory: the processed destination, whether the image sits in a link, no explicit
 * size, and the video flag.
 */
package im.crisp.client.internal.media;

import androidx.annotation.NonNull;

import io.noties.markwon.MarkwonConfiguration;
import io.noties.markwon.MarkwonVisitor;
import io.noties.markwon.RenderProps;
import io.noties.markwon.SpanFactory;
import io.noties.markwon.image.ImageProps;

import org.commonmark.node.Image;
import org.commonmark.node.Link;
import org.commonmark.node.Node;

public class ImageNodeVisitor implements MarkwonVisitor.NodeVisitor<Node> {
    public void visitImage(@NonNull MarkwonVisitor visitor, @NonNull Image image) {
        SpanFactory spanFactory = visitor.configuration().spansFactory().get(VideoNode.class);
        // Without that factory the node renders as plain alt text.
        if (spanFactory == null) {
            visitor.visitChildren(image);
            return;
        }
        int length = visitor.length();
        visitor.visitChildren(image);
        if (length == visitor.length()) {
            // Object replacement character, so the image span has text to cover
            visitor.builder().append('\ufffc');
        }
        MarkwonConfiguration configuration = visitor.configuration();
        // Images wrapped by ImageLinkProcessor have a Link parent, so they count as in a link
        // here.
        boolean isInLink = image.getParent() instanceof Link;
        String destination = configuration.imageDestinationProcessor().process(image.getDestination());
        RenderProps props = visitor.renderProps();
        ImageProps.DESTINATION.set(props, destination);
        ImageProps.REPLACEMENT_TEXT_IS_LINK.set(props, isInLink);
        ImageProps.IMAGE_SIZE.set(props, null);
        boolean isVideo = (image instanceof VideoNode) && ((VideoNode) image).isVideo();
        ImageKeys.videoKey.set(props, isVideo);
        // The span covers from the length before the children to the current end.
        visitor.setSpans(length, spanFactory.getSpans(configuration, props));
    }

    @Override
    public void visit(@NonNull MarkwonVisitor visitor, @NonNull Node node) {
        visitImage(visitor, (Image) node);
    }
}
