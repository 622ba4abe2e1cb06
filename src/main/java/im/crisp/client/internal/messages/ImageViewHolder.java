/*
 * Shows an image attachment loaded by Glide and centre-cropped, and sends the FileContent to the
 * bus as a UI event when tapped.
 */
package im.crisp.client.internal.messages;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;

import im.crisp.client.R;
import im.crisp.client.internal.bus.CrispBus;
import im.crisp.client.internal.content.FileContent;

/**
 * A file that is an image: its picture; a tap asks for the gallery, opened on it.
 */
final class ImageViewHolder extends MessageRowViewHolder {

    @NonNull
    private final AppCompatImageView imageView;

    ImageViewHolder(@NonNull final View itemView) {
        super(itemView);
        imageView = itemView.findViewById(R.id.crisp_sdk_image_message);
        applyTheme(itemView.getContext());
    }

    void bind(@NonNull final FileContent content) {
        final RequestManager requestManager = Glide.with(itemView);
        // Cancels any load still aimed at this view and blanks it first, so a recycled row never
        // shows the previous message's image. With no URL the view stays empty.
        requestManager.clear(imageView);
        imageView.setImageDrawable(null);
        if (content.getUrl() != null) {
            requestManager.load(content.getUrl().toExternalForm()).centerCrop().into(imageView);
        }
        imageView.setOnClickListener(v -> CrispBus.getInstance().dispatchUiEvent(content));
    }
}
