/*
 * Exposes the promotion-piece picker as four virtual cells in one row, with ids 0–3 from left to
 * right. Each id's text is the entry at the same index of the promote string array. Activations
 * and announcements go to the shared BoardListener with isPromo true, so the receiver can tell
 * them from board cells.
 */
package accessibility;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import app.core.R;

import com.dorvinex.common.views.PromotionPieceView;

import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

import java.util.List;

public class PromotionAccessHelper extends androidx.customview.widget.ExploreByTouchHelper {

    private static final String TAG = "c";
    private final PromotionPieceView promotionView;
    private final BoardAccessHelper.BoardListener listener;
    private final Context context;
    private final Rect bounds = new Rect();

    public PromotionAccessHelper(Context context, View promotionView, BoardAccessHelper.BoardListener listener) {
        super(promotionView);
        // The cast means any view other than a PromotionPieceView fails with ClassCastException at
        // construction.
        this.promotionView = (PromotionPieceView) promotionView;
        this.context = context;
        this.listener = listener;
    }

    /**
     * Loads the array on every call. An id at or past its length throws
     * ArrayIndexOutOfBoundsException, so the array must hold at least the four entries offered.
     */
    private String getPieceDescription(int virtualViewId) {
        Log.d(TAG, "get accessibility string on board touch " + virtualViewId);
        String[] pieces = context.getResources().getStringArray(R.array.promote);
        return pieces[virtualViewId];
    }

    @Override
    protected void getVisibleVirtualViews(List<Integer> virtualViewIds) {
        Log.d(TAG, "getvisible virtual view " + virtualViewIds);

        // Always exactly four slots, matching the ids the hit test can return.
        for (int i = 0; i < 4; i++) {

            virtualViewIds.add(i);

        }
    }


    @Override
    protected boolean onPerformActionForVirtualView(int virtualViewId, int action, Bundle arguments) {
        String str = "onperformaction id " + virtualViewId + " action " + action;
        Log.d(TAG, str);

        if (listener != null) {
            if (action == AccessibilityNodeInfo.ACTION_CLICK) {
                listener.onCellClick(virtualViewId, true);
            } else if (action == AccessibilityNodeInfo.ACTION_LONG_CLICK) {
                listener.onCellLongClick(virtualViewId, true);
            }
        }

        // Returns false, reporting the action as not handled even after the listener is called.
        return false;
    }

    @Override
    protected void onPopulateEventForVirtualView(int virtualViewId, AccessibilityEvent event) {
        String str = "populate event for virtualid " + virtualViewId;

        Log.d(TAG, str);

        event.setContentDescription(getPieceDescription(virtualViewId));
        listener.onCellAnnounced(virtualViewId, true);
    }

    @Override
    protected void onPopulateNodeForVirtualView(int virtualViewId, AccessibilityNodeInfoCompat node) {

        Log.d(TAG, "onpopulate node, viewid " + virtualViewId);

        String desc = getPieceDescription(virtualViewId);
        node.setText(desc);


        // Slots sit side by side from the view's top-left corner: with squareSize 120, id 2 spans
        // left 240 to right 360 and top 0 to bottom 120.
        int l, r, t, b;
        int cellSize = promotionView.squareSize;
        t = 0;
        l = cellSize * virtualViewId;
        r = l + cellSize;
        b = cellSize;

        bounds.top = t;
        bounds.left = l;
        bounds.right = r;
        bounds.bottom = b;

        node.setBoundsInParent(bounds);
        node.addAction(AccessibilityNodeInfo.ACTION_CLICK);
        node.addAction(AccessibilityNodeInfo.ACTION_LONG_CLICK);


        Log.d(TAG, "rect bounds top " + t + " l " + l + " r " + r + " bottom " + b);
    }


    /**
     * Only row 0, columns 0–3, counts as a hit. For example, width 600 and squareSize 120 give
     * offset 60, so x 200, y 100 yields column 1, row 0, id 1. Everything else returns
     * Integer.MIN_VALUE, ExploreByTouchHelper's id for no view.
     */
    @Override
    protected int getVirtualViewAt(float x, float y) {

        int boardSize = promotionView.getWidth();
        int cellSize = promotionView.squareSize;
        // the horizontal centring offset is used for both axes
        float leftOff = (boardSize - cellSize * 4) / 2;

        int xx, yy;

        xx = (int) Math.floor((x - leftOff) / cellSize);

        yy = (int) Math.floor((y - leftOff) / promotionView.squareSize);


        int idx;

        if (xx >= 0 && xx < 4 && yy == 0) {
            idx = xx;
        } else {
            idx = Integer.MIN_VALUE;
        }


        return idx;

    }
}
