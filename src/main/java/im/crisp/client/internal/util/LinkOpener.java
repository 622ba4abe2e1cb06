/*
 * Hands a link to the system as a view intent, and shows a short failure toast instead of throwing
 * when no app accepts it.
 */
package im.crisp.client.internal.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import androidx.annotation.NonNull;

import im.crisp.client.R;

/**
 * Opens links with the app the system picks for them.
 */
public final class LinkOpener {

    private LinkOpener() {
    }

    /**
     * When no app can open the link, a toast says so.
     */
    public static void open(@NonNull final Context context, @NonNull final String link) {
        try {
            // Uri.parse does not validate the text, so a malformed link only fails here, when no
            // activity matches it.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        } catch (ActivityNotFoundException e) {
            // Only ActivityNotFoundException is caught. Any other exception from startActivity
            // still reaches the caller.
            Toast.makeText(context, R.string.crisp_link_open_failure, Toast.LENGTH_SHORT).show();
        }
    }
}
