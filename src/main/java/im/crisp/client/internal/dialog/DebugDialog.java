/*
 * A dialog fragment whose alert text is built from the MessageCache singleton each time the dialog
 * is created.
 */
package im.crisp.client.internal.dialog;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import im.crisp.client.internal.cache.MessageCache;
import im.crisp.client.internal.network.events.inbound.SessionJoinedEvent;

/**
 * Shows the website and session ids of the running chat.
 */
public final class DebugDialog extends DialogFragment {

    public static DebugDialog newInstance() {
        return new DebugDialog();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // The cache is read only at creation, so the text shows the ids as they are when the
        // dialog opens and is not refreshed afterwards.
        MessageCache cache = MessageCache.getInstance();
        SessionJoinedEvent session = cache.getSession();
        // Before any session has joined, getSession is null and string concatenation prints the
        // line as "session_id: null".
        return new AlertDialog.Builder(requireContext())
                .setMessage("website_id: " + cache.getWebsite()
                        + "\nsession_id: " + (session != null ? session.getSessionId() : null))
                .create();
    }
}
