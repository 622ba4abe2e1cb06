/*
 * Makes a ViewPager that neither intercepts nor handles touches while it is disabled, so a swipe
 * cannot turn the page; toggling setEnabled switches paging on and off.
 */
package im.crisp.client.internal.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.MotionEvent;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.ViewPager;

/**
 * ViewPager that ignores swipes while disabled (as while an image is zoomed).
 */
public final class GalleryViewPager extends ViewPager {

    public GalleryViewPager(@NonNull Context context) {
        super(context);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // The short circuit means the superclass never sees the event while disabled, so the child
        // keeps the gesture and no drag begins.
        return isEnabled() && super.onInterceptTouchEvent(event);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false while disabled also leaves the touch unconsumed, passing it back to the
        // parent.
        return isEnabled() && super.onTouchEvent(event);
    }
}
