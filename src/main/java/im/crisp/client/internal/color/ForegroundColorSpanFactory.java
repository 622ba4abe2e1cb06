package im.crisp.client.internal.color;

import android.text.style.ForegroundColorSpan;

import androidx.annotation.NonNull;

import ya.g_2;
import ya.r_2;
import ya.t_2;

public final class ForegroundColorSpanFactory implements t_2 {
    private final int color;

    public ForegroundColorSpanFactory(int color) {
        this.color = color;
    }

    @Override
    @NonNull
    public Object getSpans(@NonNull g_2 configuration, @NonNull r_2 props) {
        // A color stored under colorKey by the visitor is used. The constructor color is the
        // fallback.
        return new ForegroundColorSpan(((Integer) SpanKeys.colorKey.b(props, Integer.valueOf(this.color))).intValue());
    }
}
