/*
 * Renders a form-field message. The themed card shows the prompt as markdown, and the input shows
 * the field's hint and stored value. The submit button writes the trimmed text into the content
 * and sends it through the bus as the message's updated content. applyTheme runs in the
 * constructor and caches textColor for bind. boundId remembers which message the recycled row last
 * showed, so rebinding the same message does not wipe text the user is typing.
 */
package im.crisp.client.internal.messages;

import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

import im.crisp.client.R;
import im.crisp.client.internal.bus.CrispBus;
import im.crisp.client.internal.content.FieldContent;
import im.crisp.client.internal.display.ThemeUtils;

/**
 * A field the operator asks the user to fill: its text, the input (with the field's hint) and a
 * button that sends the answer as the message's new content.
 */
final class FieldViewHolder extends MessageRowViewHolder {

    @NonNull
    private final MaterialCardView card;

    @NonNull
    private final TextView text;

    @NonNull
    private final EditText input;

    @NonNull
    private final MaterialButton submit;

    /**
     * Cached by applyTheme and used as both text and link colour of the card.
     */
    private int textColor;

    /**
     * Starts at 0, so a first bind with message id 0 counts as the same message.
     */
    private long boundId;

    FieldViewHolder(@NonNull final View itemView) {
        super(itemView);
        card = itemView.findViewById(R.id.crisp_sdk_message_card);
        text = itemView.findViewById(R.id.crisp_sdk_message_text);
        input = itemView.findViewById(R.id.crisp_sdk_input_edittext);
        submit = itemView.findViewById(R.id.crisp_sdk_input_button);
        applyTheme(itemView.getContext());
    }

    @Override
    protected void applyTheme(@NonNull final Context context) {
        super.applyTheme(context);
        final ThemeUtils.ThemeColor themeColor = ThemeUtils.ThemeColor.getThemeColor();
        card.setCardBackgroundColor(themeColor.getRegular(context));
        textColor = themeColor.getReverse(context);
    }

    void bind(@NonNull final FieldContent content, final long messageId) {
        bindCardText(card, textColor, textColor, text, content.getText());
        input.setHint(content.getExplain());
        // A reload of the list keeps what is being typed in this message's field
        if (messageId != boundId || content.getValue() != null) {
            input.setText(content.getValue());
        }
        boundId = messageId;
        submit.setOnClickListener(v -> {
            final String value = input.getText().toString().trim();
            // A blank answer sends nothing. The content object is changed in place before it is
            // sent, so the bound item already holds the value.
            if (!value.isEmpty()) {
                content.setValue(value);
                CrispBus.getInstance().updateMessageContent(messageId, content);
            }
        });
    }

    /**
     * Empties the input.
     */
    @Override
    void reset() {
        input.setText(null);
    }
}
