/*
 * Abstract animation that a subclass backs with a concrete engine; of its setters only setDuration
 * returns the animator, so only it can be chained.
 */
package app.animation.core;

import android.view.animation.Interpolator;

/**
 * An animation that can be started, cancelled and listened to.
 */
public abstract class BaseAnimator {

    /**
     * Each callback hands back the animation that fired it, so one listener can serve several
     * animations.
     */
    public interface Listener {
        void onStart(BaseAnimator animation);

        void onRepeat(BaseAnimator animation);

        void onCancel(BaseAnimator animation);

        void onEnd(BaseAnimator animation);
    }

    public abstract void cancel();

    public abstract void addListener(Listener listener);

    public abstract void setStartDelay(long startDelay);

    public abstract BaseAnimator setDuration(long duration);

    public abstract void setInterpolator(Interpolator interpolator);

    public abstract void start();
}
