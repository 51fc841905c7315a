/*
 * Wraps one android ValueAnimator and forwards every setter, start and cancel to it unchanged.
 * Listeners are adapted: each platform callback becomes the matching BaseAnimator.Listener or
 * UpdateListener call, and the argument is this wrapper, not the ValueAnimator, so callers never
 * handle the platform object. Instances come only from ofFloat.
 */
package app.animation.core;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.view.animation.Interpolator;

/**
 * Animates between float values (android.animation.ValueAnimator underneath).
 */
public class FloatAnimator extends BaseAnimator {

    public interface UpdateListener {
        void onUpdate(FloatAnimator animation);
    }

    private final ValueAnimator animator;

    /**
     * Private, so the wrapped ValueAnimator is always a fresh one made by ofFloat and is never
     * reachable from outside.
     */
    private FloatAnimator(ValueAnimator animator) {
        this.animator = animator;
    }

    public static FloatAnimator ofFloat(float... values) {
        return new FloatAnimator(ValueAnimator.ofFloat(values));
    }

    /**
     * Each call registers a new adapter on the ValueAnimator and none is ever removed, so passing
     * the same listener twice makes it run twice per frame.
     */
    public void addUpdateListener(final UpdateListener listener) {
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                listener.onUpdate(FloatAnimator.this);
            }
        });
    }

    public float getAnimatedFraction() {
        return animator.getAnimatedFraction();
    }

    @Override
    public void addListener(final Listener listener) {
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                listener.onStart(FloatAnimator.this);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                listener.onEnd(FloatAnimator.this);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                listener.onCancel(FloatAnimator.this);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                listener.onRepeat(FloatAnimator.this);
            }
        });
    }

    @Override
    public void cancel() {
        animator.cancel();
    }

    @Override
    public void setStartDelay(long startDelay) {
        animator.setStartDelay(startDelay);
    }

    /**
     * Returns this, narrowed to FloatAnimator, so setDuration can be chained.
     */
    @Override
    public FloatAnimator setDuration(long duration) {
        animator.setDuration(duration);
        return this;
    }

    @Override
    public void setInterpolator(Interpolator interpolator) {
        animator.setInterpolator(interpolator);
    }

    @Override
    public void start() {
        animator.start();
    }
}
