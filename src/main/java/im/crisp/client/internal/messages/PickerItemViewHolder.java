/*
 * Binds one picker choice to a MaterialButton. The button takes the label, a checked state from
 * isSelected, and a dimmed alpha when another choice holds the highlight. A click reports the
 * option to the PickerCallback given at creation, which decides what it means. The button colour
 * is applied once in the constructor from the current theme.
 */
package im.crisp.client.internal.messages;

import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;

import im.crisp.client.internal.content.PickerContent;
import im.crisp.client.internal.display.ThemeUtils;
import im.crisp.client.internal.util.ButtonUtils;

/**
 * One choice of a picker: a checkable button, checked when the choice is selected. Once a choice
 * is selected, the others are dimmed.
 */
public final class PickerItemViewHolder extends RecyclerView.ViewHolder {

    /**
     * Receives the chosen option together with the clicked view's context.
     */
    public interface PickerCallback {
        void onOptionSelected(@NonNull Context context, @NonNull PickerContent.PickerOption option);
    }

    private static final float DIMMED_ALPHA = 0.5f;

    @NonNull
    private final MaterialButton button;

    @NonNull
    private final PickerCallback callback;

    PickerItemViewHolder(@NonNull final View itemView, @NonNull final PickerCallback callback) {
        super(itemView);
        this.callback = callback;
        // The item layout's root must be the MaterialButton, or the cast throws.
        button = (MaterialButton) itemView;
        final Context context = itemView.getContext();
        ButtonUtils.applyColor(button, ThemeUtils.ThemeColor.getThemeColor().getRegular(context));
    }

    void bind(@NonNull final PickerContent.PickerOption option, final boolean hasHighlighted) {
        button.setText(option.getLabel());
        button.setChecked(option.isSelected());
        // Example: with hasHighlighted true, an unselected option gets 0.5. The selected option,
        // or any option when nothing is highlighted, stays at 1.
        button.setAlpha(hasHighlighted && !option.isSelected() ? DIMMED_ALPHA : 1f);
        // The listener is replaced on each bind, so a recycled button reports the option it now
        // shows.
        button.setOnClickListener(v -> callback.onOptionSelected(v.getContext(), option));
    }
}
