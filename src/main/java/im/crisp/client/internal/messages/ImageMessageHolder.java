/*
 * Shows an image message by loading its content URL with Glide, center-cropped, into the row's
 * image view. Each bind cancels the previous load and blanks the view first. A missing image or
 * URL just leaves the view empty.
 */
package im.crisp.client.internal.messages;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;

import im.crisp.client.R;
import im.crisp.client.internal.content.AnimationContent;

import java.net.URL;
import java.util.Objects;

final class ImageMessageHolder extends MessageRowViewHolder {

    @NonNull
    private final AppCompatImageView imageView;

    /**
     * The content currently shown, or null after clearing.
     */
    private AnimationContent image;

    /**
     * Cancels the pending request, forgets the content and blanks the bitmap.
     */
    private void clearImage(@NonNull final RequestManager requestManager) {
        requestManager.clear(imageView);
        image = null;
        imageView.setImageBitmap(null);
    }

    void bind(@Nullable final AnimationContent image) {
        RequestManager requestManager = Glide.with(itemView);

        if (image == null || image.getUrl() == null) {
            clearImage(requestManager);
            return;
        }

        loadImage(image, requestManager);
    }

    private void loadImage(@NonNull final AnimationContent image, @NonNull final RequestManager requestManager) {
        // Clearing before loading keeps a slower earlier request from landing in this view.
        clearImage(requestManager);
        this.image = image;
        // bind has already rejected a null URL; requireNonNull states that precondition for any
        // other caller.
        URL url = Objects.requireNonNull(image.getUrl());
        requestManager
                .load(url.toExternalForm())
                .centerCrop()
                .into(imageView);
    }

    ImageMessageHolder(@NonNull final View itemView) {
        super(itemView);
        imageView = itemView.findViewById(R.id.crisp_sdk_image_message);
        applyTheme(itemView.getContext());
    }
}
