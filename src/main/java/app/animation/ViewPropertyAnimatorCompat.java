/*
 * Declares a chainable animation of one view: alpha, setDuration and setListener return the
 * animator so calls can be strung together, and cancel stops it.
 */
package app.animation;

import app.animation.core.BaseAnimator;

/**
 * Animates properties of one view; see ViewPropertyAnimatorImpl.
 */
public abstract class ViewPropertyAnimatorCompat {

    public abstract ViewPropertyAnimatorCompat alpha(float value);

    public abstract void cancel();

    public abstract ViewPropertyAnimatorCompat setDuration(long duration);

    public abstract ViewPropertyAnimatorCompat setListener(BaseAnimator.Listener listener);
}
