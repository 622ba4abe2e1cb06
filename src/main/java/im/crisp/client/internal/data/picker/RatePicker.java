/*
 * Non-instantiable holder for the two feedback options, each with a fixed lowercase pick value.
 */
package im.crisp.client.internal.data.picker;

import androidx.annotation.NonNull;

/**
 * The choices of the feedback request.
 */
public final class RatePicker {

    public enum Option {
        RATE,
        IGNORE;

        /**
         * The value of the option in the feedback picker.
         */
        @NonNull
        public static String getPickValue(@NonNull Option option) {
            // Every option other than RATE maps to "ignore".
            return option == RATE ? "rate" : "ignore";
        }
    }

    private RatePicker() {
    }
}
