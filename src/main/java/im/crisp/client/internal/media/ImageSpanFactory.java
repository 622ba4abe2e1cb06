/*
 * Span factory for images and videos that wraps each destination in a MediaDrawable inside an
 * AsyncDrawableSpan aligned to the bottom of the line. It reads the destination, the video flag
 * and the link flag from render props set by ImageNodeVisitor. It also gives MediaDrawable a 4 dp
 * size and a play button image.
 */
package im.crisp.client.internal.media;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;

import im.crisp.client.internal.util.ResourceUtils;

import io.noties.markwon.MarkwonConfiguration;
import io.noties.markwon.RenderProps;
import io.noties.markwon.core.MarkwonTheme;
import io.noties.markwon.image.AsyncDrawableLoader;
import io.noties.markwon.image.AsyncDrawableSpan;
import io.noties.markwon.image.ImageProps;
import io.noties.markwon.image.ImageSizeResolver;

public final class ImageSpanFactory extends io.noties.markwon.image.ImageSpanFactory {
    private final int iconSize;
    private final BitmapDrawable playButton;

    public ImageSpanFactory(Context context) {
        this.iconSize = ResourceUtils.dpToPx(context, 4);
        // Looked up by name; an id of 0 means the resource is absent and playButton stays null.
        int playButtonId = ResourceUtils.getDrawableId(context, "crisp_play_button");
        this.playButton = playButtonId != 0 ? (BitmapDrawable) ResourcesCompat.getDrawable(context.getResources(), playButtonId, null) : null;
    }

    @Override
    @NonNull
    public Object getSpans(@NonNull MarkwonConfiguration configuration, @NonNull RenderProps props) {
        MarkwonTheme theme = configuration.theme();
        // require fails when the destination is unset, so the visitor must set it before asking
        // for spans.
        String destination = ImageProps.DESTINATION.require(props);
        AsyncDrawableLoader loader = configuration.asyncDrawableLoader();
        ImageSizeResolver sizeResolver = configuration.imageSizeResolver();
        return new AsyncDrawableSpan(theme, new MediaDrawable(destination, loader, sizeResolver, null, this.iconSize, ImageKeys.videoKey.get(props), this.playButton), AsyncDrawableSpan.ALIGN_BOTTOM, ImageProps.REPLACEMENT_TEXT_IS_LINK.get(props, false));
    }
}
