package im.crisp.client.internal.messages;

import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;

import im.crisp.client.internal.bus.ChatBus;
import im.crisp.client.internal.content.PickerContent;
import im.crisp.client.internal.data.picker.RatePicker;
import im.crisp.client.internal.display.ThemeUtils;

import java.util.List;

/**
 * Picker row that asks the visitor to rate the session.
 */
final class RatePickHolder extends PickHolder {

    /**
     * Both texts come from theme strings, not from the picker content, so they are set with the
     * theme rather than in bindPick.
     */
    @Override
    protected void applyTheme(@NonNull final Context context) {
        super.applyTheme(context);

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
    public void onPickSelected(@NonNull final Context context, @NonNull final PickerContent.Choice option) {
        String value = option.getValue();

        if (RatePicker.Option.getPickValue(RatePicker.Option.RATE).equals(value)) {
            ChatBus.getInstance().rateSession();
        } else if (RatePicker.Option.getPickValue(RatePicker.Option.IGNORE).equals(value)) {
            ChatBus.getInstance().ignoreRequest();
        }
        // Relies on bindPick having already set adapter.
        adapter.refresh();
    }

    @Override
    void bindPick(@NonNull final PickerContent item, final long nonce) {
        List<PickerContent.Choice> options = item.getChoices();
        PickerAdapter adapter = new PickerAdapter(options, this);
        this.adapter = adapter;
        picker.setAdapter(adapter);
    }

    RatePickHolder(@NonNull final View itemView) {
        super(itemView);
        // Runs only after super has looked up the views that applyTheme styles.
        applyTheme(itemView.getContext());
    }
}
