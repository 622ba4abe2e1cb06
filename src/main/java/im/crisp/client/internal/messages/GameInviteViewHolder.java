/*
 * Shows the game invitation as a picker. The card text and choices come from the PickerContent,
 * and the ask line is fixed to the game question. A selected option is matched by value against
 * "yes" and "no" to drive the bus. card, picker, mainText, askText, adapter and textColor are
 * inherited from PickHolder.
 */
package im.crisp.client.internal.messages;

import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;

import im.crisp.client.R;
import im.crisp.client.internal.bus.CrispBus;
import im.crisp.client.internal.content.PickerContent;

/**
 * The game invite: "yes" marks the invite played and pauses the chat for the game, "no"
 * declines it.
 */
final class GameInviteViewHolder extends PickHolder {

    private static final String PLAY_VALUE = "yes";
    private static final String DECLINE_VALUE = "no";

    GameInviteViewHolder(@NonNull final View itemView) {
        super(itemView);
        applyTheme(itemView.getContext());
        askText.setText(R.string.crisp_sdk_chat_chat_message_text_game_ask);
    }

    @Override
    void bindPick(@NonNull final PickerContent item, final long messageId) {
        bindCardText(card, textColor, textColor, mainText, item.getText());
        // A new adapter on each bind, so a recycled row never shows another message's choices.
        adapter = new PickerAdapter(item.getChoices(), this);
        picker.setAdapter(adapter);
    }

    @Override
    public void onOptionSelected(@NonNull final Context context, @NonNull final PickerContent.PickerOption option) {
        if (PLAY_VALUE.equals(option.getValue())) {
            // The invite is marked played before the game opens; any value other than the two
            // constants is ignored.
            CrispBus.getInstance().markRequestPlayed();
            CrispBus.getInstance().openGame();
        } else if (DECLINE_VALUE.equals(option.getValue())) {
            CrispBus.getInstance().declineGame();
        }
    }
}
