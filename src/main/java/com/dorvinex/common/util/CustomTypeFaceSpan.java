/*
 * Applies a given Typeface object to text, for both drawing and measuring, so the measured width
 * matches what is drawn.
 */
package com.dorvinex.common.util;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

public class CustomTypeFaceSpan extends TypefaceSpan {

    private final Typeface typeface;

    public CustomTypeFaceSpan(String family, Typeface type) {
        super(family);
        typeface = type;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        applyTypeface(ds, typeface);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        applyTypeface(paint, typeface);
    }

    private static void applyTypeface(Paint paint, Typeface tf) {
        Typeface previousTypeface = paint.getTypeface();
        int oldStyle = previousTypeface == null ? 0 : previousTypeface.getStyle();
        // Styles the old paint had but the new typeface lacks are faked. Old BOLD|ITALIC (3) over
        // an ITALIC typeface (2) gives 3 & ~2 = 1, so only fake bold is set.
        int desiredStyle = oldStyle & ~tf.getStyle();
        if ((desiredStyle & Typeface.BOLD) != 0) {
            paint.setFakeBoldText(true);
        }
        if ((desiredStyle & Typeface.ITALIC) != 0) {
            paint.setTextSkewX(-0.25f);
        }
        paint.setTypeface(tf);
    }
}
