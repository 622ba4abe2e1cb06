/*
 * Binds one text message row. The constructor finds the card, body and tag views and themes the
 * row. setMine picks the bubble, text and link colours from who wrote the message. setText renders
 * the body with those colours, and setMetadata fills the tag line. textColor and linkColor are
 * state that setMine and setText share, so setMine must run before setText on each binding;
 * otherwise setText uses the previous binding's colours, or 0 on a fresh holder.
 */
package im.crisp.client.internal.messages;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.card.MaterialCardView;

import im.crisp.client.R;
import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.display.ThemeUtils;

/**
 * A text message: its markdown in a bubble (the theme's colour for mine, grey for theirs), and the
 * tag its metadata calls for under it.
 */
final class TextViewHolder extends MessageRowViewHolder {

    @NonNull
    private final MaterialCardView card;

    @NonNull
    private final TextView text;

    @NonNull
    private final TextView tag;

    @ColorInt
    private int textColor;

    @ColorInt
    private int linkColor;

    TextViewHolder(@NonNull final View itemView) {
        super(itemView);
        card = itemView.findViewById(R.id.crisp_sdk_message_text_card);
        text = itemView.findViewById(R.id.crisp_sdk_message_text_text);
        tag = itemView.findViewById(R.id.crisp_sdk_message_text_preview_title);
        // Themes the row once, at creation, from the view's own context.
        applyTheme(itemView.getContext());
    }

    @Override
    void setMine(final boolean mine) {
        super.setMine(mine);
        final Context context = itemView.getContext();
        final ThemeUtils.ThemeColor themeColor = ThemeUtils.ThemeColor.getThemeColor();
        if (mine) {
            card.setCardBackgroundColor(themeColor.getRegular(context));
            textColor = themeColor.getReverse(context);
            // My bubble's background is the theme's regular colour, so links in that colour would
            // vanish into it; they take the text colour instead.
            linkColor = textColor;
        } else {
            card.setCardBackgroundColor(context.getResources().getColor(R.color.crisp_sdk_chat_bubble_theirs_background));
            textColor = context.getResources().getColor(R.color.crisp_sdk_chat_bubble_theirs_foreground);
            // Their bubble has its own background, so links can take the theme colour and stand
            // out from the body text.
            linkColor = themeColor.getRegular(context);
        }
        // The tag follows the text colour, so it stays readable on either bubble.
        tag.setTextColor(textColor);
    }

    void setText(@Nullable final String value) {
        // Uses the colours the most recent setMine chose.
        bindCardText(card, textColor, linkColor, text, value);
    }

    /**
     * "Edited", "Translated", or both, when the metadata says so.
     */
    void setMetadata(@Nullable final ChatMessage.Metadata metadata) {
        final Context context = itemView.getContext();
        final StringBuilder tags = new StringBuilder();
        if (metadata != null && metadata.isEdited()) {
            tags.append(context.getString(R.string.crisp_sdk_chat_chat_message_tag_edited));
        }
        if (metadata != null && metadata.isTranslated()) {
            // The separator is added only when the edited tag is already there, so both flags give
            // the edited tag, " · ", then the translated tag.
            tags.append(tags.length() > 0 ? " · " : "").append(context.getString(R.string.crisp_sdk_chat_chat_message_tag_translated));
        }
        tag.setText(tags);
        // With null metadata or neither flag set, the builder is empty and the tag is GONE, so it
        // takes no space under the bubble.
        tag.setVisibility(tags.length() > 0 ? View.VISIBLE : View.GONE);
    }
}
