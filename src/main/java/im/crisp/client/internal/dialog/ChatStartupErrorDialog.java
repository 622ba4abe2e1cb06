/*
 * Shows a dialog saying the chat failed to start, offering retry and cancel, and forwards the
 * user's choice to an optional Listener. onCreateDialog builds the AlertDialog and wires the
 * buttons, the dismiss and the cancel paths to private handlers. Each handler calls the listener
 * if there is one, and the button and dismiss handlers also close the fragment. Once the dialog is
 * shown, both buttons are tinted with the regular theme color.
 */
package im.crisp.client.internal.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.button.MaterialButton;

import im.crisp.client.R;
import im.crisp.client.internal.display.ThemeUtils;
import im.crisp.client.internal.util.ButtonUtils;

public final class ChatStartupErrorDialog extends DialogFragment {

    /**
     * Callbacks for the user's choice: onRetry for the retry button; onDismiss for cancel, back or
     * dismissal.
     */
    public interface Listener {
        void onRetry();
        void onDismiss();
    }

    /**
     * Stays null when the public no-arg constructor is used, so every callback checks it before
     * calling.
     */
    private final Listener listener;

    public ChatStartupErrorDialog() {
        this(null);
    }

    public static ChatStartupErrorDialog newInstance(Listener listener) {
        return new ChatStartupErrorDialog(listener);
    }

    private ChatStartupErrorDialog(Listener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        AlertDialog dialog = new AlertDialog.Builder(requireContext())
                .setTitle(R.string.crisp_sdk_chat_chat_startup_error_title)
                .setMessage(R.string.crisp_sdk_chat_chat_startup_error_message)
                .setPositiveButton(R.string.crisp_sdk_chat_chat_startup_error_retry, this::onRetryClicked)
                .setNegativeButton(R.string.crisp_sdk_chat_chat_startup_error_cancel, this::onCancelClicked)
                .setOnDismissListener(this::onDialogDismissed)
                .create();
        // Tinting waits for the show event because the AlertDialog's buttons can only be looked up
        // once the dialog has been shown.
        dialog.setOnShowListener(shownDialog -> tintButtons(dialog, shownDialog));
        return dialog;
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        if (listener != null) {
            listener.onDismiss();
        }
    }

    private void onDialogDismissed(DialogInterface dialog) {
        if (listener != null) {
            listener.onDismiss();
        }
        dismiss();
    }

    private void onRetryClicked(DialogInterface dialog, int which) {
        if (listener != null) {
            listener.onRetry();
        }
        dismiss();
    }

    private void onCancelClicked(DialogInterface dialog, int which) {
        if (listener != null) {
            listener.onDismiss();
        }
        dismiss();
    }

    private void tintButtons(AlertDialog alertDialog, DialogInterface dialog) {
        @ColorInt int color = ThemeUtils.ThemeColor.getThemeColor().getRegular(requireContext());
        // The casts assume the theme inflates MaterialButtons; any other button type makes them
        // throw ClassCastException.
        MaterialButton positiveButton = (MaterialButton) alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        positiveButton.setTextColor(color);
        ButtonUtils.applyColor(positiveButton, color);
        MaterialButton negativeButton = (MaterialButton) alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        negativeButton.setTextColor(color);
        ButtonUtils.applyColor(negativeButton, color);
    }
}
