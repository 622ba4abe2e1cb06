/*
 * Applies one colour to a MaterialButton's stroke, icon tint and ripple. The ripple uses the same
 * colour faded through Colors.withAlpha with RIPPLE_ALPHA.
 */
package im.crisp.client.internal.util;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;

import com.google.android.material.button.MaterialButton;

import im.crisp.client.internal.utils.Colors;

/**
 * Button helpers.
 */
public final class ButtonUtils {

    /**
     * The factor handed to Colors.withAlpha for the ripple only; the stroke and icon use the
     * colour unchanged.
     */
    private static final float RIPPLE_ALPHA = 0.12f;

    private ButtonUtils() {
    }

    /**
     * Gives the button's stroke, icon and ripple the colour (the ripple faded).
     */
    public static void applyColor(@NonNull final MaterialButton button, @ColorInt final int color) {
        // Each setter gets its own ColorStateList built from a single colour, so the button looks
        // the same in every state.
        button.setStrokeColor(Colors.toColorStateList(color));
        button.setIconTint(Colors.toColorStateList(color));
        button.setRippleColor(Colors.toColorStateList(Colors.withAlpha(color, RIPPLE_ALPHA)));
    }
}
