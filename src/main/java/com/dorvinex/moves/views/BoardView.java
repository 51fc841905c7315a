/*
 * Board view that adds one call to set the inherited highlighted piece and redraw.
 */
package com.dorvinex.moves.views;

import android.content.Context;
import android.util.AttributeSet;

import com.dorvinex.common.views.BaseBoardView;

/**
 * The board of the game screens. Adds the piece drawn highlighted (the king in check).
 */
public class BoardView extends BaseBoardView {

    public BoardView(Context context, AttributeSet attrs) {
        // The two-argument constructor lets the view be inflated from XML.
        super(context, attrs);
    }

    /**
     * Piece code drawn highlighted: 16 the white king, 26 the black king, -1 none.
     */
    public void drawPiecesType(int piece) {
        highlightedPiece = piece;
        invalidate();
    }
}
