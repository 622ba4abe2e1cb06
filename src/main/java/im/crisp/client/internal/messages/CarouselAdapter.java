/*
 * Shows a list of carousel targets as cards. Each position's target is bound into a
 * CarouselViewHolder inflated from the carousel layout. Binding loads the optional image with
 * Glide, sets the title and description, and gives the card a new nested adapter for its action
 * list.
 */
package im.crisp.client.internal.messages;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Px;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.textview.MaterialTextView;

import im.crisp.client.R;
import im.crisp.client.internal.content.CarouselContentItems;
import im.crisp.client.internal.utils.ImageUtils;
import im.crisp.client.internal.util.ResourceUtils;

import java.util.List;

final class CarouselAdapter extends RecyclerView.Adapter<CarouselAdapter.CarouselViewHolder> {

    /**
     * Kept by reference. The count and the bindings read this list directly, so the adapter only
     * shows changes made to it elsewhere after a notify call.
     */
    @NonNull
    private final List<CarouselContentItems.Target> items;

    @Override
    public void onBindViewHolder(@NonNull CarouselViewHolder holder, final int position) {
        holder.bind(items.get(position));
    }

    @Override
    public CarouselViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the view to the parent itself.
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.crisp_sdk_row_message_content_carousel, parent, false);
        return new CarouselViewHolder(itemView);
    }

    CarouselAdapter(@NonNull List<CarouselContentItems.Target> items) {
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    protected final static class CarouselViewHolder extends RecyclerView.ViewHolder {

        @NonNull
        private final MaterialCardView card;

        @NonNull
        private final AppCompatImageView image;

        @NonNull
        private final MaterialTextView title;

        @NonNull
        private final MaterialTextView description;

        @NonNull
        private final RecyclerView actions;

        /**
         * 36dp in pixels. It is computed once, by the first holder built, and shared by all
         * holders; zero means not computed yet.
         */
        @Px
        private static int iconSize = 0;

        private CarouselViewHolder(@NonNull final View itemView) {
            super(itemView);
            if (iconSize == 0) {
                iconSize = ResourceUtils.dpToPx(itemView.getContext(), 36);
            }

            card = itemView.findViewById(R.id.crisp_sdk_target_card);
            image = itemView.findViewById(R.id.crisp_sdk_target_image);
            title = itemView.findViewById(R.id.crisp_sdk_target_title);
            description = itemView.findViewById(R.id.crisp_sdk_target_description);
            actions = itemView.findViewById(R.id.crisp_sdk_target_actions);
        }

        private void bind(CarouselContentItems.Target carouselItem) {
            String imageUrl = carouselItem.getImage();
            if (imageUrl != null) {
                RequestManager requestManager = Glide.with(itemView);

                // Cancels any load still running on this recycled image view before the new one
                // starts.
                requestManager.clear(image);

                final String url = ImageUtils.resolveUrl(imageUrl);
                requestManager
                        .load(url)
                        .centerCrop()
                        .into(image);

                image.setVisibility(View.VISIBLE);
            } else {
                // GONE removes the image's space, so a card without an image collapses to its
                // text.
                image.setVisibility(View.GONE);
            }

            title.setText(carouselItem.getTitle());
            description.setText(carouselItem.getDescription());

            List<CarouselContentItems.Target.Action> items = carouselItem.getActions();

            // Reserves one icon height per action; for example, three actions reserve at least
            // three times 36dp.
            actions.setMinimumHeight(iconSize * items.size());

            // The layout request is posted rather than run now, so the card is measured again
            // after the current pass with its new text and actions.
            card.postDelayed(card::requestLayout, 0);

            // A new actions adapter is created on every bind rather than reused.
            CarouselActionsAdapter adapter = new CarouselActionsAdapter(items);
            actions.setAdapter(adapter);
        }
    }

}
