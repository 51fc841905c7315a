/*
 * Exposes an 8×8 board view to accessibility services as 64 virtual cells, so a screen reader can
 * explore, announce and activate squares. Cell ids run row by row (id = y*8 + x).
 * ExploreByTouchHelper calls getVirtualViewAt to map a touch to an id,
 * onPopulateNodeForVirtualView for each cell's text and bounds, and onPopulateEventForVirtualView
 * when a cell is announced. Piece data and geometry are read live from either a BaseBoardView or a
 * NewBaseBoardView, and activations go to the BoardListener with isPromo false.
 */
package accessibility;

import app.core.R;
import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;


import com.dorvinex.common.util.MoveAnnouncer;
import com.dorvinex.common.util.ServerLogger;
import com.dorvinex.common.views.BaseBoardView;
import com.dorvinex.common.views.NewBaseBoardView;

import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

import java.util.List;

public class BoardAccessHelper extends androidx.customview.widget.ExploreByTouchHelper {


    private static final String TAG = "b";
    /**
     * Scratch rect rewritten for every node this helper populates.
     */
    private final Rect bounds = new Rect();
    private final View boardView;
    private final BoardListener listener;
    private final Context context;
    /**
     * Stays false until enableSelection is called, and is passed to MoveAnnouncer.squareName for
     * every cell description.
     */
    private boolean highlightSelected;
    /**
     * Read once in the constructor, so changing the logging setting later does not affect this
     * helper.
     */
    private final boolean debugLogging;

    /**
     * Shared with PromotionAccessHelper; isPromo tells the two sources apart, and cellPosition is
     * a board id 0–63 or a promotion slot 0–3.
     */
    public interface BoardListener {
        void onCellClick(int cellPosition, boolean isPromo);

        void onCellLongClick(int cellPosition, boolean isPromo);

        void onCellAnnounced(int cellPosition, boolean isPromo);


    }

    public BoardAccessHelper(Context context, View boardView, BoardListener listener) {
        super(boardView);
        this.boardView = boardView;
        this.context = context;
        this.listener = listener;
        this.debugLogging = ServerLogger.isLoggingEnabled(context);
    }

    /**
     * Builds the spoken text for a cell from the piece byte at board[virtualViewId]; for example
     * id 19 gives x 3, y 2. With no board loaded the text is empty.
     */
    private String describeCell(int virtualViewId, View boardView) {
        int x = virtualViewId % 8;
        int y = virtualViewId / 8;
        String accString;
        byte[] board;
        double cursorX;
        double cursorY;
        boolean isFlipped;
        int from;
        if (this.boardView instanceof BaseBoardView) {
            BaseBoardView baseBoardView1 = ((BaseBoardView) boardView);
            board = baseBoardView1.board;
            isFlipped = baseBoardView1.isFlipped();
            cursorX = baseBoardView1.fromX;
            cursorY = baseBoardView1.fromY;
        } else {
            NewBaseBoardView baseBoardView1 = ((NewBaseBoardView) boardView);
            board = baseBoardView1.board;
            isFlipped = baseBoardView1.isFlipped();
            cursorX = baseBoardView1.cursorX;
            cursorY = baseBoardView1.cursorY;
        }
        if (board != null) {
            from = board[virtualViewId];
            accString = MoveAnnouncer.squareName(context, (byte) from, x, y, isFlipped, highlightSelected);
            // The cursor is held as doubles, so a cell counts as selected only when the cursor
            // sits exactly on its whole coordinates and the cell holds a non-zero piece.
            if (cursorX == x && cursorY == y && from != 0) {
                // mark the selection
                accString += ". " + context.getString(R.string.acc_selected);
            }
        } else {
            accString = "";
        }
        return accString;
    }

    /**
     * Square size in pixels, or 0 when the view is neither board type.
     */
    private int getCellSize() {
        if (boardView instanceof BaseBoardView) {
            return ((BaseBoardView) boardView).squareSize;
        } else if (boardView instanceof NewBaseBoardView) {
            return ((NewBaseBoardView) boardView).squareSize;
        } else return 0;
    }

    /**
     * Lines are prefixed with "BTH" and sent to the server log only when debugLogging was on at
     * construction.
     */
    private void  logDebug(String str) {
        if (debugLogging) {
            ServerLogger.getInstance().appendLog("BTH " + str);
        }
    }

