package im.crisp.client.internal.messages;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.view.View;

import androidx.annotation.NonNull;

import im.crisp.client.R;

/**
 * The operator is typing: three dots that fade in turn, from startAnimation until stopAnimation shows them
 * whole again.
 */
final class TypingViewHolder extends MessageRowViewHolder {

    private static final long DOT_DURATION_MS = 400L;
    private static final float DOT_MIN_ALPHA = 0.3f;

    @NonNull
    private final ObjectAnimator[] animators = new ObjectAnimator[3];

    TypingViewHolder(@NonNull final View itemView) {
        super(itemView);
        final int[] dotIds = {R.id.crisp_sdk_compose_dot_1, R.id.crisp_sdk_compose_dot_2, R.id.crisp_sdk_compose_dot_3};
        for (int i = 0; i < dotIds.length; i++) {
            final ObjectAnimator animator = ObjectAnimator.ofFloat(itemView.findViewById(dotIds[i]), View.ALPHA, 1f, DOT_MIN_ALPHA);
            animator.setDuration(DOT_DURATION_MS);
            animator.setStartDelay(i * DOT_DURATION_MS / 3);
            animator.setRepeatCount(ValueAnimator.INFINITE);
            animator.setRepeatMode(ValueAnimator.REVERSE);
            animators[i] = animator;
        }
        applyTheme(itemView.getContext());
    }

    void startAnimation() {
        for (final ObjectAnimator animator : animators) {
            animator.start();
        }
    }

    void stopAnimation() {
        for (final ObjectAnimator animator : animators) {
            animator.cancel();
            ((View) animator.getTarget()).setAlpha(1f);
        }
    }
}
