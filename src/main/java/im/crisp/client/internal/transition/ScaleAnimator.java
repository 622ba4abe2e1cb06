/*
 * Builds the horizontal scale animators that ScaleTransition plays with a fade. Appear grows the
 * view's X scale from zero to its current value and disappear shrinks it to zero, both anchored at
 * the trailing edge.
 */
package im.crisp.client.internal.transition;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.transition.VisibilityAnimatorProvider;

import im.crisp.client.internal.util.ResourceUtils;

final class ScaleAnimator implements VisibilityAnimatorProvider {

    @Override
    public Animator createAppear(ViewGroup sceneRoot, View view) {
        return createScaleAnimator(view, 0f, 1f);
    }

    @Override
    public Animator createDisappear(ViewGroup sceneRoot, View view) {
        return createScaleAnimator(view, 1f, 0f);
    }

    private static Animator createScaleAnimator(View view, float startScale, float endScale) {
        // Sets the pivot at the left edge for right-to-left layouts and at the right edge
        // otherwise.
        view.setPivotX(ResourceUtils.isRtl(view.getContext()) ? 0 : view.getWidth());
        float scale = view.getScaleX();
        // Scales are relative to the view's current X scale; with scaleX 0.5, appearing animates
        // from 0 to 0.5.
        Animator animator = ObjectAnimator.ofPropertyValuesHolder(
                view,
                PropertyValuesHolder.ofFloat(View.SCALE_X, scale * startScale, scale * endScale)
        );
        animator.addListener(
                new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(final Animator animation) {
                        // Restores the starting X scale at the end, so a view that disappeared is
                        // not left at scale 0.
                        view.setScaleX(scale);
                    }
                }
        );
        return animator;
    }
}
