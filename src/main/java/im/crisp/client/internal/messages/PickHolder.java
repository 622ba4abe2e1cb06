/*
 * Base for picker message rows. It finds the content group, the card, the main and ask texts and
 * the picker list, and themes them so the text stands out on the regular-color card. Subclasses
 * supply bindPick, which sets an adapter on the list, and receive option choices through the
 * picker callback.
 */
package im.crisp.client.internal.messages;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;

import im.crisp.client.R;
import im.crisp.client.internal.content.PickerContent;
import im.crisp.client.internal.display.ThemeUtils;

abstract class PickHolder
extends MessageRowViewHolder
implements PickerItemViewHolder.PickerCallback {

    @NonNull
    protected final ViewGroup content;

    @NonNull
    protected final MaterialCardView card;

    @NonNull
    protected final TextView mainText;

    @NonNull
    protected final TextView askText;

    @NonNull
    protected final RecyclerView picker;

    /**
     * Null until a subclass's bindPick assigns it.
     */
    protected PickerAdapter adapter;

    /**
     * Set by applyTheme to the reverse theme color. Subclasses read it only after calling
     * super.applyTheme.
     */
    protected int textColor;

    @Override
    protected void applyTheme(@NonNull final Context context) {
        super.applyTheme(context);
        ThemeUtils.ThemeColor themeColor = ThemeUtils.ThemeColor.getThemeColor();
        int backgroundColor = themeColor.getRegular(context);
        // Text and links use the reverse color so they contrast with the regular-color card
        // background.
        textColor = themeColor.getReverse(context);

        card.setCardBackgroundColor(backgroundColor);

        mainText.setTextColor(textColor);
        mainText.setLinkTextColor(textColor);

        askText.setTextColor(textColor);
        askText.setLinkTextColor(textColor);
    }

    abstract void bindPick(@NonNull final PickerContent item, final long messageId);

    /**
     * Only the views are found here. Theming is left to the subclass, which needs these fields set
     * before applyTheme runs.
     */
    protected PickHolder(@NonNull final View itemView) {
        super(itemView);
        content = itemView.findViewById(R.id.crisp_sdk_pick_content);
        card = itemView.findViewById(R.id.crisp_sdk_pick_card);
        mainText = itemView.findViewById(R.id.crisp_sdk_pick_text_main);
        askText = itemView.findViewById(R.id.crisp_sdk_pick_text_ask);
        picker = itemView.findViewById(R.id.crisp_sdk_pick_picker);
    }
}
