/*
 * Holds the render-prop key that carries a span color from visitor to factory.
 */
package im.crisp.client.internal.color;

import io.noties.markwon.Prop;

public abstract class SpanKeys {
    public static final Prop<Integer> colorKey = Prop.of("color");

    private SpanKeys() {
    }
}
