package im.crisp.client.internal.color;

import ya.o_2;

/**
 * Abstract with a private constructor, so it is never instantiated.
 */
public abstract class SpanKeys {
    public static final o_2 colorKey = o_2.c("color");

    private SpanKeys() {
    }
}
