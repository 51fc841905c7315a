/*
 * Holds a view's translation, rotation, scale and alpha as fields of an Animation attached to that
 * view, and applies them every frame through applyTransformation, ignoring the fraction.
 * getInstance keeps one instance per view in a weak cache. Setters that change the footprint save
 * the transformed bounds, update the field, then invalidate the union of old and new bounds in the
 * parent. computeMatrix builds the one matrix used for both drawing and bounds.
 */
package app.animation.transform;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Build;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

public final class ViewTransformAnimation extends Animation {

	/**
	 * Reused for each 3D rotation; save and restore keep rotations from accumulating between
	 * calls.
	 */
	private final Camera camera = new Camera();

	// View to animate
	private final WeakReference<View> viewRef;

	/**
	 * Defaults describe no transform: full opacity, unit scale, zero rotation and zero
	 * translation.
	 */
	private float alpha = 1f;
	private float rotationX;
	private float rotationY;
	private float rotationZ;
	private float translationX;
	private float translationY;
	private float pivotX;
	private float pivotY;
	private boolean hasPivot;
	private float scaleY = 1f;
	private float scaleX = 1f;

	/**
	 * Build.VERSION.SDK is a string, so it is parsed before the API-level comparison.
	 */
	public static final boolean isLegacyApi = Integer.valueOf(Build.VERSION.SDK) < Build.VERSION_CODES.HONEYCOMB;
	private final RectF oldBounds = new RectF();
	private final RectF newBounds = new RectF();

	/**
	 * Scratch matrix for computeBounds; it is reset before use because computeMatrix only
	 * concatenates onto what it is given.
	 */
	private final Matrix matrix = new Matrix();

	private ViewTransformAnimation(View view) {
		// we throw in dummy duration values, since we bypass these during animation
		setDuration(0);
		// Fill-after keeps the transformation applied after the zero-length run, so the view stays
		// transformed.
		setFillAfter(true);
		// getInstance relies on this to recognise the view's current animation.
		view.setAnimation(this);
		viewRef = new WeakReference<View>(view);
	}

	/**
	 * Without a pivot the centre is used; rotation is turned about the pivot, scale is added with
	 * a pivot-preserving shift, and translation comes last.
	 */
	private void computeMatrix(Matrix matrix, View v) {

		float w = v.getWidth();
		float h = v.getHeight();
		float px = hasPivot ? pivotX : (w / 2f);
		float py = hasPivot ? pivotY : (h / 2f);

		// rotation calculation
		float rX = rotationX;
		float rY = rotationY;
		float rZ = rotationZ;

		boolean applyRotY = rX != 0 || rY != 0;
		if (rZ != 0 || applyRotY) {
			final Camera c = camera;
			c.save();

			if (applyRotY) {
				c.rotateX(rX);
				c.rotateY(rY);
			}
			c.rotateZ(-rZ);

			c.getMatrix(matrix);
			c.restore();

			matrix.preTranslate(-px, -py);
			matrix.postTranslate(px, py);
		}

		float sX = scaleX;
		float sY = scaleY;

		if (sX != 1.0f || sY != 1.0f) {
			matrix.postScale(sX, sY);
			// The shift equals -px*(sX-1): w 100, px 50 and sX 2 give dx -50, so the pivot, scaled
			// to 100, returns to 50.
			final float dx = -(px / w) * ((sX * w) - w);
			final float dy = -(py / h) * ((sY * h) - h);
			matrix.postTranslate(dx, dy);
		}

		matrix.postTranslate(translationX, translationY);
	}

	public static ViewTransformAnimation getInstance(View view) {
		ViewTransformAnimation animator = transformers.get(view);
		// A cached instance is replaced when the view now carries another animation.
		if (animator == null || animator != view.getAnimation()) {
			animator = new ViewTransformAnimation(view);
			transformers.put(view, animator);
		}
		return animator;
	}

	/**
	 * Maps the view rectangle through the transform, then offsets it by left and top into parent
	 * coordinates.
	 */
	private void computeBounds(RectF bounds, View v) {
		bounds.set(0f, 0f, v.getWidth(), v.getHeight());
		final Matrix m = matrix;
		m.reset();
		computeMatrix(m, v);
		m.mapRect(bounds);
		final int left = v.getLeft();
		final int top = v.getTop();
		bounds.offset(left, top);
		// These swaps keep left at most right and top at most bottom before the rectangle is
		// united and rounded.
		if (bounds.right < bounds.left) {
			final float f = bounds.right;
			bounds.right = bounds.left;
			bounds.left = f;
		}
		if (bounds.bottom < bounds.top) {
			final float f = bounds.top;
			bounds.top = bounds.bottom;
			bounds.bottom = f;
		}
	}

