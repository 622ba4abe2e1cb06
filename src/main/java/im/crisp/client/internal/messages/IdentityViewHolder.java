/*
 * Collects the visitor's email or phone in two steps inside one row. The picker shows the choices
 * from PickerContent, and choosing one calls setField, which swaps the ask text, hint and keyboard
 * type and replaces the picker with the input block. Submit sends the trimmed value to the bus as
 * email or phone. reset, called from the back button or the constructor, clears the field and
 * brings the picker back. field is the only state these steps share, and it decides what submit
 * does.
 */
package im.crisp.client.internal.messages;

import android.content.Context;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import im.crisp.client.R;
import im.crisp.client.internal.bus.CrispBus;
import im.crisp.client.internal.content.PickerContent;
import im.crisp.client.internal.data.ContactSettings;

import java.util.Locale;

/**
 * The contact request: the user picks email or phone, then types it in; the value is set on the
 * session. The back button (and reset) returns to the choice.
 */
final class IdentityViewHolder extends PickHolder {

    @NonNull
    private final View askContent;

    @NonNull
    private final EditText input;

    /**
     * The field being typed in, or null while the choice shows.
     */
    @Nullable
    private ContactSettings.Field field;

    IdentityViewHolder(@NonNull final View itemView) {
        super(itemView);
        askContent = itemView.findViewById(R.id.crisp_sdk_ask_content);
        input = itemView.findViewById(R.id.crisp_sdk_ask_input_edittext);
        // Listeners are set once here rather than in bind, because they read only this holder's
        // own state.
        itemView.findViewById(R.id.crisp_sdk_ask_back).setOnClickListener(v -> reset());
        itemView.findViewById(R.id.crisp_sdk_ask_input_button).setOnClickListener(v -> submit());
        applyTheme(itemView.getContext());
        // Every new row starts in the choice step.
        reset();
    }

    @Override
    void bindPick(@NonNull final PickerContent item, final long messageId) {
        bindCardText(card, textColor, textColor, mainText, item.getText());
        adapter = new PickerAdapter(item.getChoices(), this);
        picker.setAdapter(adapter);
    }

    /**
     * The option's value names the field ("email", "phone").
     */
    @Override
    public void onOptionSelected(@NonNull final Context context, @NonNull final PickerContent.PickerOption option) {
        // The value is upper-cased with Locale.ROOT so the match does not depend on the device
        // locale; a value that names no constant makes valueOf throw IllegalArgumentException.
        setField(ContactSettings.Field.valueOf(option.getValue().toUpperCase(Locale.ROOT)));
    }

    /**
     * Opens the input for the field.
     */
    void setField(@NonNull final ContactSettings.Field field) {
        this.field = field;
        // Any field other than EMAIL is treated as phone for the text, hint and keyboard.
        final boolean email = field == ContactSettings.Field.EMAIL;
        askText.setText(email
                ? R.string.crisp_sdk_chat_chat_message_text_identity_ask_email
                : R.string.crisp_sdk_chat_chat_message_text_identity_ask_phone);
        input.setHint(email
                ? R.string.crisp_sdk_chat_chat_message_text_identity_ask_field_email
                : R.string.crisp_sdk_chat_chat_message_text_identity_ask_field_phone);
        input.setInputType(email
                ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                : InputType.TYPE_CLASS_PHONE);
        // Hiding the picker and showing askContent is the switch between the two steps; reset
        // reverses both.
        picker.setVisibility(View.GONE);
        askContent.setVisibility(View.VISIBLE);
    }

    @Override
    void reset() {
        field = null;
        // Clearing the input here means going back and choosing again starts empty.
        input.setText(null);
        askText.setText(R.string.crisp_sdk_chat_chat_message_text_identity_ask);
        picker.setVisibility(View.VISIBLE);
        askContent.setVisibility(View.GONE);
    }

    private void submit() {
        final String value = input.getText().toString().trim();
        // Nothing is sent while no field is chosen or the input is blank after trimming; after a
        // send the input keeps its text.
        if (field == null || value.isEmpty()) {
            return;
        }
        if (field == ContactSettings.Field.EMAIL) {
            CrispBus.getInstance().setEmail(value);
        } else {
            CrispBus.getInstance().setPhone(value);
        }
    }
}
