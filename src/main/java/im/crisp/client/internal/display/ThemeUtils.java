/*
 * Maps the theme colour name from the cached SettingsEvent to a ThemeColor constant, which bundles
 * three colour resources and two style resources, and exposes them as resolved colours and theme
 * ids. Every call repeats the lookup and reads MessageCache again, so a change in the cached
 * settings shows on the next call. When the cache, the settings or the name is missing, or the
 * name matches no constant, the result is BLUE. Strings wraps the string resources that the rows
 * and screens show.
 */
package im.crisp.client.internal.display;

import android.content.Context;

import androidx.annotation.ColorInt;
import androidx.annotation.ColorRes;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.annotation.StyleRes;

import im.crisp.client.R;
import im.crisp.client.internal.cache.MessageCache;
import im.crisp.client.internal.network.events.inbound.SettingsEvent;

/**
 * The website's look: its theme colour (from the cached settings) with the colours and themes
 * made from it, and the texts the SDK shows.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * Each constant takes, in this order, the regular colour, the colour of text on it, a dark
     * shade, the activity theme without an action bar and the dialog theme. New constants must
     * keep the constructor's argument order.
     */
    public enum ThemeColor {
        AMBER(R.color.crisp_sdk_theme_amber_regular, R.color.crisp_sdk_theme_amber_onPrimary, R.color.crisp_sdk_theme_amber_shade900,
                R.style.Theme_Crisp_SDK_NoActionBar_Amber, R.style.Theme_Crisp_SDK_Dialog_Amber),
        BLACK(R.color.crisp_sdk_theme_black_regular, R.color.crisp_sdk_theme_black_onPrimary, R.color.crisp_sdk_theme_black_shade900,
                R.style.Theme_Crisp_SDK_NoActionBar_Black, R.style.Theme_Crisp_SDK_Dialog_Black),
        /**
         * BLUE doubles as DEFAULT, so a missing or unknown name resolves here.
         */
        BLUE(R.color.crisp_sdk_theme_blue_regular, R.color.crisp_sdk_theme_blue_onPrimary, R.color.crisp_sdk_theme_blue_shade900,
                R.style.Theme_Crisp_SDK_NoActionBar_Blue, R.style.Theme_Crisp_SDK_Dialog_Blue),
        BLUEGREY(R.color.crisp_sdk_theme_bluegrey_regular, R.color.crisp_sdk_theme_bluegrey_onPrimary, R.color.crisp_sdk_theme_bluegrey_shade900,
                R.style.Theme_Crisp_SDK_NoActionBar_Bluegrey, R.style.Theme_Crisp_SDK_Dialog_Bluegrey),
        BROWN(R.color.crisp_sdk_theme_brown_regular, R.color.crisp_sdk_theme_brown_onPrimary, R.color.crisp_sdk_theme_brown_shade900,
                R.style.Theme_Crisp_SDK_NoActionBar_Brown, R.style.Theme_Crisp_SDK_Dialog_Brown),
        CYAN(R.color.crisp_sdk_theme_cyan_regular, R.color.crisp_sdk_theme_cyan_onPrimary, R.color.crisp_sdk_theme_cyan_shade900,
                R.style.Theme_Crisp_SDK_NoActionBar_Cyan, R.style.Theme_Crisp_SDK_Dialog_Cyan),
        DEEPORANGE(R.color.crisp_sdk_theme_deeporange_regular, R.color.crisp_sdk_theme_deeporange_onPrimary, R.color.crisp_sdk_theme_deeporange_shade900,
                R.style.Theme_Crisp_SDK_NoActionBar_Deeporange, R.style.Theme_Crisp_SDK_Dialog_Deeporange),
        DEEPPURPLE(R.color.crisp_sdk_theme_deeppurple_regular, R.color.crisp_sdk_theme_deeppurple_onPrimary, R.color.crisp_sdk_theme_deeppurple_shade900,
                R.style.Theme_Crisp_SDK_NoActionBar_Deeppurple, R.style.Theme_Crisp_SDK_Dialog_Deeppurple),
        GREEN(R.color.crisp_sdk_theme_green_regular, R.color.crisp_sdk_theme_green_onPrimary, R.color.crisp_sdk_theme_green_shade900,
                R.style.Theme_Crisp_SDK_NoActionBar_Green, R.style.Theme_Crisp_SDK_Dialog_Green),
        GREY(R.color.crisp_sdk_theme_grey_regular, R.color.crisp_sdk_theme_grey_onPrimary, R.color.crisp_sdk_theme_grey_shade900,
                R.style.Theme_Crisp_SDK_NoActionBar_Grey, R.style.Theme_Crisp_SDK_Dialog_Grey),
        INDIGO(R.color.crisp_sdk_theme_indigo_regular, R.color.crisp_sdk_theme_indigo_onPrimary, R.color.crisp_sdk_theme_indigo_shade900,
                R.style.Theme_Crisp_SDK_NoActionBar_Indigo, R.style.Theme_Crisp_SDK_Dialog_Indigo),
        LIGHTBLUE(R.color.crisp_sdk_theme_lightblue_regular, R.color.crisp_sdk_theme_lightblue_onPrimary, R.color.crisp_sdk_theme_lightblue_shade900,
                R.style.Theme_Crisp_SDK_NoActionBar_Lightblue, R.style.Theme_Crisp_SDK_Dialog_Lightblue),
        LIGHTGREEN(R.color.crisp_sdk_theme_lightgreen_regular, R.color.crisp_sdk_theme_lightgreen_onPrimary, R.color.crisp_sdk_theme_lightgreen_shade900,
                R.style.Theme_Crisp_SDK_NoActionBar_Lightgreen, R.style.Theme_Crisp_SDK_Dialog_Lightgreen),
        ORANGE(R.color.crisp_sdk_theme_orange_regular, R.color.crisp_sdk_theme_orange_onPrimary, R.color.crisp_sdk_theme_orange_shade900,
                R.style.Theme_Crisp_SDK_NoActionBar_Orange, R.style.Theme_Crisp_SDK_Dialog_Orange),
        PINK(R.color.crisp_sdk_theme_pink_regular, R.color.crisp_sdk_theme_pink_onPrimary, R.color.crisp_sdk_theme_pink_shade900,
                R.style.Theme_Crisp_SDK_NoActionBar_Pink, R.style.Theme_Crisp_SDK_Dialog_Pink),
        PURPLE(R.color.crisp_sdk_theme_purple_regular, R.color.crisp_sdk_theme_purple_onPrimary, R.color.crisp_sdk_theme_purple_shade900,
                R.style.Theme_Crisp_SDK_NoActionBar_Purple, R.style.Theme_Crisp_SDK_Dialog_Purple),
        RED(R.color.crisp_sdk_theme_red_regular, R.color.crisp_sdk_theme_red_onPrimary, R.color.crisp_sdk_theme_red_shade900,
                R.style.Theme_Crisp_SDK_NoActionBar_Red, R.style.Theme_Crisp_SDK_Dialog_Red),
        TEAL(R.color.crisp_sdk_theme_teal_regular, R.color.crisp_sdk_theme_teal_onPrimary, R.color.crisp_sdk_theme_teal_shade900,
                R.style.Theme_Crisp_SDK_NoActionBar_Teal, R.style.Theme_Crisp_SDK_Dialog_Teal);

        /**
         * Used when the settings name no colour, or one the SDK doesn't know.
         */
        private static final ThemeColor DEFAULT = BLUE;

        /**
         * These fields hold resource ids, not colour values. The getters below resolve them
         * against the Context they are given.
         */
        @ColorRes
        private final int regular;
        @ColorRes
        private final int reverse;
        @ColorRes
        private final int shade900;
        @StyleRes
        private final int theme;
        @StyleRes
        private final int dialogTheme;

        ThemeColor(@ColorRes final int regular, @ColorRes final int reverse, @ColorRes final int shade900,
                   @StyleRes final int theme, @StyleRes final int dialogTheme) {
            this.regular = regular;
            this.reverse = reverse;
            this.shade900 = shade900;
            this.theme = theme;
            this.dialogTheme = dialogTheme;
        }

        /**
         * The colour the cached settings name ("blue", "deep_purple" ...).
         */
        @NonNull
        public static ThemeColor getThemeColor() {
            // A null singleton or null settings leads to DEFAULT instead of failing.
            final MessageCache cache = MessageCache.getInstance();
            final SettingsEvent settings = cache != null ? cache.getSettings() : null;
            final String name = settings != null ? settings.getThemeColor() : null;
            if (name != null) {
                // Underscores and hyphens are stripped and the rest is upper-cased. "deep_purple"
                // and "deep-purple" both become "DEEPPURPLE", and "blue_grey" becomes "BLUEGREY",
                // matching the constant names.
                final String key = name.replace("_", "").replace("-", "").toUpperCase();
                // A linear scan over the constants. A key that equals no constant name, such as
                // one with spaces, falls through to DEFAULT.
                for (final ThemeColor color : values()) {
                    if (color.name().equals(key)) {
                        return color;
                    }
                }
            }
            return DEFAULT;
        }

        @ColorInt
        public int getRegular(@NonNull final Context context) {
            // The id is resolved through the given context's resources, so the value follows that
            // context's configuration.
            return context.getResources().getColor(regular);
        }

        /**
         * The colour of text on the regular colour.
         */
        @ColorInt
        public int getReverse(@NonNull final Context context) {
            return context.getResources().getColor(reverse);
        }

        @ColorInt
        public int getShade900(@NonNull final Context context) {
            return context.getResources().getColor(shade900);
        }
    }

    /**
     * The texts the rows and screens show.
     */
    public static final class Strings {

        private Strings() {
        }

        @NonNull
        public static String getString(@NonNull final Context context, @StringRes final int resId) {
            // A thin wrapper around Context.getString that the two getters below use.
            return context.getString(resId);
        }

        @NonNull
        public static String getRateMainText(@NonNull final Context context) {
            // Both feedback texts come from fixed resources and do not depend on the theme colour.
            return getString(context, R.string.crisp_sdk_chat_chat_message_text_feedback_main);
        }

        @NonNull
        public static String getRateAskText(@NonNull final Context context) {
            return getString(context, R.string.crisp_sdk_chat_chat_message_text_feedback_ask);
        }
    }

    /**
     * The activity theme of the website's colour.
     */
    @StyleRes
    public static int getThemeId(@NonNull final Context context) {
        // The colour is looked up again on each call, so a screen themed before the settings are
        // cached gets BLUE's theme.
        return ThemeColor.getThemeColor().theme;
    }

    @StyleRes
    public static int getDialogTheme(@NonNull final Context context) {
        // The same lookup as getThemeId, returning the dialog style of the matched constant.
        return ThemeColor.getThemeColor().dialogTheme;
    }
}
