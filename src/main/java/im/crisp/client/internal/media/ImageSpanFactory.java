package im.crisp.client.internal.media;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;

import androidx.annotation.NonNull;
import androidx.core.content.res.h_2;

import im.crisp.client.internal.util.ResourceUtils;

import io.noties.markwon.image.k_2;
import io.noties.markwon.image.m_2;
import io.noties.markwon.image.o_2;

import ya.r_2;

public final class ImageSpanFactory extends o_2 {
    private final int iconSize;
    private final BitmapDrawable playButton;

    /**
     * Icon size is 4dp converted to pixels.
     */
    public ImageSpanFactory(Context context) {
        this.iconSize = ResourceUtils.dpToPx(context, 4);
        int playButtonId = ResourceUtils.getDrawableId(context, "crisp_play_button");
        // A resource id of 0 leaves playButton null. A found resource must be a BitmapDrawable, or
        // the cast throws.
        this.playButton = playButtonId != 0 ? (BitmapDrawable) h_2.e(context.getResources(), playButtonId, null) : null;
    }

    @Override
    @NonNull
    public Object getSpans(@NonNull ya.g_2 configuration, @NonNull r_2 props) {
        za.c_2 theme = configuration.g();
        String destination = (String) k_2.a.d(props);
        io.noties.markwon.image.b_2 loader = configuration.a();
        m_2 sizeResolver = configuration.c();
        android.support.v4.media.session.b_2.a(k_2.c.a(props));
        // Whether the image sits in a link defaults to false when the visitor did not set it.
        return new io.noties.markwon.image.g_2(theme, new MediaDrawable(destination, loader, sizeResolver, null, this.iconSize, (Boolean) ImageKeys.videoKey.a(props), this.playButton), 0, ((Boolean) k_2.b.b(props, Boolean.FALSE)).booleanValue());
    }
}
