/*
 * Draws an 8x8 board in a custom view, layering a cached background bitmap (texture drawable,
 * optional plain squares and coordinate labels) under highlights, pieces, legal-move dots, an
 * optional arrow and a dragged piece on every onDraw. The background is built or repainted when
 * the size or colour changes, after squareSize has been recomputed from the measured size; the
 * drawing code uses squareSize for every pixel position. Pieces come from the byte array `board`,
 * indexed y * 8 + x with row 0 at the top, and are drawn either as two stacked font glyphs or as
 * bitmaps, depending on pieceFont. Move animation starts at sendMoveAnimation, which queues a
 * message for MoveHandler. The handler calls animateMove, which parses the new FEN, fills AnimInfo
 * through setupAnimation and starts a ValueAnimator that moves the drawn copy and notifies the
 * MoveListener at the end.
 */
package com.dorvinex.common.views;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.animation.AccelerateDecelerateInterpolator;

import app.core.AppConstants;
import app.core.MainUtil;
import chess.board.common.R;
import app.board.PgnNotation;
import chess.move.Move;
import com.dorvinex.common.util.BoardUtil;
import com.dorvinex.common.util.ServerLogger;
import com.dorvinex.common.util.cache.DrawableCache;
import image.scaling.util.ImageUtil;

import com.nineoldandroids.animation.PropertyValuesHolder;

import java.lang.ref.WeakReference;
import java.util.Arrays;

public class BaseBoardView extends ParentBoardView {
    private static final String TAG = BaseBoardView.class.getSimpleName();
    /**
     * Highlight colour for untextured boards; textured boards take theirs from
     * textureHighlightColors instead.
     */
    protected static String defaultHighlightColor = "#700202";

    /**
     * Texture drawables for textured colours, reached through getColorIndex, which subtracts
     * AppConstants.boardColors.length from the colour. The three colour arrays below have one
     * entry per texture, in the same order, so the same index selects the matching border, light
     * and highlight colour.
     */
    public static final int[] boardTextures = {R.drawable.fcwoodmin2,
            R.drawable.apgrwood3min,
            R.drawable.apwood3min,
            R.drawable.darkstonemin,
            R.drawable.chocolate,
            R.drawable.paper,
            R.drawable.canvas,
            R.drawable.galaxy,
            R.drawable.bumblebee,
            R.drawable.ironman2,
            R.drawable.woodmono,
            R.drawable.sombre};

    /**
     * Returned by getBorderColor when the board is textured.
     */
    public static final String[] textureBorderColors = {
            "#653615",
            "#2c8775",
            "#884c13",
            "#312c25",
            "#53463e",
            "#a9a8a8",
            "#bd7857",
            "#81686c",
            "#363f3e",
            "#6b2529",
            "#312c25",
            "#34484b"};

    /**
     * Returned by getVeryLightColor when the board is textured.
     */
    public static final String[] textureLightColors = {
            "#f8cca9",
            "#e0fff4",
            "#fde5e5",
            "#cecac5",
            "#efd7ce",
            "#efefef",
            "#fbd9c8",
            "#abbaab",
            "#f9f2d3",
            "#efdfc5",
            "#dcdedc",
            "#e0e8cc"};

    /**
     * Chosen by getSquareHighlightColor and applied by updateHighlightColors to the cursor,
     * selection, arrow and legal-move paints.
     */
    public static final String[] textureHighlightColors = {
            "#00BCD4",
            "#FF5252",
            "#424242",
            "#ff5252",
            "#ff5252",
            "#700202",
            "#03a9f4",
            "#FF5252",
            "#9affff",
            "#03a9f4",
            "#FF5252",
            "#eeeeee"};
    private DrawableCache imageCache;
    protected Paint boardPaint;
    /**
     * Background layer, drawn at (0, 0) at the start of each onDraw. createBoardBitmap allocates
     * it and onSizeChanged repaints into the same bitmap.
     */
    public Bitmap boardBitmap;
    /**
     * Filled by setImagePieceStyle in the order of AppConstants.pieceImages and indexed through
     * getPieceIndex.
     */
    private Bitmap[] pieceBitmaps;
    /**
     * Glyph paints: whitePiecePaint draws the first glyph, blackPiecePaint the second glyph of
     * white pieces, and blackFillPaint with outlinePaint the black pieces; setPieceSize gives them
     * their text sizes.
     */
    protected Paint whitePiecePaint;
    protected Paint blackPiecePaint;
    protected Paint fillPaint = new Paint();
    Paint strokePaint = new Paint();
    public Paint highlightPaint;
    public Paint coordinatePaint;
    private Paint legalMovePaint;
    protected Paint outlinePaint;
    protected Paint blackFillPaint;
    private Paint arrowPaint;
    /**
     * Replaced with a fresh instance by clearAnimInfo when an animation ends, so code must read
     * the field again rather than keep an old reference.
     */
    protected AnimInfo animInfo = new AnimInfo();
    protected Paint cursorPaint;
    protected Paint selectedPaint;
    /**
     * Piece code that drawPieceText draws with a blue second glyph instead of the normal layout.
     */
    protected int highlightedPiece = -1;
    /**
     * Colour ints copied from AppConstants by setColor for plain boards only; the parity test in
     * drawBoardBackground chooses between them.
     */
    protected int lightSquare, darkSquare;
    // 0 draws no pieces, 2 only white pieces, 3 only black pieces
    protected int drawPiecesType = 1;
    private Path arrowPath = new Path();
    /**
     * Cursor opacity from 0 to 255; drawCursor raises it in steps until it reaches 255.
     */
    private int cursorAlpha = 255;
    private Context context;
    DimensionChangeListener dimensionListener;
    /**
     * Divisor for the line spacing in the diagonal grid, read from an integer resource in init.
     */
    private double strokeLines;
    private int fritzStrokeWidth;
    private boolean drawCoordinates;
    /**
     * False until the first onSizeChanged, which builds the bitmap; later size changes only
     * repaint into it.
     */
    private boolean boardInitialized;
    /**
     * Animation length in milliseconds, kept within 100 to 250 by setPieceAnimationDuration.
     */
    private int pieceAnimationDuration = 350;
    /**
     * One-shot flag: the next setCursor with a real square starts the cursor at alpha 0 and clears
     * the flag.
     */
    private boolean cursorFade;
    private MoveHandler moveHandler;
    /**
     * Board coordinates 0..7 of the selected square, or -1 for none; fromX and fromY hold the
     * cursor square.
     */
    public int selectedX = -1, selectedY = -1;
    /**
     * drawArrow draws from (fromX, fromY) to (toX, toY).
     */
    public int fromX, fromY, toX, toY;
    /**
     * Pixel size last seen by onMeasure or onSizeChanged; updateSquareSize divides the smaller one
     * by 8.
     */
    private int boardWidth, boardHeight;
    private boolean isDragging;
    private byte dragPiece;
    private int dragX, dragY;
    private int[] legalMoves;
    /**
     * Set by setLegalMoves; onDraw draws the dots only while it is true.
     */
    public boolean hasLegalMoves;
    /**
     * Stored by sendMoveAnimation and passed back unchanged to MoveListener.onAnimationFinished.
     */
    private boolean pendingAnimation;
    private MoveListener moveListener;
    /**
     * Passed to createBoardDrawable, where 0 selects the texture by colour index instead of this
     * resource id.
     */
    private int boardTextureId;
    private BitmapDrawable boardDrawable;
    /**
     * True when the colour index lies past the plain colours. It switches the colour lookups to
     * the texture arrays and skips painting plain squares.
     */
    private boolean textured;
    /**
     * Read once in init; logBoardEvent sends nothing while it is false.
     */
    private boolean loggingEnabled;
    public boolean hasCursor;
    public boolean hasSelection;
    public boolean showArrow;
    /**
     * Changes the order of coordinate labels, the square mapping in squareCoords and the row order
     * of parsed positions in animateMove.
     */
    private boolean flipped;
    private int color;
    /**
     * Border thickness in pixels from a dimension resource; onMeasure adds it twice to the height
     * it reports.
     */
    public int borderWidth;
    /**
     * Index into AppConstants.pieceFonts; when BoardUtil.isSpecialPiece accepts it, pieces are
     * drawn as bitmaps instead of glyphs.
     */
    public int pieceFont;
    /**
     * Selects the branch in drawHighlights: 0 outline, 1 arrow, 2 both squares; other values draw
     * no highlight.
     */
    public int highlightType;
    /**
     * FEN of the last animated position; animateMove skips a FEN equal to it until clearLastFen
     * resets it.
     */
    private String lastFen;
    int pieceStrokeWidth = 3;
    /**
     * When true, onDraw rotates the whole canvas half a turn about the view centre.
     */
    public boolean rotated180 = false;

