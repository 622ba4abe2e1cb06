/*
 * Full-screen gallery that pages through the file messages taken from MessageCache, starting at a
 * chosen file. A GalleryViewPager built in code shows the pages, and the adapter reports back
 * through the AnimatedImageView.Listener callbacks when a page's control offset changes or an
 * image is zoomed. The shared position index drives the prev/next buttons, the control offset and
 * the download target, and is updated whenever a page is selected. While an image is zoomed,
 * swiping and the controls are turned off, leaving only the zoom button to undo it.
 */
package im.crisp.client.internal.dialog;

import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.ViewPager;

import im.crisp.client.R;
import im.crisp.client.internal.bus.CrispBus;
import im.crisp.client.internal.cache.MessageCache;
import im.crisp.client.internal.content.FileContent;
import im.crisp.client.internal.display.ThemeUtils;
import im.crisp.client.internal.gallery.AnimatedImageView;
import im.crisp.client.internal.gallery.GalleryAdapter;
import im.crisp.client.internal.ui.GalleryViewPager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ImageGalleryDialog extends DialogFragment implements AnimatedImageView.Listener {

    @NonNull
    private final List<FileContent> files;
    @NonNull
    private final List<Integer> topMargins;

    /**
     * Index of the page now shown; kept in step with the pager by onPageSelected.
     */
    private int position;
    private GalleryViewPager pager;
    private ViewGroup controls;
    private Button previousButton;
    private Button downloadButton;
    private Button closeButton;
    private Button nextButton;
    private Button zoomButton;
    /**
     * The image that is zoomed in, or null when nothing is zoomed.
     */
    private AnimatedImageView zoomedImage;

    public ImageGalleryDialog() {
        this(null);
    }

    public static ImageGalleryDialog newInstance(@Nullable FileContent initialContent) {
        return new ImageGalleryDialog(initialContent);
    }

    private ImageGalleryDialog(@Nullable FileContent initialContent) {
        files = MessageCache.getInstance().getFileMessages();
        topMargins = new ArrayList<>(Collections.nCopies(files.size(), 0));
        // Falls back to the first page when no initial file is given or it is not in the list; for
        // example, indexOf returns -1 for an unknown file, so position becomes 0.
        int pos = initialContent != null ? files.indexOf(initialContent) : -1;
        position = pos != -1 ? pos : 0;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style has to be set in onCreate, before onCreateDialog builds the dialog, or it
        // would not take effect.
        setStyle(DialogFragment.STYLE_NORMAL, ThemeUtils.getDialogTheme(requireContext()));
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.crisp_sdk_fragment_dialog_gallery, container, false);
        pager = new GalleryViewPager(inflater.getContext());
        pager.setAdapter(new GalleryAdapter(getContext(), files, this));
        // The page is selected before setupListeners attaches the page-change listener, so this
        // first selection is not reported back; position already holds the same value.
        pager.setCurrentItem(position);
        FrameLayout pagerPlaceholder = view.findViewById(R.id.crisp_sdk_gallery_pager_placeholder);
        pagerPlaceholder.addView(pager, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        controls = view.findViewById(R.id.crisp_sdk_gallery_controls);
        previousButton = view.findViewById(R.id.crisp_sdk_gallery_previous);
        downloadButton = view.findViewById(R.id.crisp_sdk_gallery_download);
        closeButton = view.findViewById(R.id.crisp_sdk_gallery_close);
        nextButton = view.findViewById(R.id.crisp_sdk_gallery_next);
        zoomButton = view.findViewById(R.id.crisp_sdk_gallery_zoom);

        updateNavigation();
        setupListeners();

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            Window window = dialog.getWindow();
            if (window != null) {
                // Setting the size in onStart, once the dialog's window exists, stretches it to
                // fill the screen instead of wrapping its content.
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }
        }
    }

    private void downloadCurrentFile() {
        FileContent file = files.get(position);
        Uri uri = Uri.parse(file.getUrl().toString());
        String fileName = file.getName();
        DownloadManager downloadManager = (DownloadManager) requireContext().getSystemService(Context.DOWNLOAD_SERVICE);
        // The system DownloadManager fetches the file into the public Downloads folder under a
        // cleaned-up name, with a notification that stays after it finishes.
        DownloadManager.Request request = new DownloadManager.Request(uri)
                .setTitle(fileName)
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, toDownloadFileName(fileName));
        request.allowScanningByMediaScanner();
        downloadManager.enqueue(request);
    }

    @Nullable
    private static String toDownloadFileName(@Nullable String fileName) {
        if (fileName == null) {
            return null;
        }
        // Replaces path separators so the name cannot point into a subfolder; for example,
        // "a/b\c.png" becomes "a_b_c.png". A null name is passed through unchanged.
        return fileName.replace('/', '_').replace('\\', '_');
    }

    private void hideControls() {
        // Visibility is only changed when it differs, which avoids needless layout passes during
        // frequent scroll events.
        if (controls.getVisibility() != View.GONE) {
            controls.setVisibility(View.GONE);
        }
    }

    private void showControls() {
        if (controls.getVisibility() != View.VISIBLE) {
            controls.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A non-null zoomedImage means an image is zoomed. Swiping is then disabled and only the zoom
     * button stays visible, as the way back.
     */
    private void updateControlsVisibility() {
        if (zoomedImage != null) {
            pager.setEnabled(false);
            hideControls();
            zoomButton.setVisibility(View.VISIBLE);
        } else {
            pager.setEnabled(true);
            showControls();
            zoomButton.setVisibility(View.GONE);
        }
    }

    private void updateNavigation() {
        // Hides whichever arrow leads off either end. With one file both are hidden; with three
        // files at position 2 only previous shows; in the middle both show.
        if (position == 0) {
            previousButton.setVisibility(View.GONE);
            nextButton.setVisibility(files.size() > 1 ? View.VISIBLE : View.GONE);
        } else if (position == files.size() - 1) {
            nextButton.setVisibility(View.GONE);
            previousButton.setVisibility(files.size() > 1 ? View.VISIBLE : View.GONE);
        } else {
            previousButton.setVisibility(View.VISIBLE);
            nextButton.setVisibility(View.VISIBLE);
        }
    }

    private void setupListeners() {
        // With a single file there is nothing to swipe to, so no page listener is added.
        if (files.size() > 1) {
            pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

                @Override
                public void onPageSelected(int position) {
                    // Tracks the new page, then moves the controls to that page's saved offset and
                    // refreshes the arrows.
                    ImageGalleryDialog.this.position = position;
                    applyTopMargin();
                    updateNavigation();
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                    switch (state) {
                        // Controls are hidden while a page is being dragged or is settling, and
                        // come back once scrolling stops.
                        case ViewPager.SCROLL_STATE_IDLE:
                            showControls();
                            break;
                        case ViewPager.SCROLL_STATE_DRAGGING:
                        case ViewPager.SCROLL_STATE_SETTLING:
                            hideControls();
                            break;
                    }
                }
            });
        }
        previousButton.setOnClickListener(this::onPreviousClicked);
        nextButton.setOnClickListener(this::onNextClicked);
        closeButton.setOnClickListener(ImageGalleryDialog::onCloseClicked);
        downloadButton.setOnClickListener(this::onDownloadClicked);
        zoomButton.setOnClickListener(this::onZoomClicked);
    }

    private void onPreviousClicked(View v) {
        // Only moves the pager; position is updated later through onPageSelected. The arrows are
        // hidden at the ends, so these jumps stay in range.
        pager.setCurrentItem(position - 1, true);
    }

    private void onNextClicked(View v) {
        pager.setCurrentItem(position + 1, true);
    }

    private static void onCloseClicked(View v) {
        // Closing goes through the shared CrispBus instead of calling dismiss on this fragment.
        CrispBus.getInstance().dismissGallery();
    }

    private void onDownloadClicked(View v) {
        downloadCurrentFile();
    }

    /**
     * The zoom button is visible only while zoomedImage is set, so zoomedImage is non-null here.
     */
    private void onZoomClicked(View v) {
        // Undoes the zoom, then clears zoomedImage so updateControlsVisibility turns swiping and
        // the normal controls back on.
        zoomedImage.resetZoom();
        zoomedImage = null;
        updateControlsVisibility();
    }

    @Override
    public void onTopMarginChanged(int index, int topMargin) {
        // Remembers the offset for the page and applies it if that page is shown
        topMargins.set(index, topMargin);
        // Offsets for pages that are not shown are only stored, and are applied later by
        // onPageSelected.
        if (index == position) {
            applyTopMargin();
            showControls();
        }
    }

    @Override
    public void onZoomed(AnimatedImageView image) {
        // Called by a page when its image is zoomed; storing it switches the controls into zoomed
        // mode.
        zoomedImage = image;
        updateControlsVisibility();
    }

    private void applyTopMargin() {
        // Requires the controls' parent to be a FrameLayout, since the cast expects
        // FrameLayout.LayoutParams.
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) controls.getLayoutParams();
        layoutParams.topMargin = topMargins.get(position);
        controls.setLayoutParams(layoutParams);
    }
}
