/*
 * A one-row picker that draws four piece symbols as a square grid and lets one cell be
 * highlighted. onMeasure makes the view square, and every onDraw recomputes squareSize from the
 * current size before anything is painted. The cells are drawn either as bitmaps from pieceBitmaps
 * or as letters from BaseBoardView.getPieceLetters. setSide chooses which of the two symbol arrays
 * is shown, and flipped turns the whole drawing by 180 degrees.
 */
package com.dorvinex.common.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import app.core.AppConstants;
import com.dorvinex.common.util.BoardUtil;

import java.util.Arrays;

public class PromotionPieceView extends View {

    /**
     * Four symbol codes per side, placed left to right in the top row of the 4x4 grid; drawBoard
     * skips every cell whose index is 4 or more, so the other rows stay empty and have no border.
     */
    public static final int[] sideZeroSymbols = {15, 14, 13, 12};
    public static final int[] sideOneSymbols = {25, 24, 23, 22};
    private static final String TAG = PromotionPieceView.class.getSimpleName();
    // Cache the drawing resources
    public int        pieceStyle;
    public boolean    flipped;
    /**
     * When set, it gets each hover event first, in dispatchHoverEvent.
     */
    public androidx.customview.widget.ExploreByTouchHelper hoverListener;
    /**
     * Recomputed on every draw as a quarter of the smaller view side, e.g. 600x600 gives 150.
     */
    public int        squareSize;
    public int        selectedRow;
    public int        selectedCol;
    Paint borderPaint = new Paint();
    protected Paint textPaint, blackTextPaint, highlightPaint;
    /**
     * Only setSelectedSquare sets this; while it is false, selectedRow and selectedCol are
     * ignored.
     */
    public boolean          hasSelection;
    private Bitmap[] pieceBitmaps;
    private int          side;

    public PromotionPieceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    /**
     * Draws a square bitmap whose side is the current text size and whose bottom edge lies on the
     * baseline row; for special styles col is the horizontal centre, otherwise it is the left
     * edge, e.g. size 75 at col 75 gives x 37..112. Symbols with no image index (-1) are skipped.
     */
    private void drawImagePiece(Canvas canvas, int col, int row, int symbol) {
        final int imgPiece = BaseBoardView.getPieceIndex(symbol);

        if (imgPiece != -1) {
            final int pieceSize = (int) textPaint.getTextSize();
            Log.d(TAG, "image font size " + textPaint.getTextSize() + " imgsize " + pieceSize);
            Rect rect       = new Rect(0, 0, pieceSize, pieceSize);

            rect.offset(BoardUtil.isSpecialPiece(pieceStyle) ? (col - pieceSize / 2) : col, row - pieceSize);
            canvas.drawBitmap(pieceBitmaps[imgPiece], null, rect, textPaint);

        }
    }

    /**
     * The white and black paints share one typeface and are both centred, so drawTextPiece can
     * draw one over the other at the same point.
     */
    private void initPaints() {
        Typeface typefaceFont = TypefaceCache.loadTypeface(getContext(), AppConstants.kingsTXT[0]);

        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setTypeface(typefaceFont);
        textPaint.setColor(Color.parseColor("#FFFFFF"));
        textPaint.setTextAlign(Paint.Align.CENTER);
        blackTextPaint = new Paint();
        blackTextPaint.setAntiAlias(true);
        blackTextPaint.setTypeface(typefaceFont);
        blackTextPaint.setColor(Color.parseColor("#000000"));
        blackTextPaint.setTextAlign(Paint.Align.CENTER);
        borderPaint         = new Paint();
        borderPaint.setAntiAlias(true);
        borderPaint.setColor(Color.BLACK);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(1);
        highlightPaint      = new Paint();
        highlightPaint.setColor(Color.YELLOW);
        highlightPaint.setStyle(Paint.Style.FILL);
        highlightPaint.setAntiAlias(true);
    }

    private void printMessage(String msg) {
        System.out.println(msg);
    }

    /**
     * Replaces textPaint with a paint that has only anti-aliasing and white colour, and decodes
     * each resource id in pieces into pieceBitmaps at the same index. The squareSize/3 text size
     * set here is replaced by squareSize/2 on the next updateSquareSize.
     */
    private void setImagePieceStyle(int[] pieces) {

        textPaint          = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setColor(Color.parseColor("#FFFFFFFF"));

        if (squareSize > 0) {
            textPaint.setTextSize(squareSize / 3);
            Log.d(TAG, "set piece size " + squareSize / 3);
        }

        pieceBitmaps        = new Bitmap[pieces.length];

        for (int i = 0; i < pieces.length; i++) {
            int id = pieces[i];
            Bitmap img = BitmapFactory.decodeResource(getResources(), id);

            pieceBitmaps[i] = img;
        }
    }

