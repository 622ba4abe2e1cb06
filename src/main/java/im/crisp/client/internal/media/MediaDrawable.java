/*
 * Extends Markwon's asynchronous drawable to paint a play icon over video images. The icon is
 * drawn after the image on every draw call and resized to the current bounds each time.
 */
package im.crisp.client.internal.media;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.noties.markwon.image.AsyncDrawable;
import io.noties.markwon.image.AsyncDrawableLoader;
import io.noties.markwon.image.ImageSize;
import io.noties.markwon.image.ImageSizeResolver;

/**
 * The drawable of an image in chat text. Over a video it draws the play button, centred, a
 * quarter of the image's smaller side but never smaller than iconSize.
 */
public final class MediaDrawable extends AsyncDrawable {
    private final int iconSize;
    private final boolean video;
    @Nullable
    private final BitmapDrawable playButton;

    public MediaDrawable(@NonNull String destination, @NonNull AsyncDrawableLoader loader, @Nullable ImageSizeResolver sizeResolver, @Nullable ImageSize imageSize, int iconSize, @Nullable Boolean video, @Nullable BitmapDrawable playButton) {
        super(destination, loader, sizeResolver, imageSize);
        this.iconSize = iconSize;
        // A null video flag counts as false.
        this.video = Boolean.TRUE.equals(video);
        this.playButton = playButton;
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        super.draw(canvas);
        // Nothing is overlaid until the image has a result, so a pending load shows no floating
        // button.
        if (video && playButton != null && hasResult()) {
            Rect bounds = getBounds();
            // Example: bounds of 400x300 with an iconSize of 48 give max(48, 300/4=75) = 75, so
            // half is 37 and the icon is a 74-pixel square. Bounds of 120x80 give max(48, 20) =
            // 48, so half is 24. Integer division drops odd pixels.
            int half = Math.max(iconSize, Math.min(bounds.width(), bounds.height()) / 4) / 2;
            playButton.setBounds(bounds.centerX() - half, bounds.centerY() - half, bounds.centerX() + half, bounds.centerY() + half);
            playButton.draw(canvas);
        }
    }
}
