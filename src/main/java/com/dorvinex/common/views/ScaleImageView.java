/*
 * An ImageView that sizes itself from its drawable's aspect ratio, fitting either the available
 * width or the available height. onMeasure picks the axis from the measure spec modes and falls
 * back to normal measuring when there is no drawable or its intrinsic width is 0. setImageBitmap
 * and setImageDrawable report through an optional listener whether the image is now empty.
 */
package com.dorvinex.common.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class ScaleImageView extends ImageView {

    public ScaleImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initScaleType();
    }

    public ScaleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initScaleType();
    }

    private void initScaleType() {
        setScaleType(ImageView.ScaleType.CENTER_INSIDE);
    }

    /**
     * Receives true when a null bitmap or drawable has just been set, and false otherwise.
     */
    public interface ImageChangeListener {
        void onEmptyChanged(boolean empty);
    }

    // true -> fits to width of parent, false-> fits height of parent
    private boolean            fitWidth           = false;
    private ImageChangeListener imageChangeListener;

    public ImageChangeListener getImageChangeListener() {
        return imageChangeListener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode  = View.MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = View.MeasureSpec.getMode(heightMeasureSpec);
        int widthSize  = View.MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = View.MeasureSpec.getSize(heightMeasureSpec);
        // Width takes priority: any width limit means fit-to-width, even when the height is also
        // limited; if both modes are UNSPECIFIED, measuring throws.
        if ((widthMode == View.MeasureSpec.EXACTLY) || (widthMode == View.MeasureSpec.AT_MOST)) {
            fitWidth = true;
        } else if ((heightMode == View.MeasureSpec.EXACTLY) || (heightMode == View.MeasureSpec.AT_MOST)) {
            fitWidth = false;
        } else {
            throw new IllegalStateException("width or height needs to be set to match_parent or a specific dimension");
        }

        int width;
        int height;
        if ((getDrawable() == null) || (getDrawable().getIntrinsicWidth() == 0)) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            if (fitWidth) {
                int iw = getDrawable().getIntrinsicWidth();
                int ih = getDrawable().getIntrinsicHeight();
                width                 = widthSize;
                // Keeps the aspect ratio, e.g. widthSize 400 with a 200x100 drawable gives height
                // 200; a positive heightSize of 150 then clamps it to 150x300.
                height                = width * ih / iw;

                if ((heightSize > 0) && (height > heightSize)) {
                    height = heightSize;
                    width  = height * iw / ih;
                }

                // The scale type switches to CENTER_CROP here and stays that way, even though the
                // constructors set CENTER_INSIDE.
                setScaleType(ImageView.ScaleType.CENTER_CROP);
                setMeasuredDimension(width, height);
            } else {
                int paddingHeight = 0;
                // The grandparent must be a RelativeLayout when there is one, or the cast throws.
                // Its top and bottom padding is taken off the height only.
                if (getParent() != null && getParent().getParent() != null) {
                    paddingHeight = paddingHeight + ((RelativeLayout) getParent().getParent()).getPaddingTop();
                    paddingHeight = paddingHeight + ((RelativeLayout) getParent().getParent()).getPaddingBottom();
                }
                // Width is scaled from the full heightSize before the padding is removed, e.g.
                // heightSize 300, a 200x100 drawable and 20 px of padding give 600x280.
                width                 = heightSize * getDrawable().getIntrinsicWidth() / getDrawable().getIntrinsicHeight();
                height                = heightSize - paddingHeight;
                setMeasuredDimension(width, height);
            }

        }
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        if (imageChangeListener != null) {
            // The listener is called after super has stored the new image, so it sees the view
            // already updated.
            imageChangeListener.onEmptyChanged(bm == null);

        }
    }

    public void setImageChangeListener(ImageChangeListener imageChangeListener) {
        this.imageChangeListener = imageChangeListener;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        if (imageChangeListener != null) {
            imageChangeListener.onEmptyChanged(drawable == null);
        }

    }

    @Override
    public void setImageResource(int resId) {
        // Unlike the bitmap and drawable setters, this override does not call the listener itself.
        super.setImageResource(resId);
    }
}