    /**
     * init creates the paints and the handler; the background bitmap waits for the first
     * onSizeChanged.
     */
    public BaseBoardView (Context c, AttributeSet a) {
        super (c, a);
        init (c);
    }

    /**
     * Returns null when there is no cache, which leads the callers to allocate or decode a fresh
     * bitmap.
     */
    private BitmapDrawable getCachedDrawable (String key) {
        if (imageCache != null) {
            imageCache.get(String.valueOf(key));
            // imageCache is never assigned, so this is never reached
            throw null;
        }
        Log.d(TAG, "image cache is null");
        return null;
    }

    public boolean isFlipped () {
        return flipped;
    }

    /**
     * Order matters here: updateSquareSize must run before drawing, because every coordinate uses
     * squareSize, and createBoardDrawable must run before drawBoardBackground, which draws
     * boardDrawable. A zero width or height does nothing, so calls made before layout are
     * harmless.
     */
    protected void createBoardBitmap (int w, int h) {
        if (w > 0 && h > 0) {
            System.currentTimeMillis();
            // Cache key built from the colour index and width, e.g. colour 3 at width 800 gives
            // "3-800".
            String bitmapKey = color + "-" + w;
            BitmapDrawable bd = getCachedDrawable(String.valueOf(bitmapKey));
            if (bd != null) {
            	Bitmap b = bd.getBitmap();
            	if (b != null && !b.isRecycled()) {
		            boardBitmap = b;
	            }
            } else {
	            // The bitmap is square with the smaller display side, e.g. 1080 for a 1080x2340
	            // screen, and not w x h. This lets onSizeChanged repaint a resized board into it
	            // without reallocating, as long as the board is no larger than that. RGB_565
	            // carries no alpha.
	            int s = getWindowSize();
	            boardBitmap = Bitmap.createBitmap(s, s, Bitmap.Config.RGB_565);
            }
            Canvas c = new Canvas(boardBitmap);
            updateSquareSize();
            createBoardDrawable(w, h, boardTextureId);
            drawBoardBackground(c, color);
            if (drawCoordinates) {
                drawCoordinates(c);
            }

	        if (imageCache != null) {
		        imageCache.put(String.valueOf(bitmapKey), new BitmapDrawable(getContext().getResources(), boardBitmap));
		        throw null;
	        }
        } else {
            Log.d (TAG, "w h is 0");
        }
    }

    /**
     * Returns at once: the move and direction travel in a Message, with the Move in obj and the
     * FEN and direction under the bundle keys "isfwd" and "fen", which handleMessage reads back.
     * animateMove then runs later from the handler's queue instead of inside this call.
     */
    public void sendMoveAnimation (boolean isfwd, Move lastMove, String fen, boolean pendingAnimation) {
        Log.d (TAG, "set animation info isForward " + isfwd + " lastmove " + lastMove + " fen " + fen);
        this.pendingAnimation = pendingAnimation;
        Message m = Message.obtain (moveHandler, 1);
        m.obj = lastMove;
        Bundle b = new Bundle ();
        b.putBoolean ("isfwd", isfwd);
        b.putString ("fen", fen);
        m.setData (b);
        moveHandler.sendMessage (m);
    }

    /**
     * Needs the paints from drawUI. setAlpha must follow setColor, because setColor replaces the
     * alpha with the one in the parsed colour. The background paint is also replaced here with a
     * dithering one.
     */
    public void updateHighlightColors () {
        String c = getSquareHighlightColor ();
        cursorPaint.setColor (Color.parseColor (c));
        selectedPaint.setColor (Color.parseColor (c));
        arrowPaint.setColor (Color.parseColor(c));
        arrowPaint.setAlpha (160);
        arrowPaint.setStrokeCap(Paint.Cap.ROUND);
        legalMovePaint.setColor (Color.parseColor(c));
        boardPaint = new Paint (Paint.DITHER_FLAG);
    }

    /**
     * x and y are pixel positions with y at the bottom edge, as drawPiece expects.
     */
    void drawDraggedPiece (Canvas g, int x, int y, int piece) {
        drawPiece (g, x, y, piece);
    }

    protected void logMessage (String message){
        Log.d(TAG, message);
    }

    @Override
    public void hideCursor() {
        Log.d(TAG, "hide cursor invalidate");
        hasCursor = false;
        invalidate();
    }

    /**
     * The array is kept by reference, and onAnimationStart writes zeros into it to hide moving
     * pieces, so the caller's array is changed too.
     */
    @Override
    public void setBoard(byte[] board) {
        this.board = board;
        invalidate();
    }

    /**
     * Passing -1 for either coordinate hides the cursor. A real square always clears the selection
     * and the selected square, and takes the fade start from cursorFade.
     */
    @Override
    public void setCursor(int x, int y) {
        hasSelection = false;
        if (x != -1 && y != -1) {
            selectedX = -1;
            selectedY = -1;
            fromX = x;
            fromY = y;
            hasCursor = true;
            if (cursorFade) {
                cursorAlpha = 0;
                cursorFade = false;
            } else {
                cursorAlpha = 255;
            }
            cursorPaint.setAlpha (cursorAlpha);
        } else {
            hasCursor = false;
        }
        invalidate();
    }

    @Override
    public boolean dispatchHoverEvent(MotionEvent event) {
        // The accessibility helper gets the event first; the default handling runs only when the
        // helper is absent or does not consume it.
        androidx.customview.widget.ExploreByTouchHelper helper = hoverListener;
        if (helper != null && helper.dispatchHoverEvent(event)) {
            return true;
        }
        return super.dispatchHoverEvent(event);
    }

    /**
     * The cursor and the selection are set independently; -1 in either coordinate of a pair turns
     * that highlight off without changing its stored square.
     */
    public void setHighlightSquares(int selectedX, int selectedY, int fromX, int fromY) {
        if (fromX != -1 && fromY != -1) {
            this.fromX = fromX;
            this.fromY = fromY;
            hasCursor = true;
        } else {
            hasCursor = false;
        }
        if (selectedX != -1 && selectedY != -1) {
            this.selectedX = selectedX;
            this.selectedY = selectedY;
            hasSelection = true;
        } else {
            hasSelection = false;
        }
        invalidate();
    }

    /**
     * Returns the smaller display side, or 300 when the context is not an Activity and the cast
     * throws.
     */
    private int getWindowSize () {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        int windowSize = 300;
        try {
            ((Activity) getContext()).getWindowManager().getDefaultDisplay()
                    .getMetrics(displayMetrics);

            int mWidth = displayMetrics.widthPixels;
            int mHeight = displayMetrics.heightPixels;
            int minRes = mWidth;
            if (mHeight < mWidth) {
                minRes = mHeight;
            }

            windowSize = minRes;
        } catch (ClassCastException cce) {
            // not hosted by an activity, keep the fallback size
        }

        return windowSize;
    }

