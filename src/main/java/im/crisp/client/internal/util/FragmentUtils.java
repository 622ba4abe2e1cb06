/*
 * Holds one check that callers run before they touch a fragment's views or its child fragment
 * manager.
 */
package im.crisp.client.internal.util;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

public final class FragmentUtils {

    private FragmentUtils() {}

    /**
     * True while the fragment is added and not being removed, so its views and child fragment
     * manager may be used.
     */
    public static boolean isAvailable(@NonNull Fragment fragment) {
        // Both parts are needed, because a fragment still counts as added while its removal is in
        // progress.
        return fragment.isAdded() && !fragment.isRemoving();
    }
}