    public void updateSquareSize(Canvas canvas) {
        int width  = getWidth();
        int height = getHeight();

        // Integer division: a 600x450 view gives min(150, 112) = 112, and both text sizes become
        // 56.
        squareSize  = Math.min(width / 4, height / 4);
        textPaint.setTextSize(squareSize / 2);
        blackTextPaint.setTextSize(squareSize / 2);
        Log.d(TAG, "msquaresize " + squareSize + " width " + getWidth() + " height " + getHeight() + "  mfont " + pieceStyle + "");
    }

    public void drawBoard(Canvas canvas, int[] symbols) {

        boolean imageSpecial = BoardUtil.isSpecialPiece(pieceStyle);
        Log.d(TAG, "draw board, imagepieces " + imageSpecial + " piece bitmaps " + Arrays.toString(pieceBitmaps));
        int     x, y;
        int     squaresize      = squareSize;
        int     halfSquareSize  = squareSize / 2;
        // The baseline sits one third of a square above the bottom of its cell, e.g. 150 - 50 =
        // 100 for row 0 with squares of 150.
        int     dy              = squareSize / 3;

        for (int i = 0; i < 4; i += 1) {
            for (int j = 0; j < 4; j += 1) {
                x = (j * squaresize);
                y = (i * squaresize);

                int x2 = (j + 1) * squaresize;
                int y2 = (i * squaresize) + squaresize;
                // Horizontal centre of the cell; the centred text paints and drawImagePiece for
                // special styles both treat fx as a centre.
                int fx = (j * squaresize) + halfSquareSize;

                if (symbols != null) {
                    int index = i * 4 + j;
                    if (index < symbols.length) {
                        int symbol = symbols[i * 4 + j];
                        int fy = ((i + 1) * squaresize) - dy;
                        // Bitmaps are used only for special styles that also have decoded bitmaps;
                        // in every other case the cell falls back to letters.
                        if (imageSpecial && pieceBitmaps != null) {
                            drawImagePiece(canvas, fx, fy, symbol);
                        } else {
                            drawTextPiece(canvas, fx, fy, symbol);
                        }
                        // The border is drawn after the piece so it stays visible on top of it.
                        canvas.drawRect(x, y, x2, y2, borderPaint);
                    }
                } else {
                    printMessage("symbols is null");
                }
            }
        }
    }

    protected void drawSelection(Canvas canvas) {

        // Inset by one pixel on each side so the fill stays inside the cell's one-pixel border.
        canvas.drawRect(selectedCol * squareSize + 1, selectedRow * squareSize + 1, (selectedCol + 1) * squareSize - 1,
                        selectedRow * squareSize + squareSize - 1, highlightPaint);
    }

    /**
     * Draws the white letter first and the black letter second at the same point, so the black one
     * lies over the white one; either letter may be null and is then left out.
     */
    protected void drawTextPiece(Canvas canvas, int col, int row, int symbol) {
        String[] pieceLetters = BaseBoardView.getPieceLetters(symbol);
        String   whiteLetter  = pieceLetters[0];
        String   blackLetter  = pieceLetters[1];

        if (whiteLetter != null) {
            canvas.drawText(whiteLetter, col, row, textPaint);
        }
        if (blackLetter != null) {
            canvas.drawText(blackLetter, col, row, blackTextPaint);
        }
    }

    @Override
    public boolean dispatchHoverEvent(MotionEvent event) {
        if ((hoverListener != null) && (hoverListener.dispatchHoverEvent(event))) {
            return true;
        }

        return super.dispatchHoverEvent(event);
    }

    public void refresh() {
        invalidate();
    }

    public void setSelectedSquare(int col, int row) {
        // -1 in either coordinate clears the selection but keeps the old row and column values.
        if ((col == -1) || (row == -1)) {
            hasSelection = false;
        } else {
            selectedCol  = col;
            selectedRow  = row;
            hasSelection = true;
        }

        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Rotates around the view centre; the save here is paired with the restore at the end so
        // the rotation does not carry over to later drawing.
        if (flipped) {
            canvas.save();
            canvas.rotate(180, getWidth() / 2, getHeight() / 2);
        }

        super.onDraw(canvas);
        updateSquareSize(canvas);    // set squaresize

        // The highlight is painted before the pieces so it stays behind them.
        if (hasSelection) {
            drawSelection(canvas);
        }

        // Any side value other than 1 shows sideZeroSymbols.
        drawBoard(canvas, side == 1 ? sideOneSymbols : sideZeroSymbols);
        if (flipped) {
            canvas.restore();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Shrinks both dimensions to the same multiple of 8, e.g. a measured 803x600 gives
        // min(100, 75) = 75 and a 600x600 view.
        int min = Math.min(getMeasuredWidth() / 8, getMeasuredHeight() / 8);
        setMeasuredDimension(8 * min, 8 * min);
    }

    public void setSide(int side) {
        this.side = side;
    }
}
