/*
 * Draws its image through its own Matrix. resetZoom fits and centres the image, a double tap
 * scales it by 2 around the tap point, and drags move it while zoomed. Touches go to a
 * GestureDetector first. While zoomed, every touch is claimed so a parent such as a pager does not
 * take the drag. The zoom field returns to 1 on each reset, each new image and each size change.
 */
package im.crisp.client.internal.gallery;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

/**
 * An image fitted to the view, that zooms on a double tap and pans while zoomed (the gallery's
 * zoom button calls resetZoom).
 * Animated drawables (GIFs) are started when set. The listener learns where the fitted image's
 * top is and when the image gets zoomed.
 */
public class AnimatedImageView extends AppCompatImageView {

    public interface Listener {

        void onTopMarginChanged(int index, int topMargin);

        void onZoomed(AnimatedImageView view);
    }

    /**
     * A tap zooms only from 1, so zoom is always either 1 or 2.
     */
    private static final float DOUBLE_TAP_SCALE = 2f;

    private final Matrix imageMatrix = new Matrix();
    private final GestureDetector gestureDetector;

    @Nullable
    private Listener listener;
    private int index;
    private float zoom = 1f;

    public AnimatedImageView(@NonNull final Context context) {
        this(context, null);
    }

    public AnimatedImageView(@NonNull final Context context, @Nullable final AttributeSet attrs) {
        super(context, attrs);
        // With the MATRIX scale type the view draws through setImageMatrix instead of fitting the
        // image itself.
        setScaleType(ScaleType.MATRIX);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(final MotionEvent e) {
                // A double tap while zoomed does nothing. Only resetZoom returns to the fitted
                // view.
                if (zoom == 1f) {
                    zoomBy(DOUBLE_TAP_SCALE, e.getX(), e.getY());
                }
                return true;
            }

            @Override
            public boolean onScroll(final MotionEvent e1, final MotionEvent e2, final float dx, final float dy) {
                // At fit size the scroll is not consumed, so the drag stays with other handlers.
                if (zoom <= 1f) {
                    return false;
                }
                // dx and dy are the last position minus the current one, so negating them moves
                // the image with the finger.
                imageMatrix.postTranslate(-dx, -dy);
                setImageMatrix(imageMatrix);
                return true;
            }
        });
    }

    /**
     * index is this image's page, passed back in onTopMarginChanged.
     */
    public void setListener(@Nullable final Listener listener, final int index) {
        this.listener = listener;
        this.index = index;
    }

    public void setBitmap(@NonNull final Bitmap bitmap) {
        setImageBitmap(bitmap);
        resetZoom();
    }

    public void setDrawable(@NonNull final Drawable drawable) {
        setImageDrawable(drawable);
        // Animated drawables start playing as soon as they are set.
        if (drawable instanceof Animatable) {
            ((Animatable) drawable).start();
        }
        resetZoom();
    }

    /**
     * Fits the whole image in the view, centred, and tells the listener where its top is.
     */
    public void resetZoom() {
        zoom = 1f;
        final Drawable drawable = getDrawable();
        final int width = getWidth();
        final int height = getHeight();
        // Before layout, width and height are 0, so this returns early and onSizeChanged fits the
        // image later. zoom is still reset to 1 on this path.
        if (drawable == null || width == 0 || height == 0
                || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            return;
        }
        // For a 1000x500 image in a 500x800 view, the scales are 0.5 and 1.6. The minimum, 0.5,
        // gives a 500x250 image with left 0 and top (800-250)/2 = 275.
        final float fitScale = Math.min((float) width / drawable.getIntrinsicWidth(), (float) height / drawable.getIntrinsicHeight());
        final float top = (height - drawable.getIntrinsicHeight() * fitScale) / 2f;
        imageMatrix.setScale(fitScale, fitScale);
        imageMatrix.postTranslate((width - drawable.getIntrinsicWidth() * fitScale) / 2f, top);
        setImageMatrix(imageMatrix);
        if (listener != null) {
            listener.onTopMarginChanged(index, Math.round(top));
        }
    }

    private void zoomBy(final float factor, final float x, final float y) {
        zoom *= factor;
        // Scaling about the tap point keeps the tapped spot under the finger.
        imageMatrix.postScale(factor, factor, x, y);
        setImageMatrix(imageMatrix);
        if (listener != null) {
            listener.onZoomed(this);
        }
    }

    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        resetZoom();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        final boolean handled = gestureDetector.onTouchEvent(event);
        // Because of the short-circuit, super.onTouchEvent runs only when the detector ignored the
        // event and the image is not zoomed.
        return handled || zoom > 1f || super.onTouchEvent(event);
    }
}
