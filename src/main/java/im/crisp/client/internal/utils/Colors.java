/*
 * Derives colour values from a packed ARGB int for tinting views.
 */
package im.crisp.client.internal.utils;

import android.content.res.ColorStateList;
import android.graphics.Color;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;

/**
 * Colour helpers.
 */
public final class Colors {

    private Colors() {
    }

    /**
     * Replaces the colour's alpha: 0xFF202020 with 0.5 gives 0x7F202020.
     */
    @ColorInt
    public static int withAlpha(@ColorInt final int color, final float alpha) {
        // The cast truncates, so alpha 0.5 gives 127 rather than 128.
        return Color.argb((int) (alpha * 255), Color.red(color), Color.green(color), Color.blue(color));
    }

    @NonNull
    public static ColorStateList toColorStateList(@ColorInt final int color) {
        // The list holds the one colour for every view state.
        return ColorStateList.valueOf(color);
    }
}
