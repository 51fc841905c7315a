/*
 * Drives an undo bar view. show stores a message and a Parcelable state, makes the bar visible
 * (faded in unless immediate) and schedules an automatic hide after 5000 ms. hide cancels that
 * scheduled task, then either fades the bar out or hides it at once, and then calls
 * listener.onHide. The stored message and state are cleared once the bar is GONE. Pressing the
 * undo button passes the stored state to listener.onUndo and then hides the bar.
 */
package app.board;

import app.core.R;
import android.os.Handler;
import android.os.Parcelable;
import android.view.View;
import android.widget.TextView;


public class UndoBar {

    private final View barView;

    private final TextView messageView;

    private final com.nineoldandroids.view.ViewPropertyAnimator animatorCompat;

    /**
     * Created on the constructing thread, so autoHideTask runs on that thread's Looper.
     */
    private final Handler handler = new Handler();

    private CharSequence undoMessage;

    private Parcelable undoState;

    private final UndoListener listener;

    private final Runnable autoHideTask = new Runnable() {
        @Override
        public void run() {
            hide(false);
        }
    };

    public UndoBar(View barView, UndoListener listener) {
        this.barView = barView;
        this.animatorCompat = com.nineoldandroids.view.ViewPropertyAnimator.animate(barView);
        this.listener = listener;
        this.messageView = (TextView) this.barView
                .findViewById(R.id.undobar_message);
        this.barView.findViewById(R.id.undobar_button)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // onUndo runs before hide, whose onHide makes the pending action final.
                        UndoBar.this.listener.onUndo(undoState);
                        hide(false);
                    }
                });

        // The bar starts hidden, and this call already invokes listener.onHide once.
        hide(true);
    }

    public void hide(boolean immediate) {
        handler.removeCallbacks(autoHideTask);
        if (immediate) {
            barView.setVisibility(View.GONE);
            com.nineoldandroids.view.ViewHelper.setAlpha(barView, 0f);
            undoMessage = null;
            undoState = null;
        } else {
            // On the animated path the message and state are cleared only when the fade ends,
            // while onHide below runs at once.
            animatorCompat.cancel();
            animatorCompat.alpha(0f)
                    .setDuration(barView.getResources().getInteger(
                            android.R.integer.config_shortAnimTime))
                    .setListener(new com.nineoldandroids.animation.AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(com.nineoldandroids.animation.Animator view) {
                            barView.setVisibility(View.GONE);
                            undoMessage = null;
                            undoState = null;
                        }
                    });
        }
        // Runs on every hide: after the constructor's immediate hide, after onUndo and after the
        // timer fires.
        listener.onHide();
    }

    public void show(boolean immediate, CharSequence message,
            Parcelable state) {
        undoState = state;
        undoMessage = message;
        messageView.setText(undoMessage);
        handler.removeCallbacks(autoHideTask);
        // Each show restarts the 5000 ms timer, so a new message gets the full time.
        handler.postDelayed(autoHideTask, 5000);

        barView.setVisibility(View.VISIBLE);
        if (immediate) {
            barView.setAlpha(1f);
        } else {
            // Removing the listener first stops a pending fade-out's onAnimationEnd from hiding
            // the bar and clearing the new state when cancel ends it.
            animatorCompat.setListener(null);
            animatorCompat.cancel();
            animatorCompat.alpha(1f)
                    .setDuration(barView.getResources().getInteger(
                            android.R.integer.config_shortAnimTime))
                    .setListener(null);
        }
    }

    public static interface UndoListener {
        void onUndo(Parcelable token);

        void onHide();
    }

}
