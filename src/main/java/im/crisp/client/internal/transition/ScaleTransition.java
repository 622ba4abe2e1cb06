/*
 * Drives a view's appear and disappear with a fade and a scale played at once. Each time the
 * framework asks for an animator, createAnimator gathers the non-null children from both
 * providers. It then resets the transition's own duration and interpolator for that direction from
 * the Material motion theme attributes. Finally it wraps the children in one AnimatorSet together
 * with a leading no-op animator. The providers are created once in the constructor and shared by
 * every run.
 */
package im.crisp.client.internal.transition;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;

import androidx.annotation.Nullable;
import androidx.transition.TransitionValues;
import androidx.transition.Visibility;

import com.google.android.material.R;
import com.google.android.material.motion.MotionUtils;
import com.google.android.material.transition.FadeProvider;
import com.google.android.material.transition.VisibilityAnimatorProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * Visibility transition that plays the fadeProvider and ScaleAnimator animators together in one
 * set.
 */
public final class ScaleTransition extends Visibility {

    private final FadeProvider fadeProvider;
    private final ScaleAnimator scaleAnimator;

    public ScaleTransition() {
        fadeProvider = new FadeProvider();
        // On appear, the fade reaches full opacity at 30% of the transition's progress.
        fadeProvider.setIncomingEndThreshold(0.3f);
        scaleAnimator = new ScaleAnimator();
    }

    @Override
    public Animator onAppear(ViewGroup sceneRoot, View view, @Nullable TransitionValues startValues, @Nullable TransitionValues endValues) {
        return createAnimator(sceneRoot, view, true);
    }

    @Override
    public Animator onDisappear(ViewGroup sceneRoot, View view, TransitionValues startValues, @Nullable TransitionValues endValues) {
        return createAnimator(sceneRoot, view, false);
    }

    private Animator createAnimator(ViewGroup changeTransitionContainer, View view, boolean appear) {
        AnimatorSet changeAnimatorSet = new AnimatorSet();
        List<Animator> animatorSetChildren = new ArrayList<>();
        addAnimator(animatorSetChildren, fadeProvider, changeTransitionContainer, view, appear);
        addAnimator(animatorSetChildren, scaleAnimator, changeTransitionContainer, view, appear);
        applyTiming(changeTransitionContainer.getContext(), appear);
        playTogether(changeAnimatorSet, animatorSetChildren);
        return changeAnimatorSet;
    }

    private static void addAnimator(
            List<Animator> animatorSetChildren,
            VisibilityAnimatorProvider factory,
            ViewGroup animationContainer,
            View view,
            boolean appear
    ) {
        Animator child;
        if (appear) {
            child = factory.createAppear(animationContainer, view);
        } else {
            child = factory.createDisappear(animationContainer, view);
        }

        // A provider may return null, meaning it adds no animation; those are skipped.
        if (child != null) {
            animatorSetChildren.add(child);
        }
    }

    private void applyTiming(Context context, boolean appear) {
        // Duration and interpolator are set on the transition itself each time, so they follow the
        // direction being played. Appear uses the long duration with decelerating easing, and
        // disappear the short duration with accelerating easing. When the theme has no value, the
        // fallbacks are 400 ms and linear.
        setDuration(MotionUtils.resolveThemeDuration(context, getDurationKey(appear), 400));
        setInterpolator(MotionUtils.resolveThemeInterpolator(context, getInterpolatorKey(appear), new LinearInterpolator()));
    }

    private int getDurationKey(boolean appear) {
        return appear ? R.attr.motionDurationLong2 : R.attr.motionDurationShort1;
    }

    private int getInterpolatorKey(boolean appear) {
        return appear ? R.attr.motionEasingDecelerated : R.attr.motionEasingAccelerated;
    }

    private static void playTogether(AnimatorSet animatorSet, List<Animator> animators) {
        long max = 0;
        for (Animator animator : animators) {
            // Takes the latest end time among the children; for example, children with a 0 ms
            // delay and 300 ms duration and with a 100 ms delay and 250 ms duration give 350.
            max = Math.max(max, animator.getStartDelay() + animator.getDuration());
        }
        // Leading no-op animator lasting as long as the longest child
        ValueAnimator dummy = ValueAnimator.ofInt(0, 0);
        dummy.setDuration(max);
        // Placed first in the list so the set spans at least as long as the longest child.
        animators.add(0, dummy);
        animatorSet.playTogether(animators);
    }
}
