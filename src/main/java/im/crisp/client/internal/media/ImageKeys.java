/*
 * Holds the render-prop flag marking a media node as a video.
 */
package im.crisp.client.internal.media;

import io.noties.markwon.Prop;

abstract class ImageKeys {
    public static final Prop<Boolean> videoKey = Prop.of("image-is-video");

    private ImageKeys() {
    }
}
