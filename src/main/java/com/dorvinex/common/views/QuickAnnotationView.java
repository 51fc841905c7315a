/*
 * A 4x4 grid of chess-style annotation marks such as "!" and "+/=", with an optional highlighted
 * cell. onMeasure makes the view square, and onDraw recomputes squareSize, paints the highlight
 * and then draws the sixteen SYMBOLS in row-major order, each cell with a border. The colour value
 * is only stored and returned through setColor and getColor.
 */
package com.dorvinex.common.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class QuickAnnotationView extends View {

    /**
     * Exactly sixteen entries, one per cell and read row by row; the last one is empty, so the
     * bottom-right cell shows only its border.
     */
    public static final String[] SYMBOLS = new String[] {
                                                           "!", "?", "!?", "?!",
                                                           "!!", "??", "+/=", "+/\u2212",
                                                           "+\u2212", "=", "\u221E", "=/+",
                                                           "\u2212/+", "\u2212+", "=/\u221E", ""
                                                       };
    private int color;
    Paint      borderPaint = new Paint();

    // Cache the drawing resources
    public int      squareSize;
    public int      selectedRow;
    public int      selectedCol;
    protected Paint textPaint, highlightPaint;
    public boolean hasSelection;

    public QuickAnnotationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    private void initPaints() {
        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setColor(Color.BLACK);
        textPaint.setTextAlign(Paint.Align.CENTER);
        borderPaint = new Paint();
        borderPaint.setAntiAlias(true);
        borderPaint.setColor(Color.BLACK);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(1);
        highlightPaint = new Paint();
        highlightPaint.setColor(Color.YELLOW);
        highlightPaint.setStyle(Paint.Style.FILL);
        highlightPaint.setAntiAlias(true);
    }

    private void printMessage(String msg) {
        System.out.println(msg);
    }

    public void updateSquareSize(Canvas canvas) {
        int width  = getWidth();
        int height = getHeight();

        // A quarter of the smaller side, e.g. 400x300 gives min(100, 75) = 75 and a text size of
        // 37.
        squareSize = Math.min(width / 4, height / 4);
        textPaint.setTextSize(squareSize / 2);
    }

    /**
     * Reads symbols[i * 4 + j] for all sixteen cells without checking the length, so the array
     * must hold at least 16 entries. Each text is centred horizontally, with its baseline one
     * third of a square above the bottom of the cell.
     */
    public void drawSymbols(Canvas canvas, String[] symbols, int color) {
        int x, y;
        int squaresize = squareSize;
        int halfSquareSize = squareSize / 2;
        int dy = squareSize / 3;
        for (int i = 0; i < 4; i += 1) {
            for (int j = 0; j < 4; j += 1) {
                x = (j * squaresize);
                y = (i * squaresize);
                int x2        = j * squaresize + squaresize;
                int y2        = i * squaresize + squaresize;
                int fx        = ((j * squaresize) + halfSquareSize);

                if (symbols != null) {
                    String symbol = symbols[i * 4 + j];
                    int fy = ((i + 1) * squaresize) - dy;
                    canvas.drawText(symbol, fx, fy, textPaint);

                    canvas.drawRect(x, y, x2, y2, borderPaint);
                } else {
                    printMessage("symbols is null");
                }
            }
        }
    }

    protected void drawSelection(Canvas canvas) {

        // The one-pixel inset keeps the fill inside the cell border; it is drawn before the
        // symbols in onDraw, so the text appears on top of it.
        canvas.drawRect(selectedCol * squareSize + 1, selectedRow * squareSize + 1, (selectedCol + 1) * squareSize - 1,
                        selectedRow * squareSize + squareSize - 1, highlightPaint);
    }

    public int getColor() {
        return color;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        updateSquareSize(canvas);    // set squaresize

        if (hasSelection) {
            drawSelection(canvas);
        }

        drawSymbols(canvas, SYMBOLS, color);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Makes the view square, with a side that is a multiple of 8: 803x600 becomes 600x600.
        int min = Math.min(getMeasuredWidth() / 8, getMeasuredHeight() / 8);
        setMeasuredDimension(8 * min, 8 * min);
    }

    public void setColor(int color) {
        this.color = color;
    }
}
