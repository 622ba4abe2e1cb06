/*
 * Groups message times by calendar day for the date headers.
 */
package im.crisp.client.internal.utils;

import androidx.annotation.NonNull;

import java.util.Calendar;
import java.util.Date;

public final class DateUtils {

    private DateUtils() {
    }

    /**
     * Tells whether both dates fall on the same day of the device's calendar.
     */
    public static boolean isSameDay(@NonNull Date first, @NonNull Date second) {
        // Calendar.getInstance uses the device's default time zone, so 23:59 and 00:01 on
        // consecutive local days differ. ERA is compared because year numbers repeat across eras.
        Calendar a = Calendar.getInstance();
        a.setTime(first);
        Calendar b = Calendar.getInstance();
        b.setTime(second);
        return a.get(Calendar.ERA) == b.get(Calendar.ERA)
                && a.get(Calendar.YEAR) == b.get(Calendar.YEAR)
                && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }
}
