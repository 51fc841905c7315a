package app.animation;

import android.view.View;
import android.view.animation.Interpolator;

import app.animation.core.BaseAnimator;
import app.animation.core.FloatAnimator;
import app.animation.transform.ViewTransformAnimation;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

/**
 * This class is an implementation of the ViewPropertyAnimatorCompat API that uses app animators.
 * The bookkeeping for that animator is handled by this class; it maps the properties requested by
 * the ViewPropertyAnimatorCompat class in that API through the appropriate app animators
 * for each view.
 */
class ViewPropertyAnimatorImpl extends ViewPropertyAnimatorCompat {

	// The View whose properties we are animating
	private final WeakReference<View> viewRef;

	// Duration of the underlying animation
	private long duration;
	/**
	 * Each has* flag records whether the caller set that value; only flagged settings are passed
	 * to the new animator, so unset ones keep the animator's defaults.
	 */
	private boolean hasDuration = false;

	// Delay of the underlying animation
	private long startDelay = 0;
	private boolean hasStartDelay = false;

	// Interpolator of the underlying animation
	private Interpolator interpolator;
	private boolean hasInterpolator = false;

	// Listeners for notification of animation events
	private BaseAnimator.Listener listener = null;

	// The proxy wraps the ViewPropertyAnimatorCompat listener instances
	private ListenerProxy listenerProxy = new ListenerProxy();

	/**
	 * One queued property: the bit that names it, its value when queued, and the change needed to
	 * reach the target. The value at fraction f is startValue + f * delta.
	 */
	private static class PropertyEntry {
		int property;
		float startValue, delta;

		PropertyEntry(int property, float startValue, float delta) {
			this.property = property;
			this.startValue = startValue;
			this.delta = delta;
		}
	}

	/**
	 * The properties driven by one animator. propertyMask is the OR of the entries' bits, so
	 * asking whether the batch holds a property takes one AND.
	 */
	private static class PropertyBatch {
		int propertyMask;
		ArrayList<PropertyEntry> entries;

		PropertyBatch(int propertyMask, ArrayList<PropertyEntry> entries) {
			this.propertyMask = propertyMask;
			this.entries = entries;
		}

		/**
		 * Removes the given property from this batch and clears its bit in the property mask.
		 * Returns true if the property was found.
		 */
		boolean removeProperty(int property) {
			boolean foundIt = false;
			if ((propertyMask & property) != 0 && entries != null) {
				int count = entries.size();
				// Only the first matching entry is removed. The loop breaks right after remove, so
				// the cached count is never used once the list has shrunk.
				for (int i = 0; i < count; ++i) {
					PropertyEntry entry = entries.get(i);
					if (entry.property == property) {
						entries.remove(i);
						propertyMask &= ~property;
						foundIt = true;
						break;
					}
				}
			}
			return foundIt;
		}
	}

	ViewPropertyAnimatorImpl(View view) {
		viewRef = new WeakReference<View>(view);
		// The transform animation is shared per view through getInstance, so every animator for
		// the same view reads and writes the same values.
		transformAnimation = ViewTransformAnimation.getInstance(view);
	}

	/**
	 * The mapping of Animator to its properties. This map is used to cancel app animators
	 * when redundant animations are set up in the ViewPropertyAnimator API.
	 */
	private HashMap<BaseAnimator, PropertyBatch> runningAnimators = new HashMap<BaseAnimator, PropertyBatch>();

	private final ViewTransformAnimation transformAnimation;

	/**
	 * Properties queued up to be started with the next animator.
	 */
	ArrayList<PropertyEntry> pendingEntries = new ArrayList<PropertyEntry>();

	/**
	 * The runnable that is used to postpone starting the animation until the next frame.
	 * This is necessitated by batching up multiple property changes to the same target
	 * property.
	 */
	private Runnable animationStarter = new Runnable() {
		@Override
		public void run() {
			startPendingAnimations();
		}
	};

	/**
	 * Queues an animation of the property from its current value to the new value.
	 */
	private void enqueueProperty(int property, float newValue) {
		// figure out startValue/delta values from the current property value
		float currentValue = getCurrentValue(property);
		float startValue = currentValue;
		// For example, a current value of 10 and a target of 50 give start 10 and delta 40, so
		// fraction 0.5 sets 30.
		float delta = newValue - currentValue;
		queueAnimation(property, startValue, delta);
	}

