/*
 * Holds one image span together with the start and end offsets and the flags it was found with in
 * a piece of text. The values are fixed at construction, and the package-private constructor means
 * only code in the smiley package creates these.
 */
package im.crisp.client.internal.smiley;

import androidx.annotation.NonNull;

/**
 * A smiley's image span and where it goes in the text it was found in.
 */
public final class SmileySpan {
    private final Object span;
    private final int start;
    private final int end;
    private final int flags;

    SmileySpan(@NonNull Object span, int start, int end, int flags) {
        this.span = span;
        this.start = start;
        this.end = end;
        this.flags = flags;
    }

    @NonNull
    public Object getSpan() {
        return span;
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }

    public int getFlags() {
        return flags;
    }
}
