package im.crisp.client.internal.image;

import android.graphics.drawable.Drawable;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import im.crisp.client.internal.utils.ImageUtils;

import java.lang.ref.WeakReference;

/**
 * A target class to load an image inside an {@link AppCompatImageView} and notify the callback.
 *
 * @see #reset()
 * @see #onLoadCleared(Drawable)
 * @see #onLoadFailed(Drawable)
 */
public abstract class DrawableImageTarget extends CustomTarget<Drawable> {

    /**
     * Told when a load ends: the image was set, failed or was cleared.
     */
    public interface Callback {
        void onLoadEnded();
    }


    /**
     * Held weakly so a pending load does not keep the view alive; every use must handle get()
     * returning null.
     */
    protected final WeakReference<AppCompatImageView> viewRef;

    protected final WeakReference<Callback> callbackRef;

    public DrawableImageTarget(@NonNull AppCompatImageView view) {
        this(view, null);
    }

    public DrawableImageTarget(@NonNull AppCompatImageView view, @Nullable Callback callback) {
        this.viewRef = new WeakReference<>(view);
        // The one-argument constructor stores a weak reference to null here, so callbackRef.get()
        // can return null even before any collection.
        this.callbackRef = new WeakReference<>(callback);
    }

    /**
     * Resets the image view to its default state and release the image callback.
     */
    public final void reset() {
        // Passes false, so releaseCallbackOnClear is not reached from reset; releaseCallback runs
        // instead.
        clearView(false);
        releaseCallback();
    }

    /**
     * Sets the provided drawable if it is valid, then releases the image callback.
     *
     * @param drawable The drawable to be rendered inside the image view.
     */
    @CallSuper
    public void onDrawableLoaded(@Nullable Drawable drawable, @Nullable Transition<? super Drawable> transition) {
        AppCompatImageView view = viewRef.get();
        if (view != null) {
            // An invalid drawable leaves the view unchanged, but the callback is still released
            // below.
            if (ImageUtils.isValid(drawable)) {
                setDrawable(view, drawable);
            }
        }
        // Runs even when the view has already been collected, so every finished load releases the
        // callback.
        releaseCallback();
    }

    protected abstract void setDrawable(@NonNull AppCompatImageView view, @NonNull Drawable drawable);

    protected void releaseCallback() {
        tellCallback();
    }

    private void clearView(boolean notify) {
        AppCompatImageView view = viewRef.get();
        if (view != null) {
            resetImage(view);
            // Only clearImage asks for notification, and only when the view still exists.
            if (notify) {
                releaseCallbackOnClear();
            }
        }
    }

    /**
     * Clears the image inside the image view and notifies the provided callback.
     *
     * @see #resetImage(AppCompatImageView)
     */
    public final void clearImage() {
        clearView(true);
    }

    protected abstract void resetImage(@NonNull AppCompatImageView view);

    protected void releaseCallbackOnClear() {
        tellCallback();
    }

    private void tellCallback() {
        Callback callback = this.callbackRef.get();
        if (callback != null) {
            callback.onLoadEnded();
        }
    }

    @Override
    public void onLoadCleared(@Nullable Drawable placeholder) {
        reset();
    }

    @Override
    public void onLoadFailed(@Nullable Drawable errorDrawable) {
        reset();
    }

    @Override
    public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
        onDrawableLoaded(resource, transition);
    }
}
