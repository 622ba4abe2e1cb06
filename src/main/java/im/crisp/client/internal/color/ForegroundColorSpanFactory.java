/*
 * Makes Markwon foreground-color spans for colored text, taking the color from render props and
 * falling back to the color fixed at construction.
 */
package im.crisp.client.internal.color;

import android.text.style.ForegroundColorSpan;

import androidx.annotation.NonNull;

import io.noties.markwon.MarkwonConfiguration;
import io.noties.markwon.RenderProps;
import io.noties.markwon.SpanFactory;

public final class ForegroundColorSpanFactory implements SpanFactory {
    private final int color;

    public ForegroundColorSpanFactory(int color) {
        this.color = color;
    }

    @Override
    @NonNull
    public Object getSpans(@NonNull MarkwonConfiguration configuration, @NonNull RenderProps props) {
        // Read when the span is made, so a color set in props beforehand wins over the fallback.
        return new ForegroundColorSpan(SpanKeys.colorKey.get(props, this.color));
    }
}