    @Override
    protected void getVisibleVirtualViews(List<Integer> virtualViewIds) {

        // All 64 cells are always reported. The loop runs column by column, but the ids themselves
        // are row-major.
        for (int x = 0; x < 8; x++) {
            for (int y = 0; y < 8; y++) {
                int idx = y * 8 + x;
                virtualViewIds.add(idx);
            }
        }
    }

    @Override
    protected boolean onPerformActionForVirtualView(int virtualViewId, int action, Bundle arguments) {
        String str = "onperformaction id " + virtualViewId + " action " + action;
        Log.d(TAG, str);
        logDebug(str);

        // Only clicks and long clicks are forwarded. The method returns false, reporting the
        // action as not handled even after the listener ran.
        if (listener != null) {
            if (action == AccessibilityNodeInfo.ACTION_CLICK) {
                listener.onCellClick(virtualViewId, false);
            } else if (action == AccessibilityNodeInfo.ACTION_LONG_CLICK) {
                listener.onCellLongClick(virtualViewId, false);
            }
        } else {
            str = "listener is null, cannot handle clicks";
            logDebug(str);
        }

        return false;
    }

    @Override
    protected void onPopulateEventForVirtualView(int virtualViewId, AccessibilityEvent event) {
        String desc = describeCell(virtualViewId, boardView);

        String str = "populate event for virtualid " + virtualViewId + " eventaction " + event.getAction() + " content " + desc;

        logDebug(str);

        event.setContentDescription(desc);
        // Every announcement is also reported to the listener with its cell id.
        listener.onCellAnnounced(virtualViewId, false);
    }


    @Override
    protected void onPopulateNodeForVirtualView(int virtualViewId, AccessibilityNodeInfoCompat node) {
        int x = virtualViewId % 8;
        int y = virtualViewId / 8;
        String desc = describeCell(virtualViewId, boardView);
        node.setText(desc);
        int l;
        int b;
        int r;
        final int cellSize = getCellSize();
        // Cell rectangle in view pixels: with cellSize 100, id 10 (x 2, y 1) spans left 200, top
        // 100, right 300, bottom 200.
        int top = y * cellSize;
        l = x * cellSize;
        r = l + cellSize;
        b = top + cellSize;

        // this board is drawn inside its borders, so shift the cell by them
        if (boardView instanceof NewBaseBoardView) {
            top += ((NewBaseBoardView) boardView).tinyBorderWidth + ((NewBaseBoardView) boardView).borderWidth;
            l += ((NewBaseBoardView) boardView).tinyBorderWidth + ((NewBaseBoardView) boardView).borderWidth;
            r += ((NewBaseBoardView) boardView).tinyBorderWidth + ((NewBaseBoardView) boardView).borderWidth;
            b += ((NewBaseBoardView) boardView).tinyBorderWidth + ((NewBaseBoardView) boardView).borderWidth;

        }
        bounds.top = top;
        bounds.left = l;
        bounds.right = r;
        bounds.bottom = b;

        node.setBoundsInParent(bounds);
        // Advertising both actions is what lets onPerformActionForVirtualView receive them for
        // this cell.
        node.addAction(AccessibilityNodeInfo.ACTION_CLICK);
        node.addAction(AccessibilityNodeInfo.ACTION_LONG_CLICK);
    }

    /**
     * Sets the highlight flag for all later descriptions; nothing here clears it again.
     */
    public void enableSelection() {
        highlightSelected = true;
    }


    /**
     * Maps a touch to a cell by subtracting the centring offset and dividing by cellSize. For
     * example, width 900 and cellSize 100 give offset 50, so x 275, y 160 becomes column 2, row 1,
     * id 10. Points outside the grid return Integer.MIN_VALUE, which ExploreByTouchHelper treats
     * as no virtual view.
     */
    @Override
    protected int getVirtualViewAt(float x, float y) {
        final int cellSize = getCellSize();

        // the horizontal centring offset is used for both axes
        float leftOff = (boardView.getWidth() - cellSize * 8) / 2;

        int xx, yy;


        xx = (int) Math.floor((x - leftOff) / cellSize);

        yy = (int) Math.floor((y - leftOff) / cellSize);


        int idx;


        if (xx < 8 && yy < 8 && xx >= 0 && yy >= 0) {
            idx = yy * 8 + xx;
            Log.d(TAG, "getVirtualViewAt x " + xx + " y " + yy + " idx " + idx);
        } else {
            idx = Integer.MIN_VALUE;
        }
        return idx;
    }
}
