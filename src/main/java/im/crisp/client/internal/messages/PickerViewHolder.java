/*
 * Renders a picker message. applyTheme runs in the constructor, colours the card and caches
 * textColor. bind then draws the prompt markdown into the card and attaches a new PickerAdapter,
 * built from the content and message id, to the choices list. Selection handling is left to that
 * adapter.
 */
package im.crisp.client.internal.messages;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;

import im.crisp.client.R;
import im.crisp.client.internal.content.PickerContent;
import im.crisp.client.internal.display.ThemeUtils;

/**
 * The generic picker: its text in a card, and its choices, which the PickerAdapter handles.
 */
final class PickerViewHolder extends MessageRowViewHolder {

    @NonNull
    private final MaterialCardView card;

    @NonNull
    private final TextView text;

    @NonNull
    private final RecyclerView choices;

    /**
     * Used as both text and link colour, so links look like the rest of the prompt on the themed
     * card.
     */
    private int textColor;

    PickerViewHolder(@NonNull final View itemView) {
        super(itemView);
        card = itemView.findViewById(R.id.crisp_sdk_picker_card);
        text = itemView.findViewById(R.id.crisp_sdk_picker_text);
        choices = itemView.findViewById(R.id.crisp_sdk_picker_choices);
        applyTheme(itemView.getContext());
    }

    @Override
    protected void applyTheme(@NonNull final Context context) {
        super.applyTheme(context);
        final ThemeUtils.ThemeColor themeColor = ThemeUtils.ThemeColor.getThemeColor();
        card.setCardBackgroundColor(themeColor.getRegular(context));
        textColor = themeColor.getReverse(context);
    }

    void bind(@NonNull final PickerContent content, final long messageId) {
        bindCardText(card, textColor, textColor, text, content.getText());
        // A new adapter on every bind keeps a recycled row from showing another message's choices.
        choices.setAdapter(new PickerAdapter(content, messageId));
    }
}
