/*
 * Animates the typing indicator row. step lights one dot, dims the rest, advances litDot and
 * reposts itself on the item view every 300 ms. That loop runs until stopAnimation removes the
 * pending callback and restores full opacity. Posting and removing both use the same Runnable
 * instance, which is what lets removeCallbacks find it.
 */
package im.crisp.client.internal.messages;

import android.view.View;

import androidx.annotation.NonNull;

import im.crisp.client.R;

/**
 * The operator is typing: three dots lit in turn, from startAnimation until stopAnimation shows
 * them whole again.
 */
final class TypingViewHolder extends MessageRowViewHolder {

    private static final long STEP_MS = 300L;
    private static final float DIM_ALPHA = 0.3f;

    @NonNull
    private final View[] dots;

    /**
     * Kept in a field because a fresh method reference on each call would not match in
     * removeCallbacks.
     */
    private final Runnable step = this::step;

    private int litDot;

    TypingViewHolder(@NonNull final View itemView) {
        super(itemView);
        dots = new View[]{
                itemView.findViewById(R.id.crisp_sdk_compose_dot_1),
                itemView.findViewById(R.id.crisp_sdk_compose_dot_2),
                itemView.findViewById(R.id.crisp_sdk_compose_dot_3)
        };
        applyTheme(itemView.getContext());
    }

    void startAnimation() {
        // Cancels any loop already running, so two never post at once, and restarts from the first
        // dot.
        stopAnimation();
        step();
    }

    void stopAnimation() {
        itemView.removeCallbacks(step);
        litDot = 0;
        for (final View dot : dots) {
            dot.setAlpha(1f);
        }
    }

    /**
     * Lights the next dot and dims the others.
     */
    private void step() {
        for (int i = 0; i < dots.length; i++) {
            dots[i].setAlpha(i == litDot ? 1f : DIM_ALPHA);
        }
        // Wraps around: with three dots litDot goes 0, 1, 2, then back to 0.
        litDot = (litDot + 1) % dots.length;
        itemView.postDelayed(step, STEP_MS);
    }
}
