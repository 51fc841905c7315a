/*
 * Draws an 8x8 board view: a coloured frame with a thin inner border, squares painted as solid
 * colours, as a white-and-diagonal-line pattern or from a drawable, pieces drawn as font glyphs or
 * bitmaps, and an optional cursor, selected-square outline, arrow and coordinate labels. onDraw
 * drives each frame: it advances the MoveAnimation clock, recomputes square and border sizes from
 * the view size, reapplies paint colours chosen by boardColor, then draws board, pieces, overlays
 * and labels in that order. setColor picks between the colour-array and drawable board families
 * and setFont picks glyph paints or bitmaps, and the drawing reads that state on the next frame.
 * While a move animates, its destination squares are skipped and the moving pieces are drawn on
 * top, with redraws posted to the main-thread handler about every 20 ms until the end time passes.
 */
package com.dorvinex.common.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

import com.dorvinex.common.util.BoardUtil;

import app.core.AppConstants;
import app.core.MainUtil;
import app.core.R;

import java.util.Arrays;

public class NewBaseBoardView extends ParentBoardView {
    private static final String TAG = NewBaseBoardView.class.getSimpleName();
    /** Square fill and diagonal line paint */
    protected Paint squarePaint = new Paint();
    /** Thick border */
    protected Paint borderPaint = new Paint();
    /** Thin inner border */
    protected Paint tinyBorderPaint = new Paint();

    /**
     * Highlight colour for cursor and selection when the board is drawn from colour arrays rather
     * than a drawable.
     */
    protected static String defaultHighlightColor = "#700202";
    /**
     * Resource id's for zendo drawables
     */

    public static final int boardDrawables[] = { R.drawable.fcwoodmin2 };

    /**
     * Border colours for drawable boards, indexed by getColorIndex just like boardDrawables and
     * highlightColors, so an index must be in range of all three arrays.
     */
    public static final String borderColors[] = { "#653615", "#2c8775", "#884c13", "#312c25", "#53463e", "#a9a8a8",
            "#bd7857", "#81686c", "#363f3e", "#6b2529" };

    public static final String highlightColors[] = { "#ffffff", "#ff0202", "#52d600", "#52d600", "#52d600", "#700202",
            "#52d600", "#ff0202", "#9affff", "#a8cecf", };

    /**
     * Read in this class only by drawCoordinates and isFlipped: it reverses the file and rank
     * labels, while squares and pieces are still laid out in board array order.
     */
    private boolean flipped;
    private final Context context;

    /** BORDER WIDTH IS ALSO BORDER Y OFFSET */
    public int borderWidth;
    public int tinyBorderWidth;
    /**
     * Index into AppConstants.fontNames for the piece typeface; the value 5 switches drawPiece to
     * bitmap images and drawBoard to the diagonal-line pattern.
     */
    public int fontStyle;

    protected int lightSquareColor;
    protected int darkSquareColor;

    /**
     * One-shot flag: when set, the next visible setCursor starts the cursor at alpha 0 and clears
     * the flag, so only that cursor fades in.
     */
    private boolean cursorFade;
    /**
     * True when boardColor lies past the colour arrays, so the squares come from a drawable and
     * the border and highlight colours come from the static arrays above.
     */
    protected boolean useDrawableBoard;

    /**
     * Bitmaps decoded by loadPieceImages; drawPieceImage reads slots 0 to 11, and the field stays
     * null until setFont selects style 5.
     */
    private Bitmap pieceImages[];

    /**
     * Current cursor alpha, 0 to 255; drawCursor raises it by 20 per redraw until it reaches 255.
     */
    private int fadeAlpha;

    protected Paint whitePiecePaint;
    protected Paint blackPiecePaint;

    protected Paint whiteTextPaint;
    protected Paint blackTextPaint;
    protected Paint outlinePaint;

    /**
     * Cursor column and row in squares, not pixels; setCursor with -1 for either hides the cursor
     * without changing these.
     */
    public int cursorX, cursorY; // set to -1 for hidden

    public int squareX, squareY; // highlighted square

    public int destX, destY; // arrow destination

    public Paint moveHintPaint;

    public Paint coordinatePaint;
    /**
     * Read once from integer resources; drawDiagonalPattern divides a square's diagonal by it to
     * get the line spacing and uses fritzStrokeWidth as the line width.
     */
    private final double strokeLines;
    private final int fritzStrokeWidth;

    private Paint arrowPaint;

    protected Paint cursorPaint;

    protected Paint selectPaint;
    public boolean hasCursor, showSquare, arrowEnabled, showCoordinates;

    /**
     * Board colour index: below AppConstants.darkSquareColors.length it selects colour-array
     * entries, otherwise a drawable board (see setColor and getColorIndex).
     */
    private int boardColor = 2;

    /**
     * Bound to the main looper so the redraws posted by MoveAnimation.drawFrame run on the UI
     * thread.
     */
    final private Handler handler;
    protected MoveAnimation animation;

