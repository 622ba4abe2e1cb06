/*
 * Opens each clicked markdown link through LinkOpener, using the clicked view's context.
 */
package im.crisp.client.internal.link;

import android.view.View;

import androidx.annotation.NonNull;

import im.crisp.client.internal.util.LinkOpener;

public final class LinkResolver implements io.noties.markwon.LinkResolver {
    @Override
    public void resolve(@NonNull View view, @NonNull String link) {
        LinkOpener.open(view.getContext(), link);
    }
}
