/*
 * Builds absolute image addresses from the settings: avatar links derived from an id, and
 * site-relative links completed against a base address. It also checks that a drawable can still
 * be drawn. The base is read from Settings on every call, so a change there applies to the next
 * call.
 */
package im.crisp.client.internal.utils;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Locale;

import im.crisp.client.internal.config.Settings;

/**
 * Image addresses and checks. Avatars are served under the image address the settings hold (by default the relay's).
 */
public final class ImageUtils {

    public enum AvatarType {
        OPERATOR,
        WEBSITE
    }

    private ImageUtils() {
    }

    /**
     * The avatar of an operator or of the website: its own image when given, else the relay's
     * avatar address for that id and size; null while no relay address is set.
     */
    @Nullable
    public static String getAvatarUrl(@NonNull final AvatarType type, @NonNull final String id, @Nullable final String avatarUrl, final int size) {
        // A given avatar address wins over the derived one and goes through the same completion as
        // any other link.
        if (avatarUrl != null) {
            return resolveUrl(avatarUrl);
        }
        final String base = getBaseUrl();
        if (base == null) {
            return null;
        }
        return Uri.parse(base).buildUpon()
                .appendPath("avatar")
                .appendPath(type.name().toLowerCase(Locale.ROOT))
                .appendPath(id)
                .appendQueryParameter("size", String.valueOf(size))
                .build()
                .toString();
    }

    /**
     * Protocol-relative and root-relative addresses made whole: "//host/a.png" takes https,
     * "/a.png" takes the image address. Others are returned as given.
     */
    @NonNull
    public static String resolveUrl(@NonNull final String url) {
        if (url.startsWith("//")) {
            // Checked before the base lookup, so this case works even with no base set.
            return "https:" + url;
        }
        final String base = getBaseUrl();
        if (url.startsWith("/") && base != null) {
            return Uri.parse(base).buildUpon().encodedPath(url).build().toString();
        }
        return url;
    }

    /**
     * A drawable can be shown unless it is missing or wraps a recycled bitmap.
     */
    public static boolean isValid(@Nullable final Drawable drawable) {
        if (drawable == null) {
            return false;
        }
        if (drawable instanceof BitmapDrawable) {
            final Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
            // A recycled bitmap can no longer be drawn, so such a drawable counts as invalid.
            return bitmap != null && !bitmap.isRecycled();
        }
        // Drawables of other types are accepted without any further check.
        return true;
    }

    /**
     * The image address of the settings, else the relay's WebSocket address on http(s): ws://host:port/ gives
     * http://host:port/.
     */
    @Nullable
    private static String getBaseUrl() {
        if (Settings.getImageUrl() != null) {
            return Settings.getImageUrl();
        }
        final String relayUrl = Settings.getRelayUrl();
        if (relayUrl == null) {
            return null;
        }
        return relayUrl.replaceFirst("^ws", "http");
    }
}
