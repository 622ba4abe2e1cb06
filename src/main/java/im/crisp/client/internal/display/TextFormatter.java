/*
 * Non-instantiable static helpers that turn a duration, a date or an operator name into display
 * text.
 */
package im.crisp.client.internal.display;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import im.crisp.client.R;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Texts made of values: durations, days, operator descriptions.
 */
public final class TextFormatter {

    private TextFormatter() {
    }

    /**
     * Minutes and seconds: 75000 ms gives "1:15".
     */
    @NonNull
    public static String formatDuration(final long durationMillis) {
        // Negative durations clamp to 0 and give "0:00". Seconds round down, so 59999 ms gives
        // "0:59". Minutes are not split into hours, so 3600000 ms gives "60:00".
        final long seconds = Math.max(0, durationMillis) / 1000;
        // Locale.US keeps ASCII digits whatever the device locale is.
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * The day of a date row, in the device's long date format.
     */
    @NonNull
    public static String formatDay(@NonNull final Date date) {
        return DateFormat.getDateInstance(DateFormat.LONG).format(date);
    }

    /**
     * The operator's name, or the default operator name when the operator has none.
     */
    @NonNull
    public static String describeOperator(@NonNull final Context context, @Nullable final String name) {
        // An empty name falls back the same way as null.
        return name != null && !name.isEmpty()
                ? name
                : context.getString(R.string.crisp_sdk_operator_firstname_default);
    }
}
