/*
 * A TextView that reads a typeface asset path from its XML attributes and applies it through
 * TypefaceCache. In the layout editor the constructor returns early, so no asset is loaded there.
 * The styled attributes are recycled once the string has been read, and the view keeps its default
 * typeface when the attribute is absent.
 */
package com.dorvinex.common.views;

import app.core.R;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;


public class TypefacedTextView extends TextView {

    public TypefacedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        if (isInEditMode()) {
            return;
        }

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TypefacedTextView);
        String typefaceAssetPath = a.getString(R.styleable.TypefacedTextView_typeface);
        a.recycle();

        if (typefaceAssetPath != null) {
            Typeface typeface = TypefaceCache.loadTypeface(context, typefaceAssetPath);
            setTypeface(typeface);
        }
    }

}