    /**
     * Class used to track state required to implement move animations.
     */
    protected final class MoveAnimation {
        /** Wall-clock (ms) that the animation starts at. <0 when not running. */
        long startTime = -1;

        /** Wall-clock (ms) that the animation ends at. */
        long endTime;

        /** Wall-clock (ms) that the animation frame was drawn at */
        long lastFrameTime;

        /**
         * Piece codes and square coordinates of the main moving piece and of an optional second
         * piece; a piece code of -1 makes drawAnimatedPiece skip that piece.
         */
        int movedPiece;
        int fromCol;
        int fromRow;
        int toCol;
        int toRow;
        int otherPiece;
        int otherFromCol;
        int otherFromRow;
        int otherToCol;
        int otherToRow;

        /** Returns true if the animation has not yet ended. */
        private final boolean isRunning() {
            // startTime -1 marks an idle animation, and lastFrameTime is only set by advanceClock,
            // so the result reflects the last onDraw rather than the current time.
            return startTime >= 0 && lastFrameTime < endTime;
        }

        /** Draws a piece between two squares, interpolated by the given state */
        private void drawAnimatedPiece(Canvas canvas, double state, int fromCol, int fromRow, int toCol, int toRow,
                int movedPiece) {
            if (movedPiece != -1) {
                final int sqsize = squareSize;
                final int sqwidth = sqsize * 8;
                // Offsets that centre the 8-square grid in the view, the same ones drawBoard uses,
                // so a moving piece lines up with the static ones.
                final int translate = (getWidth() - sqwidth) / 2;
                final int tranY = (getHeight() - sqwidth) / 2;
                final int fromx = fromCol * sqsize + translate;
                final int tox = toCol * sqsize + translate;
                // As in drawBoard, y is the bottom edge of the square, which is what drawPiece
                // expects.
                final int fromy = (fromRow + 1) * sqsize + tranY;
                final int toy = (toRow + 1) * sqsize + tranY;

                // Linear interpolation: with sqsize 93, translate 28, fromCol 1, toCol 3 and state
                // 0.5, fromx is 121, tox is 307 and x is 121 + 93 = 214.
                final int x = fromx + (int) Math.round((tox - fromx) * state);
                final int y = fromy + (int) Math.round((toy - fromy) * state);
                
                logDebug("anim drawpiece xcrd "+x+" y "+y+" piece "+movedPiece);
                drawPiece(canvas, x, y, movedPiece);
            } else {
                logDebug("Not drawing piece, -1");
            }
        }

