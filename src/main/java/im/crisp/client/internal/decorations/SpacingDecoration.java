/*
 * A RecyclerView item decoration that converts its dp spacing to pixels once, in the constructor.
 * For each item laid out, it sets top and left offsets so the item sits apart from the one before
 * it.
 */
package im.crisp.client.internal.decorations;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import im.crisp.client.internal.util.ResourceUtils;

/**
 * Space between the items of a list: vertical dp above every item but the first, horizontal dp
 * before every item but the first.
 */
public final class SpacingDecoration extends RecyclerView.ItemDecoration {

    private final int vertical;
    private final int horizontal;

    public SpacingDecoration(@NonNull final Context context, final int verticalDp, final int horizontalDp) {
        // Pixels are computed once here, so getItemOffsets does no conversion for each item.
        vertical = ResourceUtils.dpToPx(context, verticalDp);
        horizontal = ResourceUtils.dpToPx(context, horizontalDp);
    }

    @Override
    public void getItemOffsets(@NonNull final Rect outRect, @NonNull final View view, @NonNull final RecyclerView parent, @NonNull final RecyclerView.State state) {
        // Position 0 keeps zero offsets. A view with no adapter position (NO_POSITION, -1) also
        // gets none, since -1 is not above 0.
        if (parent.getChildAdapterPosition(view) > 0) {
            outRect.top = vertical;
            outRect.left = horizontal;
        }
    }
}
