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
import im.crisp.client.internal.channels.ChannelList.ChannelItem;
import im.crisp.client.internal.content.AnimationContent;
import im.crisp.client.internal.content.FileContent;
import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.data.ContactSettings;
import im.crisp.client.internal.inbound.BucketUrlUploadGeneratedEvent;
import im.crisp.client.internal.inbound.HelpdeskArticleSearchedEvent;
import im.crisp.client.internal.inbound.HelpdeskArticleSuggestedEvent;
import im.crisp.client.internal.inbound.MediaAnimationListedEvent;
import im.crisp.client.internal.network.events.inbound.SessionJoinedEvent;
import im.crisp.client.internal.network.events.inbound.SettingsEvent;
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
    private final ResultAdapter adapter = new ResultAdapter();

    private final CrispBus.Listener eventListener = new CrispBus.Listener() {
        @Override public void onStarted() {}
        @Override public void onUiEvent(FileContent event) {}
        @Override public void onAttachment(FileContent attachment) {}
        @Override public void onContentUpdate(AnimationContent update) {}
        @Override public void onMessageRemoved(ChatMessage message) {}
        @Override public void onContactFieldRequested(ContactSettings.Field field) {}
        @Override public void onBucketUrlUploadGenerated(BucketUrlUploadGeneratedEvent event) {}
        @Override public void onHelpdeskResult(HelpdeskArticleSearchedEvent.Result result) {}
        @Override public void onHelpdeskArticleSuggested(HelpdeskArticleSuggestedEvent event) {}
        @Override public void onMediaAnimationListed(MediaAnimationListedEvent event) {}
        @Override public void onSessionUpdated(SessionJoinedEvent event) {}
        @Override public void onSettings(SettingsEvent event) {}
        @Override public void onCommand(String first, String second) {}
        @Override public void onError(Throwable e) {}
        @Override public void onEntries(List<ChannelItem> entries) {}
        @Override public void onLoadingChanged(boolean loading) {}
        @Override public void onStopped() {}
        @Override public void onMessageSent(ChatMessage message) {}
        @Override public void onMessagesRead(List<Long> fingerprints) {}
        @Override public void onVisibilityChanged(boolean visible) {}
        @Override public void onConnected() {}
        @Override public void onMessageAdded(ChatMessage message) {}
        @Override public void onOnline() {}
        @Override public void onMessageUpdated(ChatMessage message) {}
        @Override public void onUploadRejected() {}
        @Override public void onMessageStale(ChatMessage message) {}
        @Override public void onOffline() {}
        @Override public void onMessageSending(ChatMessage message) {}
        @Override public void onPurge() {}
        @Override public void onMessageChanged(ChatMessage message) {}
        @Override public void onPaused() {}
        @Override public void onDisconnected() {}
        @Override public void onIdle() {}
        @Override public void onResumed() {}
        @Override public void onReset() {}

        @Override
        public void onHelpdeskArticleSearched(HelpdeskArticleSearchedEvent event) {
            ThreadUtils.runOnUiThread(() -> {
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
        article.setVisibility(View.GONE);
        searchLayout.setVisibility(View.VISIBLE);
        results.setVisibility(View.VISIBLE);
    }

    @UiThread
    public void navigateTo(@NonNull HelpdeskArticleSearchedEvent.Result result) {
        searchLayout.setVisibility(View.GONE);
        results.setVisibility(View.GONE);
        article.loadUrl(result.getUrl());
        article.setVisibility(View.VISIBLE);
    }

    private static final class ResultAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private List<HelpdeskArticleSearchedEvent.Result> items = new ArrayList<>();

        private void setResults(List<HelpdeskArticleSearchedEvent.Result> items) {
            this.items = items;
            notifyDataSetChanged();
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.crisp_sdk_row_helpdesk_article, parent, false)) {};
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            HelpdeskArticleSearchedEvent.Result result = items.get(position);
            ((TextView) holder.itemView).setText(result.getTitle());
            holder.itemView.setOnClickListener(v -> CrispBus.getInstance().dispatchHelpdeskResult(result));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }
}
