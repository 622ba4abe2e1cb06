/*
 * Shows a horizontal strip of channel buttons built from a list of ChannelItem. The list is handed
 * in at construction and read live by an inline adapter, which creates one ActionButtonHolder per
 * row and lets it bind its item. Entering and leaving both animate with ScaleTransition.
 */
package im.crisp.client.internal.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import im.crisp.client.R;
import im.crisp.client.internal.channels.ChannelList.ChannelItem;
import im.crisp.client.internal.chatheader.ActionButtonHolder;
import im.crisp.client.internal.transition.ScaleTransition;

import java.util.ArrayList;
import java.util.List;

/**
 * The panel of the session's channel buttons; a button opens its channel and hides the panel.
 */
public final class ChannelsFragment extends Fragment {

    /**
     * Held by reference and never copied. The adapter reads its size and elements on every layout,
     * so changes made to this list show up only when the RecyclerView next rebinds.
     */
    @NonNull
    private final List<ChannelItem> items;

    /**
     * A fragment restored by the system has no items.
     */
    public ChannelsFragment() {
        // When the system recreates the fragment through this constructor, the list starts empty,
        // so the strip shows no buttons until a new fragment is built with items.
        this(new ArrayList<>());
    }

    public ChannelsFragment(@NonNull List<ChannelItem> items) {
        this.items = items;
        // Set here rather than in onCreateView, so the transitions also apply to the first time
        // the fragment is added.
        setEnterTransition(new ScaleTransition());
        setExitTransition(new ScaleTransition());
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The layout's root must be a RecyclerView, or this cast throws.
        RecyclerView view = (RecyclerView) inflater.inflate(R.layout.crisp_sdk_fragment_channels, container, false);
        view.setLayoutManager(new LinearLayoutManager(inflater.getContext(), RecyclerView.HORIZONTAL, false));
        view.setAdapter(new RecyclerView.Adapter<ActionButtonHolder>() {
            @NonNull
            @Override
            public ActionButtonHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                return new ActionButtonHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.crisp_sdk_row_channel, parent, false));
            }

            @Override
            public void onBindViewHolder(@NonNull ActionButtonHolder holder, int position) {
                // Binding and the click behaviour belong to ActionButtonHolder; this adapter only
                // supplies the item at the position.
                holder.bind(items.get(position));
            }

            @Override
            public int getItemCount() {
                return items.size();
            }
        });
        return view;
    }
}
