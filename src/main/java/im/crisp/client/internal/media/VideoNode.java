/*
 * A commonmark Image node that can report whether its destination points at a video.
 */
package im.crisp.client.internal.media;

import org.commonmark.node.Image;

import java.util.regex.Pattern;

/**
 * An image node whose destination may be a video file; it is rendered as an image with a play
 * button over it.
 */
public final class VideoNode extends Image {
    /**
     * Matches a case-insensitive extension at the very end, optionally followed by a query or
     * fragment: "clip.MP4?x=1" matches, "clip.mp4.html" does not.
     */
    private static final Pattern VIDEO = Pattern.compile("(?i)\\.(mp4|m4v|mov|webm|3gp)([?#].*)?$");

    public VideoNode(String destination, String title) {
        super(destination, title);
    }

    /**
     * True when the destination names a video file by its extension.
     */
    public boolean isVideo() {
        String destination = getDestination();
        // A null destination is never a video.
        return destination != null && VIDEO.matcher(destination).find();
    }
}
