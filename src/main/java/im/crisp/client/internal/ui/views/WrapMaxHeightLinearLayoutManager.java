/*
 * Makes a horizontal LinearLayoutManager that remembers the greatest height it has measured and
 * reports at least that height from then on. Each measure pass raises the stored value when needed
 * and stretches the children bounds to it before the superclass measures. reset() drops the value
 * back to 0, so the next pass starts from the content's own height.
 */
package im.crisp.client.internal.ui.views;

import android.content.Context;
import android.graphics.Rect;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A horizontal list (of wrapped height) as tall as the tallest items it has measured, so that it
 * doesn't shrink when shorter cards come in. reset() forgets that height for new content.
 */
public final class WrapMaxHeightLinearLayoutManager extends LinearLayoutManager {

    /**
     * Starts at 0 and only grows between calls to reset().
     */
    private int maxHeight;

    public WrapMaxHeightLinearLayoutManager(@NonNull final Context context) {
        super(context, RecyclerView.HORIZONTAL, false);
    }

    public void reset() {
        maxHeight = 0;
    }

    @Override
    public void setMeasuredDimension(@NonNull final Rect childrenBounds, final int widthSpec, final int heightSpec) {
        maxHeight = Math.max(maxHeight, childrenBounds.height());
        // For example, if the first pass measures 120 and a later one 80, maxHeight stays 120 and
        // bottom becomes top + 120. After reset() the next pass would store 80.
        childrenBounds.bottom = childrenBounds.top + maxHeight;
        super.setMeasuredDimension(childrenBounds, widthSpec, heightSpec);
    }
}
