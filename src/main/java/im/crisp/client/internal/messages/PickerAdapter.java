/*
 * Backs a list of picker options in one of two modes. For a picker message it reads options from
 * the PickerContent and handles taps itself: it records the selection, pushes the updated content
 * through CrispBus, then runs any link or frame action. For an identity message it shows an option
 * list supplied by the caller and hands taps to the caller's callback. Every holder is bound with
 * the shared hasHighlighted flag.
 */
package im.crisp.client.internal.messages;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import im.crisp.client.R;
import im.crisp.client.internal.bus.CrispBus;
import im.crisp.client.internal.content.PickerContent;
import im.crisp.client.internal.util.LinkOpener;

import java.util.Collections;
import java.util.List;

public class PickerAdapter extends RecyclerView.Adapter<PickerItemViewHolder> implements PickerItemViewHolder.PickerCallback {

    private enum ItemSource {
        PICKER_MESSAGE,
        IDENTITY_MESSAGE
    }

    /**
     * Decides where onBindViewHolder and getItemCount read their options from.
     */
    @NonNull private final ItemSource mode;
    /**
     * Callback given to every holder. In picker-message mode it is this adapter, so taps reach
     * onOptionSelected below.
     */
    @NonNull private final PickerItemViewHolder.PickerCallback listener;

    private final long messageId;
    private PickerContent content;
    private final List<PickerContent.PickerOption> options;
    /**
     * True once any option is selected, either at construction or after a tap; passed to every
     * holder when bound.
     */
    private boolean hasHighlighted;

    /**
     * Picker-message mode: hasHighlighted starts true when any choice is already selected, and the
     * options field is set to an empty list because choices come from the content.
     */
    public PickerAdapter(final PickerContent content, final long messageId) {
        this.mode = ItemSource.PICKER_MESSAGE;
        this.listener = this;
        this.messageId = messageId;
        this.content = content;

        for (final PickerContent.PickerOption option : content.getChoices()) {
            if (option.isSelected()) {
                this.hasHighlighted = true;
                break;
            }
        }

        this.options = Collections.emptyList();
    }

    /**
     * Identity-message mode: no content is kept, and messageId is set to -1.
     */
    public PickerAdapter(final List<PickerContent.PickerOption> options, @NonNull final PickerItemViewHolder.PickerCallback listener) {
        this.mode = ItemSource.IDENTITY_MESSAGE;
        this.listener = listener;
        this.options = options;

        this.messageId = -1;
        this.content = null;
        this.hasHighlighted = false;
    }

    @NonNull
    @Override
    public PickerItemViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, final int viewType) {
        final View view =  LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.crisp_sdk_row_message_content_picker, parent, false);
        return new PickerItemViewHolder(view, listener);
    }

    @Override
    public void onBindViewHolder(final PickerItemViewHolder holder, final int position) {
        final List<PickerContent.PickerOption> options;
        switch (this.mode) {
            case PICKER_MESSAGE:
                options = content.getChoices();
                break;
            case IDENTITY_MESSAGE:
                options = this.options;
                break;
            default:
                return;
        }

        // position indexes the list chosen by mode, the same list getItemCount sizes.
        holder.bind(options.get(position), hasHighlighted);
    }

    @Override
    public int getItemCount() {
        final List<PickerContent.PickerOption> options;
        switch (this.mode) {
            case PICKER_MESSAGE:
                options = this.content.getChoices();
                break;
            case IDENTITY_MESSAGE:
                options = this.options;
                break;
            default:
                options = null;
        }

        return options != null ? options.size() : 0;
    }

    @Override
    public void onOptionSelected(final Context context, final PickerContent.PickerOption option) {
        // Select the option if it isn't selected yet and push the update
        if (!this.content.isSelected(option)) {
            this.content.select(option);
            this.hasHighlighted = true;
            // Redraws all rows so each holder receives the new hasHighlighted value, then sends
            // the updated content.
            this.notifyDataSetChanged();
            CrispBus.getInstance().updateMessageContent(this.messageId, this.content);
        }

        // Run the option's action, if any
        final PickerContent.PickerOption.OptionAction action = option.getAction();
        // The action runs on every tap, even when the option was already selected; other action
        // types are ignored.
        if (action != null) {
            final String route = action.getTarget();
            switch (action.getType()) {
                case LINK:
                    LinkOpener.open(context, route);
                    break;
                case FRAME:
                    // FRAME actions send the picker's text together with the target as a command.
                    CrispBus.getInstance().command(this.content.getText(), route);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Only identity mode redraws here, since its option list is supplied by the caller; picker
     * mode redraws itself on selection.
     */
    public final void refresh() {
        if (mode == ItemSource.IDENTITY_MESSAGE) {
            this.notifyDataSetChanged();
        }
    }
}
