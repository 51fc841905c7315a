/*
 * Draws a vertical bar with a white part that grows as the evaluation rises, over a black
 * background, with seven separator lines at eighths of the height and a rounded border. The caller
 * must pass a height through setHeight. onMeasure then builds the rectangles and the first bar
 * position, and until then onDraw draws nothing. setEvaluation turns an evaluation into a pixel
 * edge with computeBarOffset and animates barPosition toward it. onDraw moves one edge of the
 * white rectangle to barPosition on every frame.
 */
package com.dorvinex.common.views;

import app.core.R;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;


/*
 *
 * Vertical bar showing an evaluation, white side against black side
 *
 */
public class EvaluationBarView extends View
{
    private static final String TAG = EvaluationBarView.class.getSimpleName();

    private int width;
    private int maxBarPosition;
    /**
     * Pixel y of the white/black boundary; it stays 0 until onMeasure runs, which keeps onDraw
     * from drawing with rectangles that are not built yet.
     */
    private float barPosition;
    private int height;
    private float borderWidth = 3;
    Paint whitePaint = new Paint();
    Paint borderPaint = new Paint();
    Paint separatorPaint = new Paint();
    Paint blackPaint = new Paint();
    private RectF viewRect = new RectF();
    private RectF borderRect = new RectF();
    private RectF blackRect;
    private RectF whiteRect;
    private double evaluation;
    private boolean inverted = false; // when inverted, the white side is drawn from the top
    /**
     * Field initializers run after the View constructor and before initAttributes, so these
     * resource colors are already set when they serve as fallbacks for the styled attributes.
     */
    int separatorColor = getResources().getColor(R.color.evalbar_seperator);
    private int blackColor = Color.BLACK;
    private int whiteColor = Color.WHITE;
    private int borderColor = getResources().getColor(R.color.evalbar_border);
    private float separatorWidth = 4;
    private float viewRadius = 5;
    private RectF separatorRect;
    private int centerSeparatorColor = getResources().getColor(R.color.evalbar_seperator_center);

