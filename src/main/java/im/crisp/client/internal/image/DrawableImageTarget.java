package im.crisp.client.internal.image;

import android.graphics.drawable.Drawable;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import im.crisp.client.internal.graphics.ImageUtils;

import java.lang.ref.WeakReference;

import q4.c_2;

import r4.b_2;

import y4.a_2;

/**
 * A target class to load an image inside an {@link AppCompatImageView} and notify the callback.
 *
 * @see #reset()
 * @see #onLoadCleared(Drawable)
 * @see #onLoadFailed(Drawable)
 */
public abstract class DrawableImageTarget extends c_2 {

    /**
     * Held weakly so a pending load does not keep the view alive; every use must handle get()
     * returning null.
     */
    protected final WeakReference<AppCompatImageView> viewRef;

    protected final WeakReference<a_2> callbackRef;

    public DrawableImageTarget(@NonNull AppCompatImageView view) {
        this(view, null);
    }

    public DrawableImageTarget(@NonNull AppCompatImageView view, @Nullable a_2 callback) {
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
    public void onDrawableLoaded(@Nullable Drawable drawable, @Nullable b_2 transition) {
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
        android.support.v4.media.session.b_2.a(this.callbackRef.get());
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
        android.support.v4.media.session.b_2.a(this.callbackRef.get());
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
    public void onResourceReady(@NonNull Object resource, @Nullable b_2 transition) {
        // Assumes every resource is a Drawable; any other type throws ClassCastException here.
        onDrawableLoaded((Drawable) resource, transition);
    }
}
