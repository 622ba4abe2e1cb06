package im.crisp.client.internal.media;

import androidx.annotation.NonNull;

import io.noties.markwon.image.k_2;

import org.commonmark.node.n_2;
import org.commonmark.node.p_2;

import ya.l_2;
import ya.r_2;
import ya.t_2;

public class ImageNodeVisitor implements l_2.c_2 {
    public void visitImage(@NonNull l_2 visitor, @NonNull n_2 image) {
        // The factory is found under VideoNode even for plain images. It is only registered there
        // by MarkdownPlugin.
        t_2 spanFactory = visitor.z().e().a(VideoNode.class);
        // Without a factory, children are visited but no span is added.
        if (spanFactory == null) {
            visitor.n(image);
            return;
        }
        // Length is taken before the children are visited, so the span starts at this image's
        // text.
        int length = visitor.length();
        visitor.n(image);
        if (length == visitor.length()) {
            // Object replacement character, so the image span has text to cover
            visitor.r().append('\ufffc');
        }
        ya.g_2 configuration = visitor.z();
        // Read before any wrapping change, from the image's current parent.
        boolean isInLink = image.getParent() instanceof p_2;
        String destination = configuration.b().b(image.getDestination());
        r_2 props = visitor.s();
        k_2.a.e(props, destination);
        k_2.b.e(props, Boolean.valueOf(isInLink));
        k_2.c.e(props, null);
        // Only a VideoNode that reports itself a video is marked. All other images are stored as
        // false.
        boolean isVideo = (image instanceof VideoNode) && ((VideoNode) image).isVideo();
        ImageKeys.videoKey.e(props, Boolean.valueOf(isVideo));
        visitor.h(length, spanFactory.getSpans(configuration, props));
    }

    @Override
    public void visit(@NonNull l_2 visitor, @NonNull org.commonmark.node.t_2 node) {
        visitImage(visitor, (n_2) node);
    }
}
