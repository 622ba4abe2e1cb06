/*
 * Shows a non-image attachment in a themed card: the file name in the card's text colour and a
 * button that hands the file's URL, in external form, to LinkOpener. applyTheme runs once in the
 * constructor, so the colours reflect the theme at creation.
 */
package im.crisp.client.internal.messages;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

import im.crisp.client.R;
import im.crisp.client.internal.content.FileContent;
import im.crisp.client.internal.display.ThemeUtils;
import im.crisp.client.internal.util.LinkOpener;

/**
 * A file that is not an image: its name and a button that opens it.
 */
final class FileViewHolder extends MessageRowViewHolder {

    @NonNull
    private final MaterialCardView card;

    @NonNull
    private final TextView name;

    @NonNull
    private final MaterialButton openButton;

    FileViewHolder(@NonNull final View itemView) {
        super(itemView);
        card = itemView.findViewById(R.id.crisp_sdk_message_card);
        name = itemView.findViewById(R.id.crisp_sdk_message_text);
        openButton = itemView.findViewById(R.id.crisp_sdk_download_message);
        applyTheme(itemView.getContext());
    }

    @Override
    protected void applyTheme(@NonNull final Context context) {
        super.applyTheme(context);
        final ThemeUtils.ThemeColor themeColor = ThemeUtils.ThemeColor.getThemeColor();
        card.setCardBackgroundColor(themeColor.getRegular(context));
        name.setTextColor(themeColor.getReverse(context));
    }

    void bind(@NonNull final FileContent content) {
        name.setText(content.getName());
        // With no URL the listener is cleared, so a recycled row never opens the previous file;
        // the button's visibility is left as it was.
        openButton.setOnClickListener(content.getUrl() != null
                ? v -> LinkOpener.open(v.getContext(), content.getUrl().toExternalForm())
                : null);
    }
}
