/*
 * Text view for a piece in the setup tray: it is clickable and drawn in the first piece font when
 * built from a layout.
 */
package com.dorvinex.common.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import app.core.AppConstants;

/**
 * A piece of the position setup tray. Its tag holds the piece code ("11".."26") and its text the
 * glyph, drawn in the piece font.
 */
public class PieceTextView extends TextView {

    public PieceTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setClickable(true);
        // The layout editor's preview skips the font load and shows the default typeface.
        if (!isInEditMode()) {
            setTypeface(TypefaceCache.loadTypeface(context, AppConstants.FONT_NAMES[0]));
        }
    }
}
