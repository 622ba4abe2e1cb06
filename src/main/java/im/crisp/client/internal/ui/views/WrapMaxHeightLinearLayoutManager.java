package im.crisp.client.internal.ui.views;

import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A horizontal list as tall as the tallest item it has laid out, so that cards of different
 * heights don't make it jump while scrolling. reset() forgets that height for new content.
 */
public final class WrapMaxHeightLinearLayoutManager extends LinearLayoutManager {

    private int maxHeight;

    public WrapMaxHeightLinearLayoutManager(@NonNull final Context context) {
        super(context, RecyclerView.HORIZONTAL, false);
    }

    public void reset() {
        maxHeight = 0;
    }

    @Override
    public void onLayoutCompleted(final RecyclerView.State state) {
        super.onLayoutCompleted(state);
        int height = 0;
        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);
            if (child != null) {
                height = Math.max(height, getDecoratedMeasuredHeight(child));
            }
        }
        height += getPaddingTop() + getPaddingBottom();
        if (height > maxHeight) {
            maxHeight = height;
            requestLayout();
        }
    }

    @Override
    public void setMeasuredDimension(final int widthSize, final int heightSize) {
        super.setMeasuredDimension(widthSize, Math.max(heightSize, maxHeight));
    }
}