    public EvaluationBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    public EvaluationBarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs, defStyle);
    }

    private int squareSize(int height) {
        return height / 8;
    }

    /**
     * Maps an evaluation to a pixel boundary counted in eighths of the height, with 0.0 at four
     * squares. For example, take height 400 (square 50) and border 3. An evaluation of +1.5 gives
     * 2.5 squares and index 125. An evaluation of -6 gives 10 squares, which is capped at 8 to
     * give 400, then clamped to 397. An evaluation of +6 gives -2 squares, or -100, which is
     * clamped up to 3. When inverted, the index is mirrored as height minus index before clamping.
     */
    public int computeBarOffset(double evaluation, int height) {

        int squareSize = squareSize(height);
        // 4 squares in 0.0 eval
        double squares = 4.0 - evaluation;
        if (squares > 8) {
            squares = 8;
        }
        double index = squareSize * squares;
        if(inverted) {
            index = (double)height - index;
        }
        if (index <= borderWidth) {
            index = borderWidth;
        }
        if (index > maxBarPosition) {
            index = maxBarPosition;
        }
        return (int) index;
    }

    /**
     * Reads colors and pixel sizes from the styled attributes, keeping each current value as the
     * default, then loads them into the paints; borderWidth also sets the border stroke width.
     */
    void initAttributes(Context context, AttributeSet attrs, int defStyle) {

        Log.d(TAG, "init attrs " + attrs + " height " + height + " mHeight " + barPosition);
        if (attrs != null) {
            // Obtain a typed array of attributes
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.EvaluationBarView, defStyle, 0);

            separatorColor = a.getColor(R.styleable.EvaluationBarView_separatorColor, separatorColor);
            blackColor = a.getColor(R.styleable.EvaluationBarView_blacksideColor, blackColor);
            whiteColor = a.getColor(R.styleable.EvaluationBarView_whitesideColor, whiteColor);

            borderColor = a.getColor(R.styleable.EvaluationBarView_borderColor, borderColor);
            borderWidth = a.getDimension(R.styleable.EvaluationBarView_borderWidth, borderWidth);

            separatorWidth = a.getDimension(R.styleable.EvaluationBarView_separatorWith, separatorWidth);

            viewRadius = a.getDimension(R.styleable.EvaluationBarView_viewRadius, viewRadius);
            centerSeparatorColor = a.getColor(R.styleable.EvaluationBarView_centerSeparatorColor, centerSeparatorColor);
        }
        borderPaint.setColor(borderColor);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setAntiAlias(true);
        borderPaint.setStrokeWidth(borderWidth);

        whitePaint.setColor(whiteColor);
        whitePaint.setAntiAlias(true);

        blackPaint.setColor(blackColor);
        blackPaint.setAntiAlias(true);

        separatorPaint.setAntiAlias(true);
        separatorPaint.setColor(separatorColor);
    }

    /**
     * Runs a 500 ms eased animation between two boundary positions, writing each frame into
     * barPosition and redrawing, so onDraw shows the edge moving.
     */
    public void animateEvaluation(float oldBarPosition, float newBarPosition) {
        ValueAnimator anim = ValueAnimator.ofFloat(oldBarPosition, newBarPosition);
        anim.setDuration(500);
        anim.setInterpolator(new AccelerateDecelerateInterpolator());
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
        {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                barPosition = (float)animation.getAnimatedValue();
                invalidate();
            }
        });
        anim.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // Skips drawing while barPosition is still 0, that is, before onMeasure has run with a
        // height and built the rectangles.
        if(barPosition <= 0) {
            return;
        }

        // Black fills the whole inside first and white is painted over it, so only the part white
        // does not cover stays black.
        canvas.drawRoundRect(blackRect, viewRadius, viewRadius, blackPaint);
        if (inverted) {
            // When inverted, white runs from the top down to the boundary; otherwise it runs from
            // the boundary to the bottom.
            whiteRect.bottom = barPosition;
            canvas.drawRoundRect(whiteRect, viewRadius, viewRadius, whitePaint);
        } else {
            whiteRect.top = barPosition;
            canvas.drawRoundRect(whiteRect, viewRadius, viewRadius, whitePaint);
        }

        int numberOfSeparators = 0;
        // Walks y upward from height-8 and draws a line wherever y is a multiple of the square
        // size; with height 400 that gives 350, 300, 250, 200, 150, 100 and 50, stopping after the
        // seventh.
        for (int separator = height - 8; separator >= 8; separator--) {
            // Draw the separator lines
            if (separator != height) {
                if (separator % squareSize(height) == 0) {
                    float rectlen = separatorWidth/2;

                    separatorRect.top = separator-rectlen;
                    separatorRect.bottom = separator+rectlen;

                    canvas.drawRoundRect(separatorRect,0, 0, separatorPaint);
                    numberOfSeparators++;
                }
            }
            // After the third line is drawn the paint switches to the center color, so the fourth
            // line, at the middle, gets it. The next count restores the normal color, which is
            // still set when the next draw starts.
            if(numberOfSeparators == 3) {
                separatorPaint.setColor(centerSeparatorColor);
            }
            else {
                separatorPaint.setColor(separatorColor);
            }
            if(numberOfSeparators == 7) {
                break;
            }

        }

        canvas.drawRoundRect(borderRect, viewRadius, viewRadius, borderPaint);

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        Log.d(TAG, "on measure, height "+height+" heightmeasured "+heightMeasureSpec+" minverse "+inverted);
        // The measured height is replaced by the height from setHeight; if no height has been set,
        // the rectangles are left unbuilt.
        if(height > 0) {
            int size = (getMeasuredHeight()) / 8;
            Log.d(TAG, "view measure size "+size+" measured w "+getMeasuredWidth()+" h "
                    +getMeasuredHeight()+" height "+height);

            width = (int) (getDefaultSize(getSuggestedMinimumWidth(),
                    widthMeasureSpec));
            setMeasuredDimension(width, height);

            viewRect.set(1, 1, width, height);
            borderRect = new RectF(borderWidth, borderWidth, width - borderWidth, height - borderWidth);
            separatorRect = new RectF(1+borderWidth,0, width-(1+borderWidth), 0);

            maxBarPosition = (int) (height - borderWidth);
            // Jumps straight to the position for the stored evaluation, without animating.
            barPosition = computeBarOffset(evaluation, height);


            blackRect = new RectF(borderWidth, (borderWidth), width - borderWidth, maxBarPosition);
            if(inverted) {
                whiteRect = new RectF(borderWidth, (borderWidth), width - borderWidth, barPosition);
            }
            else {
                whiteRect = new RectF(borderWidth, barPosition, width - borderWidth, maxBarPosition);

            }

            Log.d(TAG, "onmeasure whiterect "+whiteRect+" black "+blackRect+" mheight "+ barPosition);
        }
        else {
            Log.d(TAG, "Not measuring, height is 0");
        }
    }

    /**
     * Switches which end the white part grows from, rebuilds the white rectangle for that side and
     * animates to the mirrored boundary for the same evaluation.
     */
    public void setDirection(final boolean isDown) {
        if(isDown) {
            inverted = true;
        }
        else {
            inverted = false;
        }
        if(inverted) {
            whiteRect = new RectF(borderWidth, (borderWidth), width - borderWidth, barPosition);
        }
        else {
            whiteRect = new RectF(borderWidth, barPosition, width - borderWidth, maxBarPosition);

        }
        setEvaluation(evaluation);
    }

    public void setEvaluation(final double evaluation) {
        this.evaluation = evaluation;
        // Before a height is set, height and maxBarPosition are 0, so the offset clamps to 0 and
        // onDraw still draws nothing.
        int offset = computeBarOffset(evaluation, height);

        animateEvaluation(barPosition, offset);
    }
    public void setEvaluationNoAnim(final double evaluation) {
        this.evaluation = evaluation;
        int offset = computeBarOffset(evaluation, height);

        barPosition = offset;
        invalidate();
    }

    /**
     * Stores the height used for all layout and requests a new layout so that onMeasure rebuilds
     * the rectangles with it.
     */
    public void setHeight(int h) {
        Log.d(TAG, "set height "+h);
        height = h;
        requestLayout();
    }
}
