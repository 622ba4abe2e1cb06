/*
 * Gets UI work onto the main thread from any caller, running it inline when that is already
 * possible.
 */
package im.crisp.client.internal.util;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

public final class ThreadUtils {

    private ThreadUtils() {}

    /**
     * Runs the action at once when called on the main thread, otherwise posts it there.
     */
    public static void runOnUiThread(@NonNull Runnable action) {
        // A thread with no looper gets null here, never the main looper, so its action is posted.
        // A posted action runs later, after messages already queued, and the caller does not wait
        // for it.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action.run();
        } else {
            new Handler(Looper.getMainLooper()).post(action);
        }
    }
}