    /**
     * Plain colours return their own index; a textured colour returns its offset past
     * AppConstants.boardColors, e.g. with N plain colours, colour N + 2 gives 2.
     */
    protected int getColorIndex () {
        int index = color;
        if (textured) {
            index = color - AppConstants.boardColors.length;
        }

        return index;
    }

    public boolean getDrawCoordinates() {
        return drawCoordinates;
    }

    protected String getSquareHighlightColor() {
        String highlight;
        if (textured) {
            highlight = textureHighlightColors [getColorIndex ()];
        } else {
            highlight = defaultHighlightColor;
        }

        return highlight;
    }

    /**
     * The preference is stored as a decimal string; Integer.parseInt throws NumberFormatException
     * if the stored value is not one.
     */
    public int getHighlightSquarePref (Context c, int defaultColor) {
        String colorString = String.valueOf (defaultColor), colorPref;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
        colorPref = prefs.getString("key_sq_highlight", colorString);
        int color = Integer.parseInt (colorPref);
        return color;
    }

    /**
     * Inset by one pixel on every side so that outlines of neighbouring squares do not overlap.
     */
    protected void drawSquareOutline(Canvas c, Paint p, int x, int y) {
        c.drawRect (x * squareSize + 1, y * squareSize + 1,
                (x + 1) * squareSize - 1, y * squareSize + squareSize - 1, p);
    }

    /**
     * Forces a square whose side is a multiple of 8, e.g. 1003x1300 gives size 125 and a 1000x1000
     * view. If one measured side is 0, the other alone decides.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int size;

        size = Math.min(getMeasuredWidth() / 8, getMeasuredHeight() / 8);
        System.out.println("baseboardview onmeasure, size " + size);
        Log.d(TAG, "onMeasure: baseboard measure size " + size + " measured w " + getMeasuredWidth() + " h " + getMeasuredHeight() + " mDimensionListener " + dimensionListener);
        if (getMeasuredHeight() == 0) {
            size = getMeasuredWidth() / 8;
        } else if (getMeasuredWidth() == 0) {
            size = getMeasuredHeight() / 8;
        }
        System.out.println(TAG + "baseboardview onmeasure, size " + size);
        setMeasuredDimension(size * 8, size * 8);

        // Read after setMeasuredDimension, so both values are the squared size.
        boardWidth = getMeasuredWidth();
        boardHeight = getMeasuredHeight();


        if (dimensionListener != null) {
            dimensionListener.onDimensionsChanged(boardHeight + 2 * borderWidth, boardWidth);
        }
    }

    /**
     * The first call builds the bitmap and drawable through createBoardBitmap. Later calls keep
     * both and repaint at the new square size, and setBounds in drawBoardBackground stretches the
     * existing drawable to fit.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        Log.d(TAG, "onsizechanged w " + w + " h " + h + " oldw " + oldw + " oldh " + oldh + " minitboarddone " + boardInitialized + " drawcoord " + drawCoordinates);
        boardWidth = w;
        boardHeight = h;
        if (!boardInitialized) {
            createBoardBitmap(w, h);
            boardInitialized = true;
        } else {
            Canvas c = new Canvas(boardBitmap);
            updateSquareSize();
            drawBoardBackground(c, color);
            if (drawCoordinates) {
                drawCoordinates(c);
            }
        }
    }

    /**
     * theta is the direction from the start to the tip; adding PI points it back along the shaft,
     * and the two wings of length squareSize / 3 spread by angle on each side. For a shaft
     * pointing right, theta becomes PI and the wings go back up-left and down-left. The path's
     * current point must already be the tip, because the first lineTo starts from it.
     */
    public void addArrowHead(Path p, int x, int y, int startX, int startY) {
        double theta = Math.atan2(y - startY, x - startX);
        int length = squareSize/3;
        theta += Math.PI;

        // about pi / 7 on each side of the shaft
        double angle = 0.4487989505128276;
        p.lineTo((float) (x + length * Math.cos(theta + angle)), (float) (y + length * Math.sin(theta + angle)));

        p.moveTo (x, y);
        p.lineTo((float) (x + length * Math.cos(theta - angle)), (float) (y + length * Math.sin(theta - angle)));
    }

    @Override
    public boolean performClick () {
        logBoardEvent("perform click");
        return super.performClick ();
    }

    /**
     * The y passed on is the bottom edge of the square, (y + 1) * squareSize, which serves as the
     * text baseline or image bottom. The animated copy is drawn last, so it appears above the
     * static pieces.
     */
    public void drawPieces (Canvas g, byte[] board) {
        int sq = 0;
        for (int y = 0; y < 8; y++) {
            for (int x = 0; x < 8; x++) {
                sq = y * 8 + x;

                int xDraw = x * squareSize;
                if (board != null) {
                    drawPiece(g, xDraw, (y + 1) * squareSize, board[sq]);
                } else {
                	logMessage ("board is null");
	            }
            }
        }

        animInfo.drawAnimation (g);
    }

    /**
     * boardDrawable must exist, since it is drawn first. On plain boards each square is then
     * painted over it, light where x and y have the same parity, so the top-left square (0, 0) is
     * light.
     */
    public void drawBoardBackground (Canvas c, int type) {
        Log.d(TAG, "drawBoardBackground isTextured " + textured);

        boolean isSpecial;
        isSpecial = isSpecialColor (type);
        // the board is always drawn from the textured drawable
        if (1!=0) {
            int right = boardWidth;
            int bottom = boardHeight;
            boardDrawable.setBounds(0, 0, right, bottom);
            boardDrawable.draw(c);
            Log.d(TAG, "board drawable right " + right + " bottom " + bottom + " msquaresize " + squareSize);
        } else if (isSpecial) {
            drawGrid(c);
        }

        if (!textured) {
            for (int y = 0; y < 8; y++) {
                for (int x = 0; x < 8; x++) {
                    int xDraw = x * squareSize;
                    int yDraw = y * squareSize;
                    // Colour 5 fills only the light squares with AppConstants.squareColors[5] and
                    // leaves the dark squares showing the layer beneath.
                    if (isSpecial) {
                        if ((y & 1) == (x & 1)) {
                            fillPaint.setColor(Color.parseColor(AppConstants.squareColors[5]));
                            c.drawRect(xDraw, yDraw, xDraw + squareSize, yDraw + squareSize, fillPaint);
                        }
                    } else {
                        fillPaint.setColor((y & 1) == (x & 1) ? lightSquare : darkSquare);
                        c.drawRect(xDraw, yDraw, xDraw + squareSize, yDraw + squareSize, fillPaint);
                    }
                }
            }
        }
    }

    private void drawGrid(Canvas c) {
        fillPaint.setColor(Color.parseColor(AppConstants.squareColors[5]));
        c.drawRect(0, 0, squareSize * 8, squareSize * 8, fillPaint);

        int y1 = squareSize;
        int h = y1 * 8;
        int inc;
        double diag = (double) (y1 * y1 + y1 * y1);
        diag = Math.sqrt(diag);
        inc = (int) (diag / strokeLines);
        fillPaint.setColor(darkSquare);
        fillPaint.setStrokeWidth(fritzStrokeWidth);

        int x1 = 0;
        int x2 = y1;
        int y2 = 0;
        while (y2 < h || x1 < h) {
            float[] points = {x1, y1, x2, y2};
            c.drawLines(points, fillPaint);
            if (y1 > h) {
                x1 = x1 + inc;
                y2 = y2 + inc;
            } else {
                x2 = x2 + inc;
                y1 = y1 + inc;
            }
        }
    }

