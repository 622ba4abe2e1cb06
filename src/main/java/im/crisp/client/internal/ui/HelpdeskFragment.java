/*
 * Shows the helpdesk as a search field with a list of results, or as one article in a WebView.
 * Each edit of the field sends a search through the bus. The results come back through a listener
 * registered between onStart and onStop, and are posted to the UI thread into the adapter. Tapping
 * a row dispatches that result on the bus. The host then calls navigateTo to show the article and
 * onUserOpen to return to the list.
 */
package im.crisp.client.internal.ui;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import im.crisp.client.R;
import im.crisp.client.internal.bus.CrispBus;
import im.crisp.client.internal.inbound.HelpdeskArticleSearchedEvent;
import im.crisp.client.internal.util.FragmentUtils;
import im.crisp.client.internal.util.ThreadUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The helpdesk screen: a search field with the articles found, and the article picked in a web
 * view.
 */
public final class HelpdeskFragment extends Fragment {

    private View searchLayout;
    private RecyclerView results;
    private WebView article;
    /**
     * Created with the fragment rather than the view, so the last results stay in it and reappear
     * when onCreateView attaches it to a new list.
     */
    private final ResultAdapter adapter = new ResultAdapter();

    private final CrispBus.Listener eventListener = new EmptyBusListener() {

        @Override
        public void onHelpdeskArticleSearched(HelpdeskArticleSearchedEvent event) {
            ThreadUtils.runOnUiThread(() -> {
                // Results that arrive after the fragment is gone are dropped.
                if (FragmentUtils.isAvailable(HelpdeskFragment.this)) {
                    adapter.setResults(event.getResults());
                }
            });
        }
    };

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.crisp_sdk_fragment_helpdesk, container, false);
        searchLayout = view.findViewById(R.id.crisp_sdk_helpdesk_search_layout);
        results = view.findViewById(R.id.crisp_sdk_helpdesk_results);
        results.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        results.setAdapter(adapter);
        article = view.findViewById(R.id.crisp_sdk_helpdesk_detail_web);
        EditText search = view.findViewById(R.id.crisp_sdk_helpdesk_search_edittext);
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // Fires on every change, including clearing the field, which sends an empty query;
                // there is no debounce, so each keystroke is its own search.
                CrispBus.getInstance().search(s.toString());
            }
        });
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

    @UiThread
    public void onUserOpen() {
        // Only visibility changes here; the WebView keeps its last page, and the list keeps its
        // last results.
        article.setVisibility(View.GONE);
        searchLayout.setVisibility(View.VISIBLE);
        results.setVisibility(View.VISIBLE);
    }

    @UiThread
    public void navigateTo(@NonNull HelpdeskArticleSearchedEvent.Result result) {
        searchLayout.setVisibility(View.GONE);
        results.setVisibility(View.GONE);
        // The URL is taken from the result exactly as given; the search field and list are hidden
        // first so only the article shows.
        article.loadUrl(result.getUrl());
        article.setVisibility(View.VISIBLE);
    }

    private static final class ResultAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private List<HelpdeskArticleSearchedEvent.Result> items = new ArrayList<>();

        private void setResults(List<HelpdeskArticleSearchedEvent.Result> items) {
            // Keeps the list passed in, by reference, and redraws every row because the new list
            // may share nothing with the old one.
            this.items = items;
            notifyDataSetChanged();
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // RecyclerView.ViewHolder is abstract, so an empty anonymous subclass is enough to
            // hold the inflated row.
            return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.crisp_sdk_row_helpdesk_article, parent, false)) {};
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            HelpdeskArticleSearchedEvent.Result result = items.get(position);
            ((TextView) holder.itemView).setText(result.getTitle());
            // The tap only dispatches the result on the bus; opening the article happens when
            // something calls navigateTo.
            holder.itemView.setOnClickListener(v -> CrispBus.getInstance().dispatchHelpdeskResult(result));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }
}
