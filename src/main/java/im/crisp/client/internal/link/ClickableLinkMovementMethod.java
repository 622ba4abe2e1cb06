/*
 * Lets a text view follow its links and still act as part of a clickable row.
 */
package im.crisp.client.internal.link;

import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

/**
 * Opens the link under a tap; a tap on text outside links clicks the view the handler was built
 * for, so the message row stays clickable.
 */
final class ClickableLinkMovementMethod extends LinkMovementMethod {
    private final View view;

    ClickableLinkMovementMethod(@NonNull View view) {
        this.view = view;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        // LinkMovementMethod returns true when it handled the touch on a link; only when it did
        // not does the row get a chance.
        if (super.onTouchEvent(widget, buffer, event)) {
            return true;
        }
        // Only the finger's lift triggers the click, so a down or move outside a link never fires
        // performClick; the method returns whatever performClick reports.
        return event.getAction() == MotionEvent.ACTION_UP && view.performClick();
    }
}