   /**
    * Uses getHeight, so it draws correctly only after layout. File letters sit on the bottom row
    * with the baseline at h - 1, each placed near the right edge of its column: with squareSize
    * 100 and text size 25, the first letter starts at 100 - 12.5 - 2 = 85.5. Rank numbers sit at
    * the left edge, a quarter square below the top of each row.
    */
   public void drawCoordinates(Canvas c) {
        Log.d (TAG, "drawing coordinates, isflipped " + flipped);
        int h = getHeight();
        int linesLeftOffset = 0;

        Rect bounds = new Rect();
        String text = "h";
        coordinatePaint.getTextBounds(text, 0, 0, bounds);

        float offset = coordinatePaint.getTextSize() / 2f;


        // Flipped boards run the files from h to a and the ranks from 1 to 8, top to bottom.
        if (flipped) {
            int startCharcode = 'h';
            int endCharcode = 'a';
            for (int xX = 1, i = startCharcode; i >= endCharcode; i--, xX++) {
                c.drawText(String.valueOf((char) i), squareSize * xX - offset - 2, h - 1, coordinatePaint);
            }

            for (int yY = 0, i = 1; i <= 8; i++, yY++) {
                c.drawText(String.valueOf(i), linesLeftOffset, (float) (yY * squareSize + (squareSize * 0.25)), coordinatePaint);
            }
        } else {
            int startCharcode = 'a';
            int endCharcode = 'h';
            for (int xX = 1, i = startCharcode; i <= endCharcode; i++, xX++) {
                c.drawText(String.valueOf((char) i), squareSize * xX - offset - 2, h - 1, coordinatePaint);
            }

            for (int yY = 0, i = 8; i >= 1; i--, yY++) {
                c.drawText(String.valueOf(i), linesLeftOffset, (float) (yY * squareSize + (squareSize * 0.25)), coordinatePaint);
            }
        }
    }

    public boolean isSpecialColor (int type) {
        boolean special = false;
        if (type == 5) {
            special = true;
        }

        return special;
    }

    public void recycleBoardBitmap () {
    }

    /**
     * Holds up to two pieces that move together: piece2 above 0 enables the second. The from
     * values are board squares. The to values start as board squares and are overwritten with
     * pixel positions, left edge and bottom edge, by each animator update.
     */
    protected final class AnimInfo {
        int piece = -1; // -1: nothing to animate
        int fromX, toX;
        int fromY, toY;
        int piece2 = -1;
        int fromX2, toX2, fromY2, toY2;
        long startTime;

        /**
         * Pixel y uses row + 1 to match the bottom-edge convention of drawPiece. The second pair
         * of properties is added only when piece2 is above 0, and the update listener checks for
         * "x2" before reading it.
         */
        private void startAnimation () {
            int startPixX = squareSize * animInfo.fromX;
            int startPixY = squareSize * (animInfo.fromY + 1);
            int endPixX = squareSize * animInfo.toX;
            int endPixY = squareSize * (animInfo.toY + 1);
            PropertyValuesHolder prop1 = PropertyValuesHolder.ofInt("x1", startPixX, endPixX);
            PropertyValuesHolder prop2 = PropertyValuesHolder.ofInt("y1", startPixY, endPixY);
            com.nineoldandroids.animation.ValueAnimator fi;
            fi = new com.nineoldandroids.animation.ValueAnimator();
            if (animInfo.piece2 > 0) {
                startPixX = squareSize * animInfo.fromX2;
                startPixY = squareSize * (animInfo.fromY2 + 1);
                endPixX = squareSize * animInfo.toX2;
                endPixY = squareSize * (animInfo.toY2 + 1);
                PropertyValuesHolder prop3 = PropertyValuesHolder.ofInt("x2", startPixX, endPixX);
                PropertyValuesHolder prop4 = PropertyValuesHolder.ofInt("y2", startPixY, endPixY);

                fi.setValues(prop1, prop2, prop3, prop4);

            } else {
                fi.setValues(prop1, prop2);
            }

            fi.setInterpolator(new AccelerateDecelerateInterpolator());
            fi.setDuration(pieceAnimationDuration);

            fi.addUpdateListener(new com.nineoldandroids.animation.ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(com.nineoldandroids.animation.ValueAnimator animation) {
                    // Each frame stores the interpolated pixels in the to fields read by
                    // drawAnimation, then requests a redraw.
                    AnimInfo.this.toX = (Integer)  animation.getAnimatedValue("x1");
                    AnimInfo.this.toY = (Integer)  animation.getAnimatedValue("y1");
                    if (animation.getAnimatedValue("x2") != null) {
                        AnimInfo.this.toX2 = (Integer)  animation.getAnimatedValue("x2");
                        AnimInfo.this.toY2 = (Integer)  animation.getAnimatedValue("y2");
                    }

                    invalidate();
                }
            });
            fi.addListener(new com.nineoldandroids.animation.AnimatorListenerAdapter() {

                @Override
                public void onAnimationStart(com.nineoldandroids.animation.Animator animation) {
                    Log.d(TAG, "onAnimationStart");
                    // Zeroing the source squares, index x + 8 * y, stops the static piece from
                    // being drawn beside its moving copy. This class does not restore these
                    // squares afterwards.
                    int sq = animInfo.fromX + 8 * animInfo.fromY;
                    Log.d (TAG, "hide piece at " + sq);
                    board[sq] = 0;
                    if (animInfo.piece2 > 0) { // castling
                        sq = animInfo.fromX2 + 8 * animInfo.fromY2;
                        if (sq > -1) {
                            board[sq] = 0;
                        }
                    }
                }

                @Override
                public void onAnimationEnd(com.nineoldandroids.animation.Animator animation) {
                    Log.d (TAG, "animation end info " + animInfo);
                    if (moveListener!= null) {
                        moveListener.onAnimationFinished(pendingAnimation);
                    }

                    clearAnimInfo ();
                }
            });

            fi.start();
            Log.d(TAG, "animation start");

        }

        /**
         * The -1 guard is what keeps an idle AnimInfo invisible.
         */
        private void drawAnimPiece(Canvas g, int x, int y, int piece) {
            if (piece != -1) {
                BaseBoardView.this.drawPiece (g, x, y, piece);
            }
        }

		/**
		 * Replaces the outer field rather than resetting these fields, so this instance is no
		 * longer the one onDraw reads.
		 */
		void clearAnimInfo() {
            Log.d (TAG, "cleared anim info");
            animInfo = new AnimInfo ();
		}

		public final void drawAnimation (Canvas g) {
			drawAnimPiece (g, toX, toY, piece);

			if (piece2 > 0) {
				drawAnimPiece (g, toX2, toY2, piece2);
			}
		}

        public final void updateTimestamp () {
			System.currentTimeMillis ();
		}
        
