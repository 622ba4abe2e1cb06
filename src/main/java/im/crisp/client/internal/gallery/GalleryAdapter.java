/*
 * A ViewPager adapter that builds one AnimatedImageView per file, starts a Glide load into it, and
 * clears that load when the pager drops the page. All pages share one listener. The position
 * passed as the index tells the listener which page is reporting. The view itself is the page key
 * handed back to the pager. The files list is kept by reference, so changes to it need
 * notifyDataSetChanged.
 */
package im.crisp.client.internal.gallery;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;

import im.crisp.client.internal.content.FileContent;
import im.crisp.client.internal.glide.AnimatedImageTarget;

import java.util.List;

/**
 * One zoomable page per file; each page tells the listener its image's top and its zoom.
 */
public final class GalleryAdapter extends PagerAdapter {

    @NonNull
    private final Context context;
    @NonNull
    private final List<FileContent> files;
    @NonNull
    private final AnimatedImageView.Listener listener;

    public GalleryAdapter(@NonNull Context context, @NonNull List<FileContent> files, @NonNull AnimatedImageView.Listener listener) {
        this.context = context;
        this.files = files;
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return files.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // Pages are keyed by the view that instantiateItem returns.
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        AnimatedImageView image = new AnimatedImageView(context);
        image.setListener(listener, position);
        container.addView(image, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The page keeps its target, the one thing that can cancel the load
        image.setTag(Glide.with(image).load(files.get(position).getUrl().toString()).into(new AnimatedImageTarget(image)));
        return image;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // Reads the target that instantiateItem stored in the tag. Clearing it cancels a pending
        // load and releases the image before the view leaves the container.
        Glide.with((View) object).clear((AnimatedImageTarget) ((View) object).getTag());
        container.removeView((View) object);
    }
}
