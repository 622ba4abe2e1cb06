/*
 * Image target that passes loaded drawables to an AnimatedImageView in a form suited to it when
 * the view is one, and clears the view to no drawable on reset.
 */
package im.crisp.client.internal.glide;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;

import im.crisp.client.internal.image.DrawableImageTarget;
import im.crisp.client.internal.gallery.AnimatedImageView;

public final class AnimatedImageTarget extends DrawableImageTarget {
    public AnimatedImageTarget(AppCompatImageView appCompatImageView) {
        super(appCompatImageView);
    }

    public AnimatedImageTarget(AppCompatImageView appCompatImageView, DrawableImageTarget.Callback imageCallback) {
        super(appCompatImageView, imageCallback);
    }

    @Override
    protected void resetImage(@NonNull AppCompatImageView appCompatImageView) {
        appCompatImageView.setImageDrawable(null);
    }

    @Override
    protected void setDrawable(@NonNull AppCompatImageView appCompatImageView, @NonNull Drawable drawable) {
        // Bitmap drawables reach AnimatedImageView as their bitmap, and every other drawable goes
        // through its setDrawable; any other image view gets setImageDrawable.
        if (appCompatImageView instanceof AnimatedImageView) {
            if (drawable instanceof BitmapDrawable) {
                ((AnimatedImageView) appCompatImageView).setBitmap(((BitmapDrawable) drawable).getBitmap());
                return;
            } else {
                ((AnimatedImageView) appCompatImageView).setDrawable(drawable);
                return;
            }
        }
        appCompatImageView.setImageDrawable(drawable);
    }
}
