package im.crisp.client.internal.media;

import ya.o_2;

/**
 * Abstract with a private constructor, so it is never instantiated.
 */
abstract class ImageKeys {
    public static final o_2 videoKey = o_2.c("image-is-video");

    private ImageKeys() {
    }
}
