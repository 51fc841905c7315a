/*
 * Draws a styled block of notation text with a StaticLayout and turns a tap into the word under
 * the finger. onMeasure rebuilds the layout at the measured width and sizes the view to fit it,
 * and onDraw paints that layout. On finger lift, onTouchEvent maps the point to a word and its
 * text offset through findWordAt, then reports an index to the listener. The layout is only built
 * in onMeasure, so measuring must happen before drawing or touch handling.
 */
package com.dorvinex.common.ui.notation;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Layout;
import android.text.Spannable;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import app.board.GameListener;

public class MGNotationView extends View {

    /**
     * Layout building and word hit-testing both use this paint, so widths measured in findWordAt
     * match the drawn text size.
     */
    TextPaint paint = new TextPaint();

    float lineSpacing = 1.41f;
    float textSize = 20;
    String text;
    public Spannable styledText;
    private GameListener listener;

    public StaticLayout layout;

    public MGNotationView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        // Scales the base size by screen density, so at density 2.0 the 20 becomes 40 pixels.
        textSize = (textSize * getContext().getResources().getDisplayMetrics().density);

        paint.setAntiAlias(true);
        DisplayMetrics metrics = new DisplayMetrics();
        ((Activity) getContext()).getWindowManager().getDefaultDisplay().getMetrics(metrics);
        paint.setColor(Color.WHITE);
    }

    private void updateLayout() {
        paint.setTextSize(textSize);
        // Wraps styledText to the width just measured. Line height is multiplied by 1.41, one
        // extra pixel is added, and font padding is included.
        layout = new StaticLayout(styledText, paint, getMeasuredWidth(), Layout.Alignment.ALIGN_NORMAL, lineSpacing, 1, true);
    }

    // Finds the word under the given point; returns the word and its start offset in the text, or null.
    private Bundle findWordAt(float x, float y) {

        Bundle res = new Bundle();


        int wordIndex = 0;
        String word = null;
        Rect bounds = new Rect();
        float currentX = 0;
        int line = layout.getLineForVertical((int) y);
        int lineEnd = layout.getLineEnd(line);
        int lineStart = layout.getLineStart(line);
        // Offsets from the layout index the plain text field, so it must hold the same characters
        // as styledText.
        String lineString = text.substring(lineStart, lineEnd);
        int i;
        // Starts one before the line so the first indexOf also finds a word at the line's first
        // character; String.indexOf treats a negative start as 0.
        int searchFrom = lineStart - 1;
        // Widens a prefix of the line one character at a time until its pixel width reaches x.
        // searchFrom moves forward so each word is searched after the previous one.
        for (i = 1; currentX < x && i < lineString.length(); i++) {
            if (lineString.charAt(i) == ' ') {
                // Moves the search start to the word just passed, so an equal word earlier in the
                // text is not matched instead.
                searchFrom = text.indexOf(lineString.split(" ")[wordIndex], searchFrom);
                wordIndex++;
            }
            word = lineString;
            paint.getTextBounds(word, 0, i, bounds);
            currentX = bounds.width();
        }
        // Steps back one character when the measured prefix reached the tap or came within 10
        // pixels of it.
        if (currentX >= x - 10)
            i--;

        if(i>lineString.length()){
            return null;
        }


        word = lineString;
        if (wordIndex < word.split(" ").length) {
            // A prefix ending just after a space belongs to the word before it, so the count of
            // passed spaces drops by one.
            if (lineString.charAt(i - 1) == ' ') wordIndex--;
            // For example, on the line "e4 e5" with a tap inside "e5", the loop passes one space
            // and leaves wordIndex at 1. It then returns "e5" with its offset in the whole text.
            int start = text.indexOf(word.split(" ")[wordIndex], searchFrom);
            res.putString("word", word.split(" ")[wordIndex]);
            res.putInt("start", start);
            return res;
        } else
            return null;
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();
        layout.draw(canvas);
        canvas.restore();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        Log.d("CanvasView", "onMeasure: Width ");
        MeasureSpec.getSize(widthMeasureSpec);

        // super.onMeasure runs first so getMeasuredWidth inside updateLayout holds this pass's
        // width. The view then takes the layout's height so every wrapped line fits.
        updateLayout();
        setMeasuredDimension(layout.getWidth(), layout.getHeight());

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        Log.d("CanvasView", "onSizeChanged: w" + w);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {


        if (event.getAction() == MotionEvent.ACTION_UP) {

            float x = event.getX();
            float y = event.getY();

            Bundle res = findWordAt(x, y);
            if (listener != null) {
                // findWordAt's Bundle, or null when no word was found, is converted to an index by
                // NotationHelper.getIndex and passed to the listener.
                int word = NotationHelper.getIndex(res);
                listener.onProgress(word);
            }
        }


        // Consuming every event, including ACTION_DOWN, is what lets the view receive the later
        // ACTION_UP.
        return true;
    }

    public void setListener(GameListener listener) {
        this.listener = listener;
    }


}
