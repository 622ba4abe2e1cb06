/*
 * A dialog fragment showing one startup message taken from string resources, with no buttons of
 * its own.
 */
package im.crisp.client.internal.dialog;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import im.crisp.client.R;

/**
 * Shown while the chat waits for its session; ContentFragment dismisses it once the session joins.
 */
public final class InfoDialog extends DialogFragment {

    public static InfoDialog newInstance() {
        return new InfoDialog();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // No buttons are set, so the dialog stays up until it is cancelled or dismissed by other
        // code.
        return new AlertDialog.Builder(requireContext())
                .setMessage(R.string.crisp_sdk_chat_chat_startup_message)
                .create();
    }
}
