/*
 * Image target for avatars: loaded drawables are shown as they are, and on reset the view shows
 * the bundled default operator avatar rather than staying empty.
 */
package im.crisp.client.internal.glide;

import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.res.ResourcesCompat;

import im.crisp.client.R;
import im.crisp.client.internal.image.DrawableImageTarget;

public final class DefaultAvatarTarget extends DrawableImageTarget {
    public DefaultAvatarTarget(AppCompatImageView appCompatImageView) {
        super(appCompatImageView);
    }

    public DefaultAvatarTarget(AppCompatImageView appCompatImageView, DrawableImageTarget.Callback imageCallback) {
        super(appCompatImageView, imageCallback);
    }

    @Override
    protected void resetImage(@NonNull AppCompatImageView appCompatImageView) {
        // The avatar drawable is loaded from resources, with no theme, each time reset runs.
        appCompatImageView.setImageDrawable(ResourcesCompat.getDrawable(appCompatImageView.getResources(), R.drawable.crisp_sdk_header_operator_avatar, null));
    }

    @Override
    protected void setDrawable(@NonNull AppCompatImageView appCompatImageView, @NonNull Drawable drawable) {
        // No special handling for animated views here, unlike AnimatedImageTarget.
        appCompatImageView.setImageDrawable(drawable);
    }
}
