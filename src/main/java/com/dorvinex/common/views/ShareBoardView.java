/*
 * A board view used as a sketch surface: the board, pieces, highlights and coordinates are drawn
 * once into an off-screen bitmap, and touches draw on top of that same bitmap. onSizeChanged (or
 * rebuildBitmap) creates boardBitmap and drawCanvas, and both must exist before the first touch or
 * draw. A gesture starts at the centre of the touched square; on release, a short gesture fills
 * that square, and one that went more than half a square away draws an arrow between the two
 * square centres. onDraw only copies the bitmap to the screen and strokes the current path.
 */
package com.dorvinex.common.views;

import app.core.R;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;


public class ShareBoardView extends BaseBoardView {
    public boolean showGrid, allowDrawing;
    private int lastX, lastY, startX, startY;
    private Paint strokePaint2, fillPaint2;
    private Canvas drawCanvas;
    private Path   path;
    private int    viewWidth, viewHeight;
    private boolean moved;

    public ShareBoardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        highlightType = 0;
        initPaints(getResources().getColor(R.color.share_board_color_red));
        path = new Path();
    }

    /**
     * lastX and lastY follow the finger only in steps of 4 pixels or more. moved becomes true once
     * the finger is more than half a square from the start centre, e.g. with squares of 100 and a
     * start at (150, 250), a touch at (205, 250) gives 55 > 50.
     */
    private void trackMove(float x, float y) {
        float dx = Math.abs(x - lastX);
        float dy = Math.abs(y - lastY);
        if (dx >= 4 || dy >= 4) {
            lastX = (int) x;
            lastY = (int) y;
        }

        float sdx = Math.abs(x - startX);
        float sdy = Math.abs(y - startY);
        if (sdx > (squareSize / 2) || sdy > (squareSize / 2)) {
            moved = true;
        }

    }

    private void startStroke(float x, float y) {
        path.reset();
        // Snaps the touch to its square, e.g. x = 130 with squares of 100 gives column 1 and a
        // centre of 150.
        int col = (int) Math.floor(x / squareSize);
        int row = (int) Math.floor(y / squareSize);

        float fx = col * squareSize + squareSize / 2;
        float fy = row * squareSize + squareSize / 2;
        path.moveTo(fx, fy);
        lastX = startX = (int) fx;
        lastY = startY = (int) fy;
    }

    /**
     * The mark is drawn straight into boardBitmap, so it stays until the bitmap is rebuilt. The
     * path is reset afterwards so onDraw does not stroke it again. moved is cleared by
     * onTouchEvent after this returns.
     */
    private void endStroke() {

        int col = (int) Math.floor(lastX / squareSize);
        int row = (int) Math.floor(lastY / squareSize);

        if (!moved) {
            path.addRect(col * squareSize + 1, row * squareSize + 1, (col + 1) * squareSize - 1, row * squareSize + squareSize - 1, Path.Direction.CW);
            drawCanvas.drawPath(path, fillPaint2);
            path.reset();

        } else {
            // The arrow end is snapped to the centre of the last tracked square, so arrows always
            // join two square centres.
            lastX = col * squareSize + (squareSize / 2);
            lastY = row * squareSize + (squareSize / 2);
            path.lineTo(lastX, lastY);
            addArrowHead(path, lastX, lastY, startX, startY);
            drawCanvas.drawPath(path, strokePaint2);
            path.reset();
        }

    }

    public void initPaints(int inputColor) {
        strokePaint2 = new Paint();
        strokePaint2.setAntiAlias(true);
        strokePaint2.setDither(true);
        strokePaint2.setColor(inputColor);
        strokePaint2.setStyle(Paint.Style.STROKE);
        strokePaint2.setStrokeJoin(Paint.Join.ROUND);
        strokePaint2.setStrokeCap(Paint.Cap.ROUND);
        // setAlpha has to come after setColor, because setColor also sets the alpha and would
        // overwrite these values of 150 and 125.
        strokePaint2.setAlpha(150);
        strokePaint2.setStrokeWidth(8);
        fillPaint2 = new Paint();
        fillPaint2.setAntiAlias(true);
        fillPaint2.setDither(true);
        fillPaint2.setColor(inputColor);
        fillPaint2.setAlpha(125);
        fillPaint2.setStyle(Paint.Style.FILL);
        boardPaint = new Paint(Paint.DITHER_FLAG);
    }

    /**
     * Uses the size stored by onSizeChanged, so it only works after the view has been laid out
     * with a non-zero size. Any marks drawn before are lost, because the board is repainted into a
     * new bitmap.
     */
    public void rebuildBitmap() {
        path = new Path();
        boardBitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
        drawCanvas = new Canvas(boardBitmap);
        updateSquareSize();
        createDefaultBoardDrawable(viewWidth, viewHeight);
        drawBoardBackground(drawCanvas, getColor());
        drawPieces(drawCanvas, board);
        drawHighlights(drawCanvas);
        drawCoordinates(drawCanvas);
        invalidate();
    }

    @Override
    public void hideCursor() {
        hasCursor = false;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {

        canvas.drawBitmap(boardBitmap, 0, 0, boardPaint);
        canvas.drawPath(path, strokePaint2);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {

        viewWidth = w;
        viewHeight = h;
        // Each size change gives a new bitmap and canvas and repaints the board in layers, from
        // background to pieces, highlights and coordinates, dropping any earlier marks.
        boardBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        drawCanvas = new Canvas(boardBitmap);
        updateSquareSize();

        createDefaultBoardDrawable(w, h);
        drawBoardBackground(drawCanvas, getColor());
        drawPieces(drawCanvas, board);
        drawHighlights(drawCanvas);
        drawCoordinates(drawCanvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                startStroke(x, y);
                invalidate();
                break;

            }
            case MotionEvent.ACTION_MOVE:
                trackMove(x, y);
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                endStroke();
                invalidate();
                moved = false;
                break;
        }
        // Every event is consumed, so the view keeps getting the MOVE and UP events of a gesture
        // it started.
        return true;
    }

    /**
     * Only the paints are replaced; marks already in the bitmap keep their old colour.
     */
    public void setHighlightColor(int inputColor) {
        initPaints(inputColor);
    }

    @Override
    protected void drawCursor(Canvas canvas) {
        // The stroke width scales with the board: 5% of a square, e.g. 5 px for squares of 100.
        cursorPaint.setStrokeWidth((float) ((double) squareSize * 0.05));

        int leftx = fromX * squareSize + 1;
        int lefty = fromY * squareSize + 1;
        int rightx = (fromX + 1) * squareSize - 1;
        int righty = fromY * squareSize + squareSize - 1;

        canvas.drawRect(leftx, lefty, rightx, righty, cursorPaint);
    }
}