	private void invalidateParent() {
		final View v = viewRef.get();
		if (v != null && v.getParent() != null) {
			final RectF b = newBounds;
			computeBounds(b, v);
			// Uniting with the saved bounds repaints the area just left; floor and ceil widen
			// fractional edges to whole pixels.
			b.union(oldBounds); // union old bounds
			((View) v.getParent()).invalidate((int) Math.floor(b.left),
					(int) Math.floor(b.top),
					(int) Math.ceil(b.right),
					(int) Math.ceil(b.bottom));
		}
	}

	private static final WeakHashMap<View, ViewTransformAnimation> transformers =
			new WeakHashMap<View, ViewTransformAnimation>();

	/*
	 * Store the old bounds before change but do not apply here
	 */
	private void saveBounds() {
		// Must run before the field changes, since invalidateParent unites with these bounds.
		View v = viewRef.get();
		if (v != null) {
			final RectF b = oldBounds;
			computeBounds(b, v);
		}
	}

	/**
	 * Sets the translation value for the animated view.
	 */
	public void setTranslationX(float translationX) {
		// Equal values return early, skipping bounds work and invalidation.
		if (this.translationX != translationX) {
			saveBounds();
			this.translationX = translationX;
			invalidateParent();
		}
	}

	/**
	 * Sets the translation value for the animated view.
	 */
	public void setTranslationY(float translationY) {
		if (this.translationY != translationY) {
			saveBounds();
			this.translationY = translationY;
			invalidateParent();
		}
	}

	/**
	 * Sets the x value for the animated view.
	 */
	public void setX(float x) {
		final View v = viewRef.get();
		if (v != null) {
			// x is absolute in the parent, so left 40 and x 100 give translationX 60.
			setTranslationX(x - v.getLeft());
		}
	}

	/**
	 * Sets the y value for the animated view.
	 */
	public void setY(float y) {
		final View v = viewRef.get();
		if (v != null) {
			setTranslationY(y - v.getTop());
		}
	}

	@Override
	protected void applyTransformation(float fraction, Transformation t) {

		View v = viewRef.get();
		if (v != null) {
			t.setAlpha(alpha);

			Matrix m = t.getMatrix();
			ViewTransformAnimation.this.computeMatrix(m, v);
		}
	}

	public float getAlpha() {
		return alpha;
	}

	public float getRotationZ() {
		return rotationZ;
	}

	public float getRotationX() {
		return rotationX;
	}

	public float getRotationY() {
		return rotationY;
	}

	public float getScaleX() {
		return scaleX;
	}

	public float getScaleY() {
		return scaleY;
	}

	public float getTranslationX() {
		return translationX;
	}

	public float getTranslationY() {
		return translationY;
	}

	public float getX() {
		final View v = viewRef.get();
		return v == null ? 0 : v.getLeft() + translationX;
	}

	public float getY() {
		final View v = viewRef.get();
		return v == null ? 0 : v.getTop() + translationY;
	}

	public void setAlpha(float alpha) {
		if (this.alpha != alpha) {
			// Alpha leaves the footprint unchanged, so only the view is invalidated.
			this.alpha = alpha;
			View v = viewRef.get();
			if (v != null) {
				v.invalidate();
			}
		}
	}

	public void setRotationZ(float rotationZ) {
		if (this.rotationZ != rotationZ) {
			saveBounds();
			this.rotationZ = rotationZ;
			invalidateParent();
		}
	}

	public void setRotationX(float rotationX) {
		if (this.rotationX != rotationX) {
			saveBounds();
			this.rotationX = rotationX;
			invalidateParent();
		}
	}

	public void setRotationY(float rotationY) {
		if (this.rotationY != rotationY) {
			saveBounds();
			this.rotationY = rotationY;
			invalidateParent();
		}
	}

	public void setScaleX(float scaleX) {
		if (this.scaleX != scaleX) {
			saveBounds();
			this.scaleX = scaleX;
			invalidateParent();
		}
	}

	public void setScaleY(float scaleY) {
		if (this.scaleY != scaleY) {
			saveBounds();
			this.scaleY = scaleY;
			invalidateParent();
		}
	}

}