        /**
         * Draws the current animation frame if the animation is running.
         */
        public final void drawFrame(Canvas canvas) {
            if (!isRunning())
                return;
            // Fraction of the animation elapsed at the last advanceClock, in [0, 1) while running;
            // for startTime 1000, endTime 1300 and lastFrameTime 1150 it is 0.5.
            final double state = (double) (lastFrameTime - startTime) / (double) (endTime - startTime);
            logDebug("anim draw state " + state + " fromcoord " + fromCol + " to " + toCol + " from2 " + fromRow
                    + " toc2 " + toRow);

            // The second piece is drawn first so the main moved piece lands on top where the two
            // overlap.
            drawAnimatedPiece(canvas, state, otherFromCol, otherFromRow, otherToCol, otherToRow, otherPiece);
            drawAnimatedPiece(canvas, state, fromCol, fromRow, toCol, toRow, movedPiece);
            // Sleep a little and redraw.
            final long delay = Math.max(1, 20 - (System.currentTimeMillis() - lastFrameTime));
            // Schedules the next frame so frames are spaced about 20 ms apart with at least 1 ms
            // delay; each redraw calls drawFrame again, and the loop stops once isRunning turns
            // false.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    invalidate();
                }
            }, delay);
        }

        /** Returns true if the specified square is part of an active move. */
        public boolean isAnimatingSquare(int i, int j) {
            if (!isRunning())
                return false;
            // Arguments are column then row; drawBoard passes (j, i), so the static pieces on both
            // destination squares stay hidden while the animated ones travel there.
            return (toCol == i && toRow == j) || (otherToCol == i && otherToRow == j);
        }

        /** Moves the animation clock. Returns true if the animation is still running. */
        public final boolean advanceClock() {
            // Called at the start of onDraw so isRunning and drawFrame use one timestamp for the
            // whole frame.
            lastFrameTime = System.currentTimeMillis();
            return isRunning();
        }
    }

    
    /**
     * For drawable boards, shifts boardColor down by AppConstants.boardThemes.length to index
     * boardDrawables, borderColors and highlightColors; if boardThemes had 10 entries, boardColor
     * 10 would give index 0.
     */
    protected int getColorIndex(){
    	if (useDrawableBoard){
    		return boardColor - AppConstants.boardThemes.length;
    	}else{
    		return boardColor;
    	}
    }
    
    /**
     * Border colour string for the current boardColor, taken from borderColors for drawable boards
     * or from AppConstants.borderColorNames otherwise; onDraw parses it every frame.
     */
    private String getBorderColor(){
    	if(useDrawableBoard){
    		return borderColors[getColorIndex()];
    	}else{
    		return AppConstants.borderColorNames[boardColor];
    	}
    }
    
    private String getSquareHighlightColor(){
    	if (useDrawableBoard){
    		return highlightColors[getColorIndex()];
    	}else{
    		return defaultHighlightColor;
    	}
    }
    
    /**
     * Drawable boards share one fixed thin-border colour; colour-array boards take theirs from
     * AppConstants.tinyBorderColorNames.
     */
    private String getTinyBorderColor(){
    	if (useDrawableBoard){
    		return "#dfc9c9";
    	}else{
    		return AppConstants.tinyBorderColorNames[boardColor];
    	}
    }
    
    
    /**
     * Draw a single piece with the piece font. x is the left edge of the
     * square and y its bottom.
     * */
    private void drawPieceLetter(Canvas canvas, float x, float y, int piece) {
        // piece codes 11 to 16 and 21 to 26 map to letters of the piece font
        String whiteLetter = "e", blackLetter = "o";
        // The defaults are overwritten in every case except that codes 16 and 21 set only one
        // letter and keep the other default; any other code leaves both null, so nothing is drawn.
        switch (piece) {
        case 11:
            whiteLetter = "o";
            blackLetter = "p";
            break;
        case 12:
            whiteLetter = "j";
            blackLetter = "n";
            break;
        case 13:
            whiteLetter = "i";
            blackLetter = "b";
            break;
        case 14:
            whiteLetter = "h";
            blackLetter = "r";
            break;
        case 15:
            whiteLetter = "g";
            blackLetter = "q";
            break;
        case 16:
            blackLetter = "k";
            break;
        case 21:
            whiteLetter = "p";
            break;
        case 22:
            whiteLetter = "j";
            blackLetter = "m";
            break;
        case 23:
            whiteLetter = "i";
            blackLetter = "v";
            break;
        case 24:
            whiteLetter = "h";
            blackLetter = "t";
            break;
        case 25:
            whiteLetter = "g";
            blackLetter = "w";
            break;
        case 26:
            blackLetter = "l";
            break;

        default:
            whiteLetter = null;
            blackLetter = null;
        }
        

        // For codes BoardUtil.isWhite accepts, the white glyph is drawn first and the black glyph
        // over it at the same spot, both with the piece paints.
        if (BoardUtil.isWhite(piece)) {
            if (whiteLetter != null) {
                /** Draw the white letter */
                float[] coords = centerText(whitePiecePaint, whiteLetter, squareSize, squareSize);
                canvas.drawText(whiteLetter, x + coords[0], y - coords[1], whitePiecePaint);
            } 
            if (blackLetter != null) {
                /** Draw the black letter */
                float[] coords = centerText(blackPiecePaint, blackLetter, squareSize, squareSize);
                canvas.drawText(blackLetter, x + coords[0], y - coords[1], blackPiecePaint);
            }
        } else {
            // Other codes draw only the black glyph, first as a 3 px light stroke from
            // outlinePaint and then filled, which leaves a light outline around it.
            if (blackLetter != null) {
                float[] coords = centerText(blackTextPaint, blackLetter, squareSize, squareSize);
                canvas.drawText(blackLetter, x + coords[0], y - coords[1], outlinePaint);
                canvas.drawText(blackLetter, x + coords[0], y - coords[1], blackTextPaint);
            }
        }

    }

    /**
     * Maps piece codes to bitmap slots in reverse order (16 to 0 up to 11 to 5, 26 to 6 up to 21
     * to 11); other codes leave pieceIndex at -1 and draw nothing.
     */
    private void drawPieceImage(Canvas canvas, int x, int y, int piece) {
        int pieceIndex = -1;
        switch (piece) {

        case 11:
            pieceIndex = 5;
            break;
        case 12:
            pieceIndex = 4;
            break;
        case 13:
            pieceIndex = 3;
            break;
        case 14:
            pieceIndex = 2;
            break;
        case 15:
            pieceIndex = 1;
            break;
        case 16:
            pieceIndex = 0;
            break;
        case 21:
            pieceIndex = 11;
            break;
        case 22:
            pieceIndex = 10;
            break;
        case 23:
            pieceIndex = 9;
            break;
        case 24:
            pieceIndex = 8;
            break;
        case 25:
            pieceIndex = 7;
            break;
        case 26:
            pieceIndex = 6;
            break;

        }
        if (pieceIndex != -1) {
            Log.d(TAG, "image font size " + whitePiecePaint.getTextSize());
            // The destination square spans squareSize pixels upward from the bottom edge y, and
            // the bitmap is scaled to fill it.
            Rect dest = new Rect(0, 0, squareSize, squareSize);
            dest.offset(x, y - squareSize);
            canvas.drawBitmap(pieceImages[pieceIndex], null, dest, whitePiecePaint);
        }
    }

    /** Debug logging hook, does nothing by default */
    protected void logDebug(String message) {
    }

    /**
     * Paints are built before anything can draw; fontStyle is still 0 here, so the first typeface
     * is AppConstants.fontNames[0], and text sizes stay unset until updateLayout calls
     * setPieceSize.
     */
    public NewBaseBoardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        handler = new Handler(Looper.getMainLooper());
        animation = new MoveAnimation();
        this.context = context;
        strokeLines = context.getResources().getInteger(R.integer.stroke_lines);
        fritzStrokeWidth = context.getResources().getInteger(R.integer.fritz_stroke_width);
        initPaints();
        squarePaint.setStyle(Paint.Style.FILL);
    }

    /**
     * Return an (x, y) pair to draw the text, assuming the text's origin is on
     * the baseline
     */
    private float[] centerText(Paint paint, String message, int rectWidth, int rectHeight) {
        // Returns horizontal and vertical offsets that centre one glyph in a rectWidth by
        // rectHeight box; callers add the first to the left edge and subtract the second from the
        // bottom edge.
        float bounds[] = { 0, 0 };
        Rect square = new Rect(0, 0, rectWidth, rectHeight);
        RectF bbox = new RectF(square);

        // Only the first character is measured, and the height is the font's full
        // ascent-to-descent span, not the glyph's own bounds.
        bbox.right = paint.measureText(message, 0, 1);

        bbox.bottom = paint.descent() - paint.ascent();

        // For a 93-pixel box and a glyph 61 pixels wide, the horizontal offset is (93 - 61) / 2 =
        // 16.
        bounds[0] = (square.width() - bbox.right) / 2;
        bounds[1] = (square.height() - bbox.bottom) / 2;

        return bounds;

    }

    private void loadPieceImages() {
        // Replaces the typeface paint with a plain opaque white one; it serves as the bitmap paint
        // and as the white background fill in drawDiagonalPattern.
        whitePiecePaint = new Paint();
        whitePiecePaint.setAntiAlias(true);
        whitePiecePaint.setColor(Color.parseColor("#FFFFFFFF"));

        /** Get the text size and reset it */
        Log.d(TAG, "set image piece style msquaresize " + squareSize);
        // Before the first layout squareSize is 0, so sizing waits for updateLayout on the next
        // draw.
        if (squareSize > 0) {
            setPieceSize(squareSize);
        }
        // Decodes every bitmap again on each call, in AppConstants.pieceImageIds order, which has
        // to match the slot numbers used by drawPieceImage.
        pieceImages = new Bitmap[AppConstants.pieceImageIds.length];
        for (int i = 0; i < pieceImages.length; i++) {
            int resId = AppConstants.pieceImageIds[i];
            Bitmap pi = BitmapFactory.decodeResource(getResources(), resId);
            pieceImages[i] = pi;
        }
    }

    private void initTextPaints() {
        // fontStyle must be a valid index into AppConstants.fontNames; all five paints share this
        // typeface and get their text sizes later from setPieceSize.
        Typeface piecesFont = TypefaceCache.loadTypeface(getContext(), AppConstants.fontNames[fontStyle]);

        outlinePaint = new Paint();
        outlinePaint.setAntiAlias(true);
        outlinePaint.setTypeface(piecesFont);
        outlinePaint.setColor(Color.parseColor("#d7d7d7"));
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setStrokeWidth(3F);
        
       

        // The piece paints draw the layered glyphs of pieces BoardUtil.isWhite accepts; the text
        // paints below, sized 3 px smaller, draw the other pieces.
        whitePiecePaint = new Paint();
        whitePiecePaint.setAntiAlias(true);
        whitePiecePaint.setTypeface(piecesFont);
        whitePiecePaint.setColor(Color.parseColor("#eceaea"));

        blackPiecePaint = new Paint();
        blackPiecePaint.setAntiAlias(true);
        blackPiecePaint.setTypeface(piecesFont);
        blackPiecePaint.setColor(Color.parseColor("#FF000000"));

        /** 2nd Paints for text tiles */
        whiteTextPaint = new Paint();
        whiteTextPaint.setAntiAlias(true);
        whiteTextPaint.setTypeface(piecesFont);
        whiteTextPaint.setColor(Color.parseColor("#eceaea"));

        blackTextPaint = new Paint();
        blackTextPaint.setAntiAlias(true);
        blackTextPaint.setTypeface(piecesFont);
        blackTextPaint.setColor(Color.parseColor("#FF000000"));

    }

    /**
     * Builds the overlay paints; cursor and selection colours are set on every onDraw from the
     * board colour, and borderPaint, tinyBorderPaint and squarePaint already exist as field
     * initialisers, so only their styles are set here.
     */
    private void initPaints() {

        initTextPaints();

        cursorPaint = new Paint();
        cursorPaint.setStyle(Paint.Style.STROKE);
        cursorPaint.setAntiAlias(true);
    

        selectPaint = new Paint();
        selectPaint.setStyle(Paint.Style.STROKE);
        selectPaint.setAntiAlias(true);
       
        moveHintPaint = new Paint();
        moveHintPaint.setColor(Color.parseColor("#FFE400E4"));
        moveHintPaint.setStyle(Paint.Style.STROKE);
        moveHintPaint.setAntiAlias(true);

        arrowPaint = new Paint();
        arrowPaint.setColor(Color.parseColor("#7c4202"));
        arrowPaint.setStyle(Paint.Style.STROKE);
        arrowPaint.setAntiAlias(true);

        coordinatePaint = new Paint();
        coordinatePaint.setColor(Color.WHITE);
        coordinatePaint.setStyle(Paint.Style.FILL);
        coordinatePaint.setAntiAlias(true);

        borderPaint.setStyle(Paint.Style.FILL);
        
        tinyBorderPaint.setStyle(Paint.Style.STROKE);
        
        
    }
    @Override
    public void hideCursor() {
        hasCursor = false;
        invalidate();
    }

    @Override
    public void setBoard(byte[] newBoard) {
       
            // Keeps the caller's array itself, so later changes to it show on the next redraw; a
            // null board draws no pieces.
            board = newBoard;
        invalidate();

    }

    @Override
    public void setCursor(int x, int y) {
        // Any new cursor position clears the selected-square outline.
        showSquare = false;
        if (x != -1 && y != -1) {
            cursorX = x;
            cursorY = y;
            hasCursor = true;
            // A fading cursor starts invisible and drawCursor ramps it up: 0, 20, ..., 240, then
            // 255, which takes 13 redraws about 50 ms apart.
            if (cursorFade) {
                fadeAlpha = 0;
                cursorFade = false;
            } else {
                fadeAlpha = 0xff;
            }
            cursorPaint.setAlpha(fadeAlpha);
        } else {
            hasCursor = false;
        }
        invalidate();
    }

  
    
  
    
 
    @Override
    public boolean dispatchHoverEvent(MotionEvent event) {
        
        Log.d(TAG,"dispatch hover event");
       
        // Hover events go to the accessibility helper first; the view's own handling runs only
        // when there is no helper or it does not consume the event.
        return hoverListener !=null && hoverListener.dispatchHoverEvent(event) || super.dispatchHoverEvent(event);
    }

   

    /** Adjust layout variables based on the canvas */
    public void updateLayout(Canvas canvas) {
        final int minDim = Math.min(getWidth() / 8, getHeight() / 8);
        borderWidth = (int) (minDim * .25);
        tinyBorderWidth = (int) (borderWidth * .1);
        // For an 800 by 800 view: minDim 100, borderWidth 25, tinyBorderWidth 2, and squareSize
        // (800 - 50 - 4) / 8 = 93 after integer division.
        squareSize = (minDim * 8 - borderWidth * 2 - ((int) (borderWidth * .1) * 2)) / 8;
        /** Recalculate (and set) tiny border again */
        borderWidth = (int) ((getWidth() - (squareSize * 8)) / 2.0);

        // The border was then widened to take the pixels lost to rounding, (800 - 744) / 2 = 28,
        // so the thin border becomes (int) 2.8 = 2.
        tinyBorderWidth = (int) (borderWidth * 0.1);
        tinyBorderPaint.setStrokeWidth(tinyBorderWidth);
        // set textsize and piece size
        setPieceSize(squareSize);
       

    }

    protected void drawArrow(Canvas canvas) {

        logDebug("drawArrow x "+cursorX+" y "+cursorY+" destX "+destX+" destY "+destY);
        // The arrow is drawn only when source and destination differ. cursorX and destX give the
        // horizontal pixel and cursorY and destY the vertical one. The line joins square centres
        // measured from the view's top-left, with no border offset.
        if (cursorX != destX || cursorY != destY) {
            final int sqsize = squareSize;
            final int halfwidth = sqsize / 2;
            arrowPaint.setStrokeWidth((float) (sqsize * 0.05));
            // With sqsize 93 and cursorX 2 the line starts at x = 3 * 93 - 46 = 233, the centre of
            // column 2 counted from the view's left edge.
            canvas.drawLine((cursorX + 1) * sqsize - halfwidth, (cursorY + 1) * sqsize - halfwidth, (destX + 1)
                    * sqsize - halfwidth, (destY + 1) * sqsize - halfwidth, arrowPaint);
        }
    }

    /**
     * Draws the frame, then the squares and pieces row by row with row 0 at the top, then the
     * animated pieces; style 5 selects the diagonal-line background.
     */
    public void drawBoard(Canvas canvas, byte[] board, int style) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Corner radius is borderWidth / 1.8, truncated; the rounded-rect overload taking
            // coordinates exists only from API 21, so older devices get square corners.
            double corner = borderWidth / 1.8;
            canvas.drawRoundRect(0, 0, getWidth(), getHeight(), (int) corner, (int) corner, borderPaint);

        } else {
            canvas.drawRect(0, 0, getWidth(), getHeight(), borderPaint);

        }

        // The thin border is stroked on a rectangle inset by borderWidth, which is where the
        // square grid begins.
        canvas.drawRect(borderWidth, borderWidth, getWidth() - borderWidth, getHeight() - borderWidth, tinyBorderPaint);
        final int sqsize = squareSize;
        final int sqwidth = sqsize * 8;
        // translate centres the grid horizontally and tranY vertically; with the square view
        // enforced in onMeasure they are equal, and squares use translate for both axes.
        final int translate = (getWidth() - sqwidth) / 2;
        final int tranY = (getHeight() - sqwidth) / 2;
        logDebug("msquaresize " + squareSize+ " sqwidth "+sqwidth+" getwidth "+getWidth()+" translate "+translate+" tranY "+tranY+" borderwidth "+borderWidth+" tinywidth "+tinyBorderWidth);
        boolean imageStyle = isImageStyle(style);
        if (imageStyle)
            drawDiagonalPattern(canvas, translate);
        if (useDrawableBoard){
            int right = getWidth() - translate;
            int bottom = getHeight() - translate;
            // The drawable is stretched over the grid area; its bottom also uses translate, which
            // relies on the view being square.
            Drawable boardDrawable = getResources().getDrawable(boardDrawables[getColorIndex()]);
            boardDrawable.setBounds(translate, translate, right,bottom);
            boardDrawable.draw(canvas);
        }
        //draw board
        for (int i = 0; i < 8; i++) {
            for (int j = 0; j < 8; j++) {
                // x and y are the top-left of square (column j, row i); y is reassigned below to
                // the bottom edge for the piece.
                int x = j * sqsize + translate, y = i * sqsize + translate;
              
                if (!useDrawableBoard){ 
                    if (imageStyle) {
                        // Squares with matching row and column parity are light, so (0, 0) at the
                        // top-left is light; in image style only these are filled white and the
                        // others keep the diagonal lines.
                        if ((i & 1) == (j & 1)) {
                            squarePaint.setColor(Color.WHITE);
                            canvas.drawRect(x, y, x + sqsize, y + sqsize, squarePaint);
                        }
                    }
                    else {
                          //every other square color
                          int expression = (i & 1) == (j & 1) ?  lightSquareColor: darkSquareColor;
                          squarePaint.setColor(expression);
                          canvas.drawRect(x, y, x + sqsize, y + sqsize, squarePaint);
                    }
                }


                // draw pieces
                if (board != null) {
                    // The board array is row-major: square (column j, row i) is board[i * 8 + j],
                    // and code 0 means empty.
                    if (!animation.isAnimatingSquare(j, i)) {

                        // draw a piece at j i , derived from the board that
                        // we passed.
                        byte piece = board[i * 8 + j];

                        // the y coordinate of a piece is the bottom,
                        // not the top
                        y = (i + 1) * sqsize + tranY;
                        if (piece != 0)
                            drawPiece(canvas, x, y, piece);
                    } else {
                        logDebug("hiding square i " + i + " j " + j);
                    }

                } else {
                    logDebug("board is null");
                }

            }
        }
       
        // and animating pieces on top
        animation.drawFrame(canvas);
    }

    @Override
    public int getBorderWidth() {
        return borderWidth;
    }

    public int getColor() {
        return boardColor;
    }

    /**
     * Draws file letters along the bottom border and rank numbers in the left border; flipped
     * reverses both sequences.
     */
    public void drawCoordinates(Canvas canvas) {

        Rect bounds = new Rect();
        coordinatePaint.getTextBounds("g", 0, 0, bounds);
        final float charWidth = (coordinatePaint.getTextSize()) / 2;
        // Only the horizontal offset is used, centring the rank digit inside the left border.
        float[] rankLabelOffset = centerText(coordinatePaint, "8", borderWidth, squareSize);
        float[] ah = centerText(coordinatePaint, "h", squareSize, borderWidth);

        logDebug("borderwidth "+borderWidth+" charwidth "+charWidth+" bonusxy18 "+Arrays.toString(rankLabelOffset)+" ah "+Arrays.toString(ah)+" isflipped "+flipped);
        final double halfsq = squareSize * .5;

        // File letters sit on a baseline a quarter of the border above the view's bottom;
        // borderWidth / 4 is integer division.
        float fileLabelY = getHeight();
        float numbersStart =(float) halfsq + borderWidth;

        
        if (flipped) {
            for (int i = 'h', r = 1; i >= 'a'; i--, r++) {
                final String l = String.valueOf((char)i);
                // The x position is the centre of column r - 1: with squareSize 93 and borderWidth
                // 28, 'a' (r = 1) starts at 93 - 46.5 + 28 = 74.5.
                canvas.drawText(l, (float)(squareSize * r - halfsq + borderWidth), fileLabelY - borderWidth/4, coordinatePaint);
            }
            for (int i = 1, r = 0; i <= 8; i++, r++) {
                final String l = String.valueOf(i);
                // The baseline sits at the vertical middle of row r, measured from borderWidth.
                canvas.drawText(l, rankLabelOffset[0], squareSize * r + numbersStart, coordinatePaint);
            }
        } else {
            for (int i = 'a', r = 1; i <= 'h'; i++, r++) {
                final String l = String.valueOf((char)i);
                canvas.drawText(l, (float)(squareSize * r - halfsq + borderWidth),  fileLabelY - borderWidth/4, coordinatePaint);
            }
            for (int i = 8, r = 0; i >= 1; i--, r++) {
                final String l = String.valueOf(i);
                canvas.drawText(l, rankLabelOffset[0], squareSize * r + numbersStart, coordinatePaint);
            }
        }
    }

    /**
     * Outlines the cursor square offset by both border widths; the right and bottom edges are
     * pulled in by 1 px and half the stroke so the outline stays within the square.
     */
    protected void drawCursor(Canvas canvas) {
        final int translationoffset = tinyBorderWidth + borderWidth;
        double lineWidth = squareSize * 0.05;
        cursorPaint.setStrokeWidth((float) lineWidth);
        final int left = cursorX * squareSize + translationoffset;
        final int top = cursorY * squareSize + translationoffset;
        // With squareSize 93, offset 30, cursorX 0 and lineWidth 4.65, left is 30 and right is
        // (int) (92 + 30 - 2.325) = 119.
        final int right = (int) (((cursorX + 1) * squareSize - 1) + translationoffset - lineWidth / 2.0);
        final int bottom = (int) (((cursorY * squareSize) + squareSize - 1) + translationoffset - lineWidth / 2.0);
        canvas.drawRect(left, top, right, bottom, cursorPaint);

        // While fading, each draw raises alpha by 20, capped at 255, and asks for a redraw of just
        // the cursor area plus 10 px, 50 ms later, until fully opaque.
        if (fadeAlpha < 0xff) {
            fadeAlpha += 20;
            fadeAlpha = Math.min(fadeAlpha, 0xff);
            cursorPaint.setAlpha(fadeAlpha);
            postInvalidateDelayed(50, left - 10, top - 10, right + 10, bottom + 10);
        }
    }

    protected void drawDiagonalPattern(Canvas canvas, int translate) {
        int sqwidth = (squareSize) * 8;
        int end = sqwidth + translate;
        // background is white and diagonal lines are drawn over it
        double squarediag = Math.sqrt(squareSize * squareSize + squareSize * squareSize);
        // Spacing between lines along each axis is the square's diagonal divided by the resource
        // line count, truncated; for squareSize 93 the diagonal is about 131.5, so a value of 10
        // would give 13 px.
        int increments = (int) (squarediag / strokeLines);
        squarePaint.setColor(darkSquareColor);

        squarePaint.setStrokeWidth(fritzStrokeWidth); 
        float id = translate;
        // whitePiecePaint fills the grid white; with style 5 it is the plain white paint set by
        // loadPieceImages.
        canvas.drawRect(id, id, id + (squareSize * 8), (squareSize * 8) + translate, whitePiecePaint);
        
        // The first segment runs from the left edge to the top edge near the top-left corner, 4 px
        // short of a full square; every segment keeps a slope of -1.
        int x0 = translate, y0 = squareSize + translate - 4, x1 = squareSize + translate - 4, y1 = translate;

        while (y1 < end || x0 < end) {

            canvas.drawLines(new float[] { x0, y0, x1, y1 }, squarePaint);
            // Endpoints slide down the left edge and along the top until y0 passes the grid end,
            // then along the bottom and down the right edge, until both y1 and x0 reach end.
            if (y0 > end) {
                x0 += increments;
                y1 += increments;

            } else {
                x1 += increments;
                y0 += increments;
            }
        }
    }

    /**
     * x is the left edge and y the bottom edge of the square; style 5 draws bitmaps, any other
     * style draws glyphs.
     */
    protected void drawPiece(Canvas canvas, int x, int y, int piece) {
        if (fontStyle == 5) {
            drawPieceImage(canvas, x, y, piece);
        } else {
            drawPieceLetter(canvas, x, y, piece);
        }
    }

    @Override
	protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The clock advances before layout and drawing so every animation check in this frame sees
        // the same time.
        animation.advanceClock();
        // Sizes are recomputed on every draw, so they follow any change in view size without a
        // separate layout callback.
        updateLayout(canvas);
      
        
        // Colours are parsed from strings each frame, so a setColor change shows on the next draw.
        borderPaint.setColor(Color.parseColor(getBorderColor()));
        tinyBorderPaint.setColor(Color.parseColor(getTinyBorderColor()));
      
        cursorPaint.setColor(Color.parseColor(getSquareHighlightColor()));
        selectPaint.setColor(Color.parseColor(getSquareHighlightColor()));
        drawBoard(canvas, board, fontStyle);

        if (hasCursor) {
            // The cursor outline is hidden while a move animates; the selection outline still
            // draws if showSquare is set, but only while hasCursor is true.
            if (!animation.isRunning()) {
                drawCursor(canvas);
            }
            if (showSquare) {
                drawSquareHighlight(canvas);
            }
          
        }

        if (arrowEnabled)
            drawArrow(canvas);
        // draw coordinates last, so they are on top
        logDebug("baseboardview draw coordinates "+showCoordinates);
        if (showCoordinates){
            
            drawCoordinates(canvas);
        }
            
    }

    @Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        
        // Board is always square
        final int minDimen = Math.min(getMeasuredWidth(), getMeasuredHeight());
        // Shrinks the measured size to the smaller side so the view is square, which the layout
        // maths in drawBoard relies on.
        setMeasuredDimension(minDimen, minDimen);
    }

    
  
    /**
     * Same geometry as drawCursor, but with selectPaint and no fade, outlining squareX, squareY.
     */
    protected void drawSquareHighlight(Canvas canvas) {
        final int translationoffset = tinyBorderWidth + borderWidth;
        double lineWidth = squareSize * 0.05;
        selectPaint.setStrokeWidth((float) lineWidth);
        canvas.drawRect(squareX * squareSize + translationoffset, squareY * squareSize + translationoffset, (int) (((squareX + 1) * squareSize - 1)
                + translationoffset - lineWidth / 2.0), (int) (((squareY * squareSize) + squareSize - 1) + translationoffset
                - lineWidth / 2.0), selectPaint);

    }

    public boolean isFlipped() {
        return flipped;
    }


    @Override
    public void setColor(int color) {
        this.boardColor = color ;
        // Indices inside the colour arrays set the light and dark square colours; any larger index
        // switches to a drawable board, and getColorIndex then subtracts
        // AppConstants.boardThemes.length. Nothing is invalidated here.
        if (boardColor < AppConstants.darkSquareColors.length) 
         {
        	darkSquareColor = AppConstants.darkSquareColors[color];
        	lightSquareColor = AppConstants.lightSquareColors[color];
        	  Shader shader = new LinearGradient(0, 0, 0, getHeight(), darkSquareColor, lightSquareColor, Shader.TileMode.MIRROR);
             useDrawableBoard = false;
         } else {
         useDrawableBoard = true;
         }
    }

    /**
     * Takes effect only on the next setCursor call with a visible position.
     */
    public void setCursorFade(boolean cursorFade){
        this.cursorFade = cursorFade;
    }

   

    /**
     * Only stores the flag; the arrow appears or disappears on the next redraw.
     */
    @Override
    public void setDrawArrow(boolean drawArrow) {
        this.arrowEnabled = drawArrow;
    }

    @Override
	public void setFlipped(boolean flipped) {
        this.flipped = flipped;
    }

    /**
     * When MainUtil.isCsepieEnabled returns true the requested font is replaced by 5, the bitmap
     * style; style 5 loads bitmaps, any other rebuilds the text paints with the new typeface.
     */
    public void setFont(int font) {
        boolean csepieEnabled = MainUtil.isCsepieEnabled(context);
        Log.d(TAG, "cannot see pieces pref " + csepieEnabled);
        if (csepieEnabled)
            font = 5;
        fontStyle = font;
        if (font == 5) {
            loadPieceImages();
        } else {
            initTextPaints();
        }
    }

   
    /**
     * Coordinates get 75% of borderWidth, fontStyle 1 takes 2 px off the piece size, and the text
     * and outline paints are 3 px smaller again; squareSize 93 gives 93 and 90, or 91 and 88 for
     * style 1.
     */
    public void setPieceSize(float msquaresize) {
        coordinatePaint.setTextSize( (float)(borderWidth * 0.75));
        
        float size = msquaresize;
        if (fontStyle == 1)
            size -= 2;
        whitePiecePaint.setTextSize(size);
        blackPiecePaint.setTextSize(size);
        float blackSize = size - 3;
        whiteTextPaint.setTextSize(blackSize);
        blackTextPaint.setTextSize(blackSize);
        outlinePaint.setTextSize(blackSize);
        logDebug("setpiece size "+size+" blacksize "+blackSize);

    }
    
    /**
     * Style 5 is the only image style.
     */
    public boolean isImageStyle(int font){
        return font == 5;
    }
   
}
