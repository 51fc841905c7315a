package com.dorvinex.common.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import accessibility.BoardAccessHelper;

/**
 * Base for the board views. squareSize is in pixels and is set by the subclass during layout.
 * hoverListener, when set, receives hover events first.
 */
public abstract class ParentBoardView extends View {
    public BoardAccessHelper hoverListener;

    public int squareSize;
    
    /** 8x8 board of piece codes, empty squares are 0 */
    public byte[] board;

    public ParentBoardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Selects a colour theme by index; the subclass decides what each index means.
     */
    public abstract void setColor(int color);

    /**
     * Sets whether this board is drawn flipped.
     */
    public abstract void setFlipped(boolean flipped);

    public abstract void setDrawArrow(boolean drawArrow);

    /** Sets the drawing cursor to (x, y), where (0,0) is the upper-left corner. */
    public abstract void setCursor(int x, int y);

    /**
     * Hides the drawing cursor. By default, the cursor is hidden on view
     * creation. This method can be used to hide the cursor after a user gesture
     * is considered finished. Show the cursor again with
     * {@link #setCursor(int, int)}.
     */
    public abstract void hideCursor();

    /** Copies the board state by reference. */
    public abstract void setBoard(byte[] newBoard);

    /**
     * Returns the size in pixels of a border around the drawn board.
     * Equivalently, return the pixel offsets from the top left of the view
     * where the chess board is drawn.
     */
    public abstract int getBorderWidth();



}