	/**
	 * Takes care of all of the common work for queuing animations. That is,
	 * cancels any outstanding animations for a given property in order to
	 * make room for the new incoming animation, batches up the properties
	 * into the pending list, and posts the message that will start the animation
	 * (which we delay until the next frame).
	 */
	private void queueAnimation(int property, float startValue, float delta) {
		// If an animator is already running for this property, cancel it
		if (runningAnimators.size() > 0) {
			// Strips the property from every running batch until one is left with an empty mask.
			// Only that animator is cancelled, because it has nothing left to drive. Batches that
			// still hold other properties keep running.
			BaseAnimator keyToCancel = null;
			for (BaseAnimator key : runningAnimators.keySet()) {
				PropertyBatch batch = runningAnimators.get(key);
				if (batch.removeProperty(property) && batch.propertyMask == 0) {
					// cancel the animator only if this property was the last one in its properties mask
					keyToCancel = key;
					break;
				}
			}
			if (keyToCancel != null) {
				// cancel is called after the loop, not inside it, so any listener work it sets off
				// does not run while the key set is being iterated.
				keyToCancel.cancel();
			}
		}
		// Now set up the animation properties
		PropertyEntry newAnim = new PropertyEntry(property, startValue, delta);
		pendingEntries.add(newAnim); // queue up the first anim here. Later ones will be
		// added in the same array to be compared when starting

		// animationStarter will be run on next frame. This allows multiple
		// changes to the same property within the same runnable.
		View v = viewRef.get();
		if (v != null) {
			// Removing before posting leaves at most one pending start. Every property queued
			// before the next frame then shares a single animator.
			v.removeCallbacks(animationStarter);
			v.post(animationStarter);
		}
	}

	/**
	 * Utility function to get the value of the given property.
	 * Property bits: 1 translationX, 2 translationY, 4 scaleX, 8 scaleY, 16 rotation,
	 * 32 rotationX, 64 rotationY, 128 x, 256 y, 512 alpha.
	 */
	private float getCurrentValue(int property) {
		// Bits as listed above. Any other value reads as 0.
		switch (property) {
		case 1:
			return transformAnimation.getTranslationX();
		case 2:
			return transformAnimation.getTranslationY();
		case 128:
			return transformAnimation.getX();
		case 256:
			return transformAnimation.getY();
		case 4:
			return transformAnimation.getScaleX();
		case 8:
			return transformAnimation.getScaleY();
		case 16:
			return transformAnimation.getRotationZ();
		case 32:
			return transformAnimation.getRotationX();
		case 64:
			return transformAnimation.getRotationY();
		case 512:
			return transformAnimation.getAlpha();
		}
		return 0;
	}

	private void setPropertyValue(int property, float value) {
		switch (property) {
		case 1:
			transformAnimation.setTranslationX(value);
			break;
		case 2:
			transformAnimation.setTranslationY(value);
			break;
		case 128:
			transformAnimation.setX(value);
			break;
		case 256:
			transformAnimation.setY(value);
			break;
		case 4:
			transformAnimation.setScaleX(value);
			break;
		case 8:
			transformAnimation.setScaleY(value);
			break;
		case 16:
			transformAnimation.setRotationZ(value);
			break;
		case 32:
			transformAnimation.setRotationX(value);
			break;
		case 64:
			transformAnimation.setRotationY(value);
			break;
		case 512:
			transformAnimation.setAlpha(value);
			break;
		}
	}

	/**
	 * This method is called in the next frame after one or more properties
	 * are set up on this animator. All pending properties are batched into a
	 * new PropertyBatch and driven by a single animator, whose fraction is used
	 * to set each property value.
	 */
	private void startPendingAnimations() {
		// Only the animated fraction is read in onUpdate, so the single value given here never
		// reaches the properties.
		FloatAnimator anim = FloatAnimator.ofFloat(new float[] {1f});

		// Batch pending properties into one array
		ArrayList<PropertyEntry> propertiesToSetUp = (ArrayList<PropertyEntry>) pendingEntries.clone();
		pendingEntries.clear();

		int propertyMask = 0;
		int propertyCount = propertiesToSetUp.size();
		for (int i = 0; i < propertyCount; ++i) {
			PropertyEntry entry = propertiesToSetUp.get(i);
			propertyMask |= entry.property;
		}
		// Registered before start so that the first onUpdate finds its batch.
		runningAnimators.put(anim, new PropertyBatch(propertyMask, propertiesToSetUp));
		anim.addUpdateListener(listenerProxy);
		anim.addListener(listenerProxy);
		if (hasStartDelay) {
			anim.setStartDelay(startDelay);
		}
		if (hasDuration) {
			anim.setDuration(duration);
		}
		if (hasInterpolator) {
			anim.setInterpolator(interpolator);
		}
		anim.start();
	}

