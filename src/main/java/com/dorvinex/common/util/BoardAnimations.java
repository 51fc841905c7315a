/*
 * Small board helpers: a circular reveal of a board view from its center, and a slide-in, fade-out
 * activity transition.
 */
package com.dorvinex.common.util;

import android.animation.Animator;
import android.app.Activity;
import android.view.View;
import android.view.ViewAnimationUtils;

import app.core.R;

import com.dorvinex.common.views.BaseBoardView;

public class BoardAnimations {

    public static void revealBoard(BaseBoardView chessBoardView) {
        final int x = chessBoardView.getWidth() / 2;
        final int y = chessBoardView.getHeight() / 2;
        final float startRadius = 0;
        // The end radius is the distance from center to corner, so the circle covers the whole
        // view. An 800×600 view gives x 400, y 300 and radius 500.
        final float endRadius = (float) Math.hypot(x, y);
        Animator revealAnimator = ViewAnimationUtils.createCircularReveal(chessBoardView, x, y, startRadius, endRadius);
        revealAnimator.setDuration(450);
        chessBoardView.setVisibility(View.VISIBLE);
        revealAnimator.start();
    }

    public static void applySlideTransition(Activity activity) {
        activity.overridePendingTransition(R.anim.right_slide_in, R.anim.fade_out);
    }
}
