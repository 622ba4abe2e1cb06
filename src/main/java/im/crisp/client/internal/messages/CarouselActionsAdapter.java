/*
 * Feeds a RecyclerView with one MaterialButton per carousel action. onCreateViewHolder inflates
 * the action layout, whose root must be the button itself. onBindViewHolder labels the button and
 * wires its click to open the action's URL through LinkOpener. The list is held by reference, so
 * its size and items are read at bind time, and changing it needs a notify call before the view
 * follows.
 */
package im.crisp.client.internal.messages;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;

import im.crisp.client.R;
import im.crisp.client.internal.content.CarouselContentItems;
import im.crisp.client.internal.util.LinkOpener;

import java.util.List;

/**
 * The actions of a carousel target: one button each, opening the action's link.
 */
final class CarouselActionsAdapter extends RecyclerView.Adapter<CarouselActionsAdapter.ActionViewHolder> {

    @NonNull
    private final List<CarouselContentItems.Target.Action> actions;

    CarouselActionsAdapter(@NonNull final List<CarouselContentItems.Target.Action> actions) {
        this.actions = actions;
    }

    @NonNull
    @Override
    public ActionViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, final int viewType) {
        // Inflated with attachToRoot false, because RecyclerView adds the row itself.
        return new ActionViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.crisp_sdk_row_message_content_carousel_action, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull final ActionViewHolder holder, final int position) {
        holder.bind(actions.get(position));
    }

    @Override
    public int getItemCount() {
        return actions.size();
    }

    static final class ActionViewHolder extends RecyclerView.ViewHolder {

        @NonNull
        private final MaterialButton button;

        private ActionViewHolder(@NonNull final View itemView) {
            super(itemView);
            // The cast throws ClassCastException if the layout root is not a MaterialButton.
            button = (MaterialButton) itemView;
        }

        private void bind(@NonNull final CarouselContentItems.Target.Action action) {
            button.setText(action.getLabel());
            // The listener is replaced on each bind, so a recycled button opens the action it now
            // shows, not an earlier one.
            button.setOnClickListener(v -> LinkOpener.open(v.getContext(), action.getUrl()));
        }
    }
}