	/**
	 * This class acts as a proxy listener for the underlying Animator. It gets the
	 * appropriate notifications as the animator runs and passes them on to the
	 * real listener(s).
	 */
	private class ListenerProxy implements BaseAnimator.Listener, FloatAnimator.UpdateListener {
		@Override
		public void onStart(BaseAnimator animation) {
			BaseAnimator.Listener listener = ViewPropertyAnimatorImpl.this.listener;
			if (listener != null) {
				listener.onStart(animation);
			}
		}

		@Override
		public void onRepeat(BaseAnimator animation) {
			BaseAnimator.Listener listener = ViewPropertyAnimatorImpl.this.listener;
			if (listener != null) {
				listener.onRepeat(animation);
			}
		}

		@Override
		public void onCancel(BaseAnimator animation) {
			BaseAnimator.Listener listener = ViewPropertyAnimatorImpl.this.listener;
			if (listener != null) {
				listener.onCancel(animation);
			}
		}

		@Override
		public void onEnd(BaseAnimator animation) {
			BaseAnimator.Listener listener = ViewPropertyAnimatorImpl.this.listener;
			if (listener != null) {
				listener.onEnd(animation);
			}
			// Removed after the external listener is notified. Once no animator is left, the
			// listener is dropped so that a later run does not call it unless it is set again.
			runningAnimators.remove(animation);
			// If we're done, kill our reference to the external listener.
			if (runningAnimators.isEmpty()) {
				ViewPropertyAnimatorImpl.this.listener = null;
			}
		}

		@Override
		public void onUpdate(FloatAnimator animation) {
			float fraction = animation.getAnimatedFraction();
			final PropertyBatch batch = runningAnimators.get(animation);
			// 0x1ff covers bits 1 through 256, which is every property except alpha (512).
			if ((batch.propertyMask & 0x1ff) != 0) {
				// Any property other than alpha changes the view's transform
				final View view = viewRef.get();
				if (view != null) {
					view.invalidate();
				}
			}

			// Walk through all of the properties that are being animated, using the startValue and deltaValue
			// stored in the PropertyEntry records.
			ArrayList<PropertyEntry> propertyArray = batch.entries;
			if (propertyArray != null) {
				int count = propertyArray.size();
				for (int i = 0; i < count; ++i) {
					PropertyEntry values = propertyArray.get(i);
					// Linear in the fraction: start 10, delta 40, fraction 0.25 gives 20.
					float originalPosition = values.startValue + (fraction * values.delta);
					setPropertyValue(values.property, originalPosition);
				}
			}

			final View view = viewRef.get();
			if (view != null) {
				view.invalidate();
			}
		}
	}

	@Override
	public ViewPropertyAnimatorCompat alpha(float value) {
		enqueueProperty(512, value);
		return this;
	}

	/**
	 * Cancels all running animators, drops the pending properties and
	 * removes the posted start of the next animation.
	 */
	@Override
	public void cancel() {
		if (runningAnimators.size() > 0) {
			// Iterates over a copy, because onEnd removes entries from runningAnimators and may
			// run during cancel.
			Set<BaseAnimator> keys = ((HashMap<BaseAnimator, PropertyBatch>) runningAnimators.clone()).keySet();
			for (BaseAnimator animator : keys) {
				animator.cancel();
			}
		}
		pendingEntries.clear();
		View v = viewRef.get();
		if (v != null) {
			v.removeCallbacks(animationStarter);
		}
	}

	/**
	 * Sets the duration on the underlying Animator
	 * @param duration The length of ensuing property animations, in milliseconds. The value
	 * cannot be negative.
	 * @return This object, allowing calls to methods in this class to be chained.
	 */
	@Override
	public ViewPropertyAnimatorCompat setDuration(long duration) {
		if (duration < 0) {
			throw new IllegalArgumentException("Animators cannot have negative duration: " +
					duration);
		}

		hasDuration = true;
		this.duration = duration;
		return this;
	}

	@Override
	public ViewPropertyAnimatorCompat setListener(BaseAnimator.Listener listener) {
		// Only one listener is held; a second call replaces the first. It is also cleared in onEnd
		// once no animator is running.
		this.listener = listener;
		return this;
	}
}
