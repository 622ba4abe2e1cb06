/*
 * Picker row that asks the user to rate the conversation. Its theme fills the main and ask texts
 * with the localized rate strings. Choosing an option sends either a rate-session request or an
 * ignore request over the bus, and then the picker list refreshes.
 */
package im.crisp.client.internal.messages;

import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;

import im.crisp.client.internal.bus.CrispBus;
import im.crisp.client.internal.content.PickerContent;
import im.crisp.client.internal.data.picker.RatePicker;
import im.crisp.client.internal.display.ThemeUtils;

final class RatePickHolder extends PickHolder {

    @Override
    protected void applyTheme(@NonNull final Context context) {
        super.applyTheme(context);

        // Runs after super.applyTheme, so textColor is already set. Both texts use it for their
        // text and their links.
        bindCardText(
                card,
                textColor,
                textColor,
                mainText,
                ThemeUtils.Strings.getRateMainText(context)
        );

        bindCardText(
                card,
                textColor,
                textColor,
                askText,
                ThemeUtils.Strings.getRateAskText(context)
        );
    }

    @Override
    public void onOptionSelected(@NonNull final Context context, @NonNull final PickerContent.PickerOption option) {
        String value = option.getValue();

        // The option's value is compared with each known pick value. A value that matches neither
        // sends nothing, but the list still refreshes.
        if (RatePicker.Option.getPickValue(RatePicker.Option.RATE).equals(value)) {
            CrispBus.getInstance().rateSession();
        } else if (RatePicker.Option.getPickValue(RatePicker.Option.IGNORE).equals(value)) {
            CrispBus.getInstance().ignoreRequest();
        }
        // bindPick must have set the adapter before any option can be selected.
        adapter.refresh();
    }

    @Override
    void bindPick(@NonNull final PickerContent item, final long messageId) {
        adapter = new PickerAdapter(item.getChoices(), this);
        picker.setAdapter(adapter);
    }

    RatePickHolder(@NonNull final View itemView) {
        super(itemView);
        // Called here, once PickHolder has found the views that the theme writes to.
        applyTheme(itemView.getContext());
    }
}
