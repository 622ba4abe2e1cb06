/*
 * Shows a horizontal strip of animations the bus listed, using Glide to load each one's URL into
 * its row. The list arrives through a listener registered between onStart and onStop and is posted
 * to the UI thread into an adapter that belongs to the fragment. Tapping a row sends that
 * animation as a user message and then passes it to the bus's updateContent.
 */
package im.crisp.client.internal.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import im.crisp.client.R;
import im.crisp.client.internal.bus.CrispBus;
import im.crisp.client.internal.content.AnimationContent;
import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.inbound.MediaAnimationListedEvent;
import im.crisp.client.internal.util.FragmentUtils;
import im.crisp.client.internal.util.ThreadUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The media panel: the animations the relay listed. A tap sends one and closes the panel.
 */
public final class MediaFragment extends Fragment {

    /**
     * Created with the fragment, so the last listed animations come back when a new view attaches
     * the same adapter.
     */
    private final AnimationAdapter adapter = new AnimationAdapter();

    private final CrispBus.Listener eventListener = new EmptyBusListener() {

        @Override
        public void onMediaAnimationListed(MediaAnimationListedEvent event) {
            ThreadUtils.runOnUiThread(() -> {
                // Lists that arrive after the fragment has gone are dropped rather than bound.
                if (FragmentUtils.isAvailable(MediaFragment.this)) {
                    adapter.setAnimations(event.getResults());
                }
            });
        }
    };

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The layout's root must be a RecyclerView, or this cast throws.
        RecyclerView view = (RecyclerView) inflater.inflate(R.layout.crisp_sdk_fragment_media, container, false);
        view.setLayoutManager(new LinearLayoutManager(inflater.getContext(), RecyclerView.HORIZONTAL, false));
        view.setAdapter(adapter);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        CrispBus.getInstance().addListener(eventListener);
    }

    @Override
    public void onStop() {
        CrispBus.getInstance().removeListener(eventListener);
        super.onStop();
    }

    /**
     * Static, with only the bus as state, so it works the same from any row. The message is built
     * and sent before updateContent receives the same animation.
     */
    private static void send(@NonNull AnimationContent animation) {
        CrispBus bus = CrispBus.getInstance();
        bus.sendMessageAndSync(ChatMessage.fromUserContent(animation));
        bus.updateContent(animation);
    }

    private static final class AnimationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private List<AnimationContent> animations = new ArrayList<>();

        private void setAnimations(List<AnimationContent> animations) {
            // Keeps the bus's list by reference and redraws every row.
            this.animations = animations;
            notifyDataSetChanged();
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.crisp_sdk_row_gif, parent, false)) {};
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            AnimationContent animation = animations.get(position);
            // Glide.with(holder.itemView) ties the load to that view, and into() on a recycled row
            // replaces the image loaded for its previous position. The row root must be an
            // ImageView.
            Glide.with(holder.itemView).load(String.valueOf(animation.getUrl())).into((ImageView) holder.itemView);
            // Captures this position's animation, so a recycled row always sends the one it
            // currently shows.
            holder.itemView.setOnClickListener(v -> send(animation));
        }

        @Override
        public int getItemCount() {
            return animations.size();
        }
    }
}
