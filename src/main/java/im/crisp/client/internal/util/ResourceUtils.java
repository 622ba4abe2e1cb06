/*
 * Converts density-independent sizes to pixels and looks up resources by name or by flag. Every
 * lookup reads the caller's Context, so results follow that context's configuration.
 */
package im.crisp.client.internal.util;

import android.content.Context;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import im.crisp.client.R;

/**
 * Resource helpers. Lookups by name give 0 when no resource has that name.
 */
public final class ResourceUtils {

    private ResourceUtils() {
    }

    public static int dpToPx(@NonNull final Context context, final int dp) {
        // Scales by the screen density and rounds to the nearest pixel: 10 dp at density 2.75 is
        // 27.5, which becomes 28.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    @DrawableRes
    public static int getDrawableId(@NonNull final Context context, @NonNull final String name) {
        // Names are searched only in the package of the context's app, so a resource is found only
        // when it belongs to that package.
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }

    @StringRes
    public static int getStringResId(@NonNull final Context context, @NonNull final String name) {
        return context.getResources().getIdentifier(name, "string", context.getPackageName());
    }

    /**
     * True when the layout direction of the context's configuration is right to left.
     */
    public static boolean isRtl(@NonNull final Context context) {
        // Reads a boolean resource, so the answer is whatever the resource set chosen for the
        // context's configuration defines.
        return context.getResources().getBoolean(R.bool.crisp_is_rtl);
    }
}