		@Override
		public String toString() {
			return "AnimInfo{" +
					"piece=" + piece +
					", fromX=" + fromX +
					", mToX=" + toX +
					", fromY=" + fromY +
					", mToY=" + toY +
					", piece2=" + piece2 +
					", fromX2=" + fromX2 +
					", mToX2=" + toX2 +
					", fromY2=" + fromY2 +
					", mToY2=" + toY2 +
					'}';
		}
    }

    /**
     * With the fade active, each draw adds 20 to the alpha and schedules a redraw of the cursor
     * area, padded by 10 pixels, 50 ms later. Starting from 0, it takes 13 draws (20 * 12 = 240,
     * then 260 capped at 255), about 650 ms.
     */
    protected void drawCursor(Canvas c) {
        cursorPaint.setStrokeWidth ((float)(squareSize * 0.05));

        final int left = fromX * squareSize + 1;
        final int top = fromY * squareSize + 1;
        final int right = (fromX + 1) * squareSize - 1;
        final int bottom = fromY * squareSize + squareSize - 1;

        c.drawRect(left, top, right,
                bottom, cursorPaint);
        // fade the cursor in step by step
        if (cursorAlpha < 255) {
            cursorAlpha += 20;
            cursorAlpha = Math.min (cursorAlpha, 255);
            cursorPaint.setAlpha (cursorAlpha);
            postInvalidateDelayed(50, left - 10, top - 10, right + 10, bottom + 10);
            Log.d(TAG, "invalidate cursor");
        }
    }

    /**
     * px is the left edge and py the bottom edge of the target square. Hidden pieces are skipped
     * with only a log line.
     */
    protected void drawPiece(Canvas c, int px, int py, int i) {
        if (isPieceVisible(i, drawPiecesType)) {
            if (BoardUtil.isSpecialPiece(pieceFont)) {
                drawPieceImage(c, px, py, i);
            } else {
                drawPieceText(c, px, py, i);
            }
        } else {
            Log.d(TAG, "told not to draw " + px + " " + py + " piece " + i);
        }
    }

    /**
     * Each piece is two glyphs drawn at the same point: the first in white, the second in black.
     * White pieces draw both; black pieces draw only the second, first as a grey stroke outline
     * and then filled.
     */
    private void drawPieceText (Canvas c, int px, int py, int i) {
        String[] letters = getPieceLetters(i);
        String highlight = letters[0];
        String letter = letters[1];
        Paint p;

        // The highlighted piece skips the centring, and its black glyph is drawn blue. The colour
        // is restored right away because blackPiecePaint is shared with every other piece.
        if (i == highlightedPiece) {
            if (letters [0] != null) {
                c.drawText(highlight, px, py, whitePiecePaint);
            }
            if (letter != null) {
                int origColor = blackPiecePaint.getColor();
                blackPiecePaint.setColor(Color.BLUE);
                c.drawText(letter, px, py, blackPiecePaint);
                blackPiecePaint.setColor (origColor);
            }
        } else {
            boolean isBlackPiece;
            isBlackPiece = !BoardUtil.isWhite(i);

            // Centring is measured with the paint that will draw the glyph, because black pieces
            // use a smaller text size.
            p = isBlackPiece ? blackFillPaint : blackPiecePaint;


            if (letter != null && letter.length() > 0) {
                // Moves right by half the spare width and raises the baseline by half the spare
                // height. An empty square (code 0) has "" glyphs and skips this step.
                float[] offset = getCenteredTextOffset(p, letter, squareSize, squareSize);
                px += offset[0];
                py -= offset[1];
            }

            if (isBlackPiece) {

                if (letter != null && letter.length() > 0) {
                    c.drawText(letter, px, py, outlinePaint);
                    c.drawText(letter, px, py, blackFillPaint);
                }
            } else {
                if (highlight != null) {
                    c.drawText(highlight, px, py, whitePiecePaint);
                }
                if (letter != null) {
                    c.drawText(letter, px, py, blackPiecePaint);
                }
            }

        }
    }

    /**
     * dest is one square, shifted so that its bottom edge lies on py. Codes without an image,
     * including 0, give index -1 and draw nothing.
     */
    private void drawPieceImage(Canvas c, int px, int py, int i) {
        Paint p = whitePiecePaint;
        int pIndex = getPieceIndex(i);
        if (pIndex != -1) {
            Log.d(TAG, "image font size " + p.getTextSize());

            Rect dest = new Rect(0, 0, squareSize, squareSize);
            dest.offset(px, py - squareSize);

            c.drawBitmap(pieceBitmaps[pIndex], null, dest, p);
        }
    }

    /**
     * Every highlight needs hasCursor. Type 0 also outlines the selection when there is one; type
     * 2 draws nothing unless a selection exists.
     */
    protected void drawHighlights(Canvas c) {
        Log.d(TAG, "highlight squares, drawCursor " + hasCursor + " type " + highlightType);
        if (hasCursor) {
            switch (highlightType) {
                case 0: // square outline
                    drawCursor (c);
                    if (hasSelection) {
                        selectedPaint.setStrokeWidth((float) (squareSize * 0.05));
                        drawSquareOutline (c, selectedPaint, selectedX, selectedY);
                    }
                    break;
                case 1: // arrow
                    drawMoveArrow (c, selectedX, selectedY, fromX, fromY);
                    break;
                case 2: // both squares outlined
                    if (hasSelection) {
                        drawSquareOutline(c, highlightPaint, fromX, fromY);
                        drawSquareOutline(c, highlightPaint, selectedX, selectedY);
                    }
                    break;
            }
        }
    }

    /**
     * The arrow runs from the selected square's centre towards the cursor square's centre. Without
     * a selection, or when both are the same square, only the cursor outline is drawn.
     */
    private void drawMoveArrow(Canvas c, int selectedX, int selectedY, int fromX, int fromY) {
        if ((selectedX == -1 && selectedY == -1) || (selectedX == fromX && selectedY == fromY)) {
            drawCursor (c);
        } else {
            arrowPath.reset ();
            int halfSquare = squareSize / 2;
            arrowPaint.setStrokeWidth ((float)(squareSize * 0.15));
            int x1 = (selectedX + 1) * squareSize - halfSquare;
            int y1 = (selectedY + 1) * squareSize - halfSquare;
            int x2 = (fromX + 1) * squareSize - halfSquare;
            int y2 = (fromY + 1) * squareSize - halfSquare;

                // Example with squareSize 80, selection (0, 7) and cursor (0, 5): start (40, 600)
                // and centre (40, 440). The x values are equal and y1 > y2, so yinc is 1 and the
                // tip moves 20 pixels back to (40, 460). A diagonal move pulls both axes back by
                // 20.
                arrowPath.moveTo (x1, y1);
                int xAdjustment = 0;
                int yAdjustment = 0;
                int xinc, yinc;

                if (y1 > y2) {
                    yinc = 1;
                } else {
                    yinc = -1;
                }
                if (x1 > x2) {
                    xinc = 1;
                } else {
                    xinc = -1;
                }

                // pull the tip back towards the start so the head does not cover the piece
                if (x1 == x2 || y1 == y2) {
                    if (x1 == x2) {
                        yAdjustment = yinc * (halfSquare / 2);
                    }
                    if (y1 == y2) {
                        xAdjustment = xinc * (halfSquare / 2);
                    }
                } else {

                    xAdjustment = xinc * (halfSquare / 2);
                    yAdjustment = yinc * (halfSquare / 2);
                }

                arrowPath.lineTo (x2 + xAdjustment, y2 + yAdjustment);

                addArrowHead (arrowPath, x2 + xAdjustment, y2 + yAdjustment, x1, y1);
            c.drawPath (arrowPath, arrowPaint);
        }
    }

    /**
     * Runs from init, so these paints exist before updateHighlightColors or setCursor use them.
     * Their highlight colours are set later by updateHighlightColors.
     */
    private void drawUI () {
        Log.d(TAG, "drawUI");
        initPieceFonts ();
        cursorPaint = new Paint ();
        cursorPaint.setStyle(Paint.Style.STROKE);
        cursorPaint.setAntiAlias(true);
        selectedPaint = new Paint ();
        selectedPaint.setStyle(Paint.Style.STROKE);
        selectedPaint.setAntiAlias(true);

        highlightPaint = new Paint ();
        highlightPaint.setColor (Color.parseColor ("#FFE400E4"));
        highlightPaint.setStyle(Paint.Style.STROKE);
        highlightPaint.setAntiAlias(true);

        arrowPaint = new Paint();
        arrowPaint.setStyle(Paint.Style.STROKE);
        arrowPaint.setAntiAlias(true);
        coordinatePaint = new Paint();
        coordinatePaint.setColor (Color.BLACK);
        coordinatePaint.setStyle(Paint.Style.FILL);
        coordinatePaint.setAntiAlias(true);

        legalMovePaint = new Paint();
        legalMovePaint.setStyle(Paint.Style.FILL);
        legalMovePaint.setAntiAlias(true);
    }

    /**
     * All four paints share one typeface. Text sizes are set only when squareSize is already
     * known; otherwise updateSquareSize sets them after layout.
     */
    private void initPieceFonts() {
        final Typeface tf = TypefaceCache.loadTypeface(getContext(), AppConstants.pieceFonts[pieceFont]);

        outlinePaint = new Paint();
        outlinePaint.setAntiAlias(true);
        outlinePaint.setTypeface(tf);
        outlinePaint.setColor(Color.parseColor("#bab9b9"));
        outlinePaint.setStyle(Paint.Style.STROKE);

        whitePiecePaint = new Paint();
        whitePiecePaint.setAntiAlias(true);
        whitePiecePaint.setTypeface(tf);
        whitePiecePaint.setColor(Color.parseColor("#FFFFFFFF"));

        blackPiecePaint = new Paint();
        blackPiecePaint.setAntiAlias(true);
        blackPiecePaint.setTypeface(tf);
        blackPiecePaint.setColor(Color.parseColor("#FF000000"));
        blackFillPaint = new Paint();
        blackFillPaint.setAntiAlias(true);
        blackFillPaint.setTypeface(tf);
        blackFillPaint.setColor(Color.parseColor("#FF000000"));

        Log.d(TAG, "set piece font " + blackFillPaint.getTextSize() + " msquaresize " + squareSize);
        if (squareSize > 0) {
            setPieceSize (squareSize);
        }

    }

    /**
     * Maps codes 16 down to 11 onto 0..5 and 26 down to 21 onto 6..11, the slot order of
     * pieceBitmaps; any other code gives -1.
     */
    public static int getPieceIndex(int i) {
            int index;
    
    		index = -1;
    		switch (i) {
    		case 16:
    			index = 0;
    			break;
    		case 15:
    			index = 1;
    			break;
    		case 14:
    			index = 2;
    			break;
    		case 13:
    			index = 3;
    			break;
    		case 12:
    			index = 4;
    			break;
    		case 11:
    			index = 5;
    			break;
        case 26:
            index = 6;
            break;
        case 25:
            index = 7;
            break;
        case 24:
            index = 8;
            break;
        case 23:
            index = 9;
            break;
        case 22:
            index = 10;
            break;
        case 21:
            index = 11;
            break;
        }
		return index;
	}

    /**
     * Returns the font glyphs of a piece: the first is drawn in white, the second in black.
     */
    public static String[] getPieceLetters (int piece) {
        String lowerCase = "e";
        String higherCase = "o";

        // Code 0 returns two empty strings, and unknown codes return two nulls; drawPieceText
        // checks for both.
        if (piece != 0) {
            switch (piece) {

                case 11:
                    lowerCase = "o";
                    higherCase = "p";
                    break;
                case 12:
                    lowerCase = "j";
                    higherCase = "n";
                    break;
                case 13:
                    lowerCase = "i";
                    higherCase = "b";
                    break;
                case 14:
                    lowerCase = "h";
                    higherCase = "r";
                    break;
                case 15:
                    lowerCase = "g";
                    higherCase = "q";
                    break;
                case 16:
                    lowerCase = "e";
                    higherCase = "k";
                    break;
                case 21:
                    lowerCase = "p";
                    higherCase = "o";
                    break;
                case 22:
                    lowerCase = "j";
                    higherCase = "m";
                    break;
                case 23:
                    lowerCase = "i";
                    higherCase = "v";
                    break;
                case 24:
                    lowerCase = "h";
                    higherCase = "t";
                    break;
                case 25:
                    lowerCase = "g";
                    higherCase = "w";
                    break;
                case 26:
                    lowerCase = "e";
                    higherCase = "l";
                    break;
                default:
                    lowerCase = null;
                    higherCase = null;
                    break;
            }

        } else {
            lowerCase = "";
            higherCase = "";
        }

        return new String[] {lowerCase, higherCase};
    }

    /**
     * Empty squares always count as visible. Type 0 hides every piece, 2 shows only white, 3 shows
     * only black, and any other value, including the default 1, shows all.
     */
    private boolean isPieceVisible(int piece, int drawPiecesType) {
        if (piece == 0) {
            return true;
        }
        if (drawPiecesType == 0) {
            return false;
        }
		boolean isWhitePiece = BoardUtil.isWhite(piece);

		if (drawPiecesType == 2 && !isWhitePiece) {
            return false;
        }

        return drawPiecesType != 3 || !isWhitePiece;
    }

    public void setDrawPiecesType(int drawPiecesType) {
        this.drawPiecesType = drawPiecesType;
    }

    private float[] getCenteredTextOffset(Paint p, String text, int squareSizex, int squareSizey) {
        Rect r = new Rect(0, 0, squareSizex, squareSizey);
        RectF bounds = new RectF(r);
        bounds.right = p.measureText(text, 0, 1);
        bounds.bottom = p.descent() - p.ascent();
        float[] coords = {0, 0};
        coords[0] = (r.width() - bounds.right) / 2.0f;
        coords[1] = (r.height() - bounds.bottom) / 2.0f;

        return coords;
    }

    /**
     * Negative values become 100, values from 1 to 250 are kept, and 0 or anything above 250
     * becomes 250.
     */
    public void setPieceAnimationDuration(int delay) {
        Log.d (TAG, "set piece duration " + delay);
        if (delay < 0) {
            pieceAnimationDuration = 100;
        } else if (delay > 0 && delay <= 250) {
            pieceAnimationDuration = delay;
        } else {
            Log.d(TAG, "ignoring piece animation delay " + delay + " mPieceAnimationDelay " + pieceAnimationDuration);
            pieceAnimationDuration = 250;
        }

        Log.d (TAG, "piece anim delay " + pieceAnimationDuration);
    }

    public void setCursorFade(boolean cursorFade) {
        this.cursorFade = cursorFade;
    }

    @Override
    public int getBorderWidth() {
        return borderWidth;
    }

    /**
     * drawUI must run before anything that touches the paints. The fill and stroke styles are set
     * here because those two paints are created in field initialisers.
     */
    private void init(Context context) {
        this.context = context;
        moveHandler = new MoveHandler (Looper.getMainLooper(), this);
        borderWidth = (int) context.getResources().getDimension(R.dimen.board_border);

        strokeLines = context.getResources().getInteger(R.integer.stroke_lines);
        fritzStrokeWidth = context.getResources().getInteger(R.integer.fritz_stroke_width);

        drawUI();

        fillPaint.setStyle(Paint.Style.FILL);
        strokePaint.setStyle(Paint.Style.STROKE);
        Log.d(TAG, "new baseboard view");

        loggingEnabled = ServerLogger.isLoggingEnabled(context);
    }

    /**
     * Entries get the prefix "BBV " so they can be told apart in the shared log.
     */
    private void logBoardEvent(String message) {
        if (loggingEnabled) {
            ServerLogger.getInstance().appendLog("BBV " + message);
        }
    }

    /**
     * A thin line, 5% of a square wide, between the two square centres; nothing is drawn when they
     * are the same square. It sets its own stroke width because drawMoveArrow uses the same paint
     * with a wider one.
     */
    private void drawArrow(Canvas c) {
        logMessage("drawArrow x " + fromX + " y " + fromY + " destX " + toX + " destY " + toY);

        if (fromX != toX || fromY != toY) {
            int halfSquare = squareSize / 2;
            arrowPaint.setStrokeWidth((float) (squareSize * 0.05));

            int x1 = (fromX + 1) * squareSize - halfSquare;
            int y1 = (fromY + 1) * squareSize - halfSquare;
            int x2 = (toX + 1) * squareSize - halfSquare;
            int y2 = (toY + 1) * squareSize - halfSquare;
            c.drawLine(x1, y1, x2, y2, arrowPaint);
        }
    }

    @Override
    public void setColor(int c) {
        Log.d (TAG, "setcolor " + c);
        // recycleBoardBitmap has an empty body, so this check currently has no effect.
        if (boardBitmap != null && color != c) {
            recycleBoardBitmap();
        }
        // Indices past the plain colours plus the textures fall back to colour 0.
        if (c >= AppConstants.darkSquareColors.length + boardTextures.length) {
            c = 0;
        }
        color = c;
        if (color < AppConstants.darkSquareColors.length) {
            darkSquare = AppConstants.darkSquareColors [color];
            lightSquare = AppConstants.lightSquareColors[color];
	        textured = false;
        } else {
            textured = true;
        }
        // Does nothing until the view has a size, because createBoardBitmap ignores zero
        // dimensions.
        createBoardBitmap(boardWidth, boardHeight);
        updateHighlightColors();
    }

    /**
     * Plain colours index AppConstants.borderColors directly; textured ones go through
     * getColorIndex.
     */
    public String getBorderColor() {
        Log.d(TAG, "getborder color, istexture " + textured + " currcolor " + color);
        String colorNum;
        if (textured) {
            int index = getColorIndex();
            colorNum = textureBorderColors [index];
        } else {
            colorNum = AppConstants.borderColors[color];
        }
        return colorNum;
    }

    public String getVeryLightColor () {
        Log.d(TAG, "getlight color, istexture " + textured + " currcolor " + color);
        String colorNum;
        if (textured) {
            int index = getColorIndex();
            colorNum = textureLightColors[index];
        } else {
            colorNum = AppConstants.veryLightColors[color];
        }
        return colorNum;
    }

    /**
     * Neither this setter nor setDrawArrow redraws. Coordinate labels already painted in the
     * background change only when the bitmap is next rebuilt or repainted.
     */
    @Override
    public void setFlipped(boolean flipped) {
        this.flipped = flipped;
    }

    @Override
    public void setDrawArrow (boolean drawArrow) {
        this.showArrow = drawArrow;
    }

    /**
     * Applies the next time the background is built or repainted in createBoardBitmap or
     * onSizeChanged.
     */
    public void setDrawCoordinates (boolean drawCoordinates) {
        if (drawCoordinates != this.drawCoordinates) {
            recycleBoardBitmap ();
        }
        this.drawCoordinates = drawCoordinates;
    }

    public int getColor() {
        return color;
    }

    /**
     * When MainUtil.isCsepieEnabled returns true, font 5 replaces the requested one. The piece
     * style is switched at once, but nothing is redrawn here.
     */
    public void setFont (int font) {
        boolean forceEnabled = MainUtil.isCsepieEnabled (context);
        Log.d (TAG, "cannot see pieces pref " + forceEnabled);
        if (forceEnabled) {
            font = 5;
        }
        pieceFont = font;
        if (BoardUtil.isSpecialPiece(pieceFont)) {
            setImagePieceStyle(AppConstants.pieceImages);
        } else {
            initPieceFonts();
        }
    }

    /**
     * Image mode sizes only whitePiecePaint. Glyph mode also sets the coordinate text to a quarter
     * of the size. For example, squareSize 100 with font 2 gives coordinates 25, glyph size 94,
     * stroke (int) 4.23 = 4, and 90 for the black fill and outline.
     */
    public void setPieceSize(float size) {
        if (BoardUtil.isSpecialPiece(pieceFont)) {
            whitePiecePaint.setTextSize(size);
        } else {
            coordinatePaint.setTextSize(size / 4.0f);
            if (pieceFont >= 1) {
                size -= 6;
            }
            whitePiecePaint.setTextSize(size);
            blackPiecePaint.setTextSize(size);
            pieceStrokeWidth = (int) ((size) * .045);
            outlinePaint.setStrokeWidth (pieceStrokeWidth);

            float newSize = size - pieceStrokeWidth;
            blackFillPaint.setTextSize(newSize);
            outlinePaint.setTextSize(newSize);
            Log.d(TAG, "set piece size white " + size + " blackpiece size " + newSize);
        }
    }

    /**
     * whitePiecePaint is rebuilt without a typeface. Every image resource is decoded at its own
     * size, and drawPieceImage scales it to a square when drawing.
     */
    private void setImagePieceStyle(int[] pieceThemes) {
        whitePiecePaint = new Paint();
        whitePiecePaint.setAntiAlias(true);
        whitePiecePaint.setColor(Color.parseColor("#FFFFFFFF"));
        Log.d(TAG, "set image piece style " + blackFillPaint.getTextSize() + " msquaresize " + squareSize);
        if (squareSize > 0) {
            setPieceSize (squareSize);
        }

        pieceBitmaps = new Bitmap[pieceThemes.length];
        for (int i = 0; i < pieceThemes.length; i++) {
            int resourceId = pieceThemes[i];
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), resourceId);

            pieceBitmaps[i] = bitmap;
        }
    }

    public void setSquareHighlightType(int squareHighlightType) {
        Log.d(TAG, "set square highlight type, invalidate");
        this.highlightType = squareHighlightType;
        invalidate();
    }

    public int getSquareHighlightType() {
        return highlightType;
    }

    /**
     * The assignment inside the call makes the new size both the stored squareSize and the piece
     * size, e.g. 1000x900 gives 112.
     */
    protected void updateSquareSize() {
        setPieceSize(squareSize = Math.min(boardWidth / 8, boardHeight / 8));
        logMessage("msquaresize " + squareSize + " width " + boardWidth + " height " + boardHeight);
    }

    /**
     * Lets the next animateMove animate a FEN equal to the last one.
     */
    public void clearLastFen() {
        lastFen = null;
    }

    /**
     * hasLegalMoves is never reset here, so the dots stay on until this view is given another
     * array.
     */
    public void setLegalMoves(int[] legalMoves) {
        hasLegalMoves = true;
        this.legalMoves = legalMoves;
        Log.d(TAG, "set legal moves, invalidate");

        invalidate();
    }

    /**
     * Each entry is turned into board coordinates by PgnNotation.squareCoords, taking flipping
     * into account, and drawn as a filled dot at the square centre, radius 12% of the square (12
     * pixels for squareSize 100).
     */
    private void drawLegalMoves(Canvas c, int[] legalMovesArray) {
        if (legalMovesArray != null) {
            int len = legalMovesArray.length;
            int r = (int) (squareSize * 0.12);
            int offset = (squareSize / 2);
            int x, y;
            int[] xy;
            for (int i = 0; i < len; i++) {
                xy = PgnNotation.squareCoords (legalMovesArray [i], flipped);
                x = xy [0]*squareSize + offset;
                y = xy [1]*squareSize + offset;
                c.drawCircle(x, y, r, legalMovePaint);
            }
        }
    }

    /**
     * Picks the texture from boardTextures by getColorIndex, which on a plain board is the colour
     * index itself. The resource is decoded subsampled, then scaled to fit w x h. The intermediate
     * bitmap is recycled only when the scaling returned a different object.
     */
    protected void createDefaultBoardDrawable(int w, int h) {
        if (w > 0 && h > 0) {
            Log.d(TAG, "createBoardDrawable canvas width " + w + " height " + h);
            int boardTexture = boardTextures[getColorIndex()];
            String bitmapKey1 = boardTexture + "-" + w;
            BitmapDrawable bd = getCachedDrawable(String.valueOf(bitmapKey1));
            Log.d (TAG, "createBoardDrawable: bd = " + bd);
            if (bd != null) {
                boardDrawable = bd;
            } else {
                Bitmap b = ImageUtil.decodeScaledResource(getResources(), boardTexture,
                        w, h, ImageUtil.ScalingLogic.FIT);

                Bitmap scaled = ImageUtil.createScaledBitmap(b, w, h, ImageUtil.ScalingLogic.FIT, true);
                boardDrawable = new BitmapDrawable(getResources(), scaled);

                if (imageCache != null) {
                    imageCache.put(String.valueOf(bitmapKey1), boardDrawable);
                    throw null;
                }
                if (b != scaled && b != null && !b.isRecycled()) {
                    b.recycle();
                }
            }
        }
    }

    /**
     * A texture id of 0 defers to the colour-based default; any other value is used as the
     * drawable resource id, with the same decode, scale and recycle steps.
     */
    protected void createBoardDrawable(int w, int h, int selectedTexture) {
        if (w > 0 && h > 0) {
            Log.d (TAG, "createBoardDrawable canvas width " + w + " height " + h);
            if (selectedTexture == 0) {
                createDefaultBoardDrawable (w, h);
            } else {
                String bitmapKey1 = selectedTexture + "-" + w;
                BitmapDrawable bd = getCachedDrawable(String.valueOf(bitmapKey1));
                Log.d(TAG, "createBoardDrawable: bd = " + bd);
                if (bd != null) {
                    boardDrawable = bd;
                } else {
                    Bitmap b = ImageUtil.decodeScaledResource(getResources(), selectedTexture,
                            w, h, ImageUtil.ScalingLogic.FIT);

                    Bitmap scaled = ImageUtil.createScaledBitmap(b, w, h, ImageUtil.ScalingLogic.FIT, true);
                    boardDrawable = new BitmapDrawable(getResources(), scaled);

                    if (imageCache != null) {
                        imageCache.put(String.valueOf(bitmapKey1), boardDrawable);
                        throw null;
                    }
                    if (b != scaled && b != null && !b.isRecycled()) {
                        b.recycle();
                    }
                }
            }

        }
    }

    /**
     * The drawing order decides which layer shows: background, highlights under the pieces, pieces
     * with the animated copy, legal-move dots, arrow, then the dragged piece on top. save and
     * restore bracket the whole sequence, so the rotation does not leak into later drawing on the
     * canvas.
     */
    @Override
    protected void onDraw(Canvas c) {
        if (rotated180) {
            c.save();
            c.rotate(180, getWidth() / 2, getHeight() / 2);
        }
        super.onDraw(c);
        Log.d (TAG, "ondraw canvas " + c + " bitmap " + boardBitmap + " squaresize " + squareSize);
        animInfo.updateTimestamp();
        if (boardBitmap != null) {
            c.drawBitmap(boardBitmap, 0, 0, boardPaint);
        }
        drawHighlights(c);
        drawPieces(c, board);
        if (hasLegalMoves) {
            drawLegalMoves(c, legalMoves);
        }
        if (showArrow) {
            drawArrow(c);
        }
        if (isDragging) {
            drawDraggedPiece(c, dragX, dragY, dragPiece);
        }

        if (rotated180) {
            c.restore();
        }
    }

    public void setMoveListener(MoveListener moveListener) {
        this.moveListener = moveListener;
    }

    public void setDimensionChangeListener(DimensionChangeListener dimensionListener) {
        this.dimensionListener = dimensionListener;
    }

    /**
     * Holds the view through a WeakReference, so a queued message does not keep it alive; if the
     * view has been collected, the message is dropped.
     */
    static class MoveHandler extends Handler {
        private final WeakReference<BaseBoardView> mBoardRef;

        MoveHandler (Looper looper, BaseBoardView boardView) {
            mBoardRef = new WeakReference<BaseBoardView>(boardView);
        }

        @Override
        public void handleMessage (Message m) {
            BaseBoardView boardView = mBoardRef.get();
            Log.d(TAG, "handle message for move animation");
            if (boardView != null) {
                Bundle b = m.getData();
                boolean isForward = b.getBoolean("isfwd");
                Move lastMove = (Move)m.obj;
                String fen = b.getString("fen");
                Log.d(TAG, "handle Message lastmove " + lastMove + " fen " + fen);
                boardView.animateMove (isForward, lastMove, fen);
            }
        }
    }

    /**
     * Nothing happens when the move, the FEN or the current board is missing, or when the FEN
     * equals the last one animated. Otherwise the FEN is recorded, so a repeated request is
     * ignored.
     */
    private void animateMove (boolean isForward, Move lastMove, String fen) {
        Log.d (TAG, "handle move animation " + pieceAnimationDuration + " fen " + fen + " lastanimated fen " + lastFen);
        if (lastMove == null || fen == null || (board == null) || fen.equals(lastFen)) {
            Log.d (TAG, "not animating, last fen " + lastFen + " fen now " + fen);
        } else {
            lastFen = fen;
            byte[] newBoard = PgnNotation.parseSquareBits(fen);
            logMessage("setaniminfo board " + Arrays.toString(newBoard));

            // Rows are reversed on a flipped board so that indices in the parsed position match
            // the drawn layout used by squareCoords.
            if (flipped) {
                newBoard = BoardUtil.flipRows (newBoard);
            }
            int[] start = PgnNotation.squareCoords(lastMove.getFromSquare(), flipped);
            int[] dest = PgnNotation.squareCoords(lastMove.getToSquare(), flipped);

            byte captured = board[dest[1] * 8 + dest[0]];

            // The piece code comes from the parsed position at the move's destination square.
            setupAnimation(start[0], start[1], dest[0], dest[1], newBoard[dest[1] * 8 + dest[0]], isForward, captured);
        }
    }

    /**
     * type is the last digit of the piece code, e.g. 16 and 26 both give 6. A type 6 piece moving
     * two columns also sets up a second piece (14 or 24 by colour) on the same row.
     */
    private void setupAnimation(int x1, int y1, int x2, int y2, byte piece, boolean isForward, byte captured) {
        animInfo.startTime = System.currentTimeMillis();
        animInfo.piece = piece;
        animInfo.piece2 = -1;
        animInfo.fromX2 = animInfo.toX2 = animInfo.fromY2 = animInfo.toY2 = -1;
        if (isForward) {
            animInfo.fromX = x1;
            animInfo.toX = x2;
            animInfo.fromY = y1;
            animInfo.toY = y2;
            int type = piece % 10;
            // a castling king also moves the rook of its colour
            if (type == 6 && x2 - x1 == 2) {
                animInfo.fromX2 = animInfo.toX + 1;
                animInfo.toX2 = animInfo.toX - 1;
                animInfo.fromY2 = animInfo.toY;
                animInfo.toY2 = animInfo.toY;
                animInfo.piece2 = BoardUtil.isWhite(piece) ? 14 : 24;
            } else if (type == 6 && x1 - x2 == 2) {
                animInfo.fromX2 = animInfo.toX - 2;
                animInfo.toX2 = animInfo.toX + 1;
                animInfo.fromY2 = animInfo.toY;
                animInfo.toY2 = animInfo.toY;
                animInfo.piece2 = BoardUtil.isWhite(piece) ? 14 : 24;
            } else {
                animInfo.fromX2 = x2;
                animInfo.toX2 = x2;
                animInfo.fromY2 = y2;
                animInfo.toY2 = y2;
            }
        } else { // previous move
            animInfo.fromX = x2;
            animInfo.toX = x1;
            animInfo.fromY = y2;
            animInfo.toY = y1;
            int type = piece % 10;
            // Backward, the same pairs run in reverse: for 4 to 6 the second piece goes from 5
            // back to 7, and for 4 to 2 it goes from 3 back to 0.
            if (type == 6 && x2 - x1 == 2) {
                animInfo.fromX2 = x2 - 1;
                animInfo.toX2 = x2 + 1;
                animInfo.fromY2 = y2;
                animInfo.toY2 = y2;
                animInfo.piece2 = BoardUtil.isWhite(piece) ? 14 : 24;
            } else if (type == 6 && x1 - x2 == 2) {
                animInfo.fromX2 = x2 + 1;
                animInfo.toX2 = x2 - 2;
                animInfo.fromY2 = y2;
                animInfo.toY2 = y2;
                animInfo.piece2 = BoardUtil.isWhite(piece) ? 14 : 24;
            }
        }

        animInfo.startAnimation();

    }

    /**
     * The height passed in includes both borders; the width does not.
     */
    public interface DimensionChangeListener {
        void onDimensionsChanged (int height, int width);
    }

    /**
     * Called from onAnimationEnd, with the pendingAnimation flag given to sendMoveAnimation, just
     * before AnimInfo is reset.
     */
    public interface MoveListener {
        /**
         * Invoked when a move animation has been finished.
         */
        public void onAnimationFinished (boolean pendingAnimation);

    }



}
