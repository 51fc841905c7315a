/*
 * Checks the board-sharing screen. A ShareBoardVO built from a hand-written Parcel is passed in
 * the intent, and the test then reads the header texts and the board array, and samples pixels
 * from the view's bitmap while feeding it synthetic touches. Native graphics mode makes drawing
 * produce real pixels, and the fixed screen qualifiers keep the square size and layout the same
 * from run to run.
 */
package com.dorvinex.common.ui.shareboard;

import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.dorvinex.common.views.ShareBoardView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.core.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ParentShareBoardActivityTest {

    /**
     * The values are written in the order the ShareBoardVO(Parcel) constructor reads them; any
     * change to that order has to be made in both places.
     */
    private static ShareBoardVO sharedBoard() {
        Parcel p = Parcel.obtain();
        p.writeString("rnbqkbnr/pppp1ppp/8/4p3/4P3/8/PPPP1PPP/RNBQKBNR w KQkq - 0 2");
        p.writeByte((byte) 0);
        p.writeIntArray(new int[]{4, 3});
        p.writeIntArray(new int[]{4, 1});
        p.writeInt(0);
        p.writeStringArray(new String[]{"Carlsen, Magnus", "Nepo, Ian"});
        p.writeString("1-0");
        p.writeStringArray(new String[]{"1:02:03", "0:59:00"});
        p.writeStringArray(new String[]{"NORW", "RUSS"});
        p.writeStringArray(new String[]{"2850", "?"});
        p.writeInt(0);
        // Rewinds the parcel so the constructor reads from the first value written.
        p.setDataPosition(0);
        ShareBoardVO vo = new ShareBoardVO(p);
        // The parcel is recycled only after the constructor has read it.
        p.recycle();
        return vo;
    }

    private static void touch(ShareBoardView v, int action, int col, int row) {
        // Aims at the centre of the square in view coordinates, with column 0 on the left and row
        // 0 at the top, so row 4 is the fourth rank and row 2 the sixth.
        float x = col * v.squareSize + v.squareSize / 2f;
        float y = row * v.squareSize + v.squareSize / 2f;
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    private static int pixel(ShareBoardView v, int col, int row) {
        // Samples a point 3 pixels inside the square's top-left corner; a mark on the square has
        // to change it.
        return v.boardBitmap.getPixel(col * v.squareSize + 3, row * v.squareSize + 3);
    }

    /** Job 8: the shared board and header show; marks and arrows draw in the picked colour; reset clears them. */
    @Test
    public void showsTheSharedBoardAndDrawsMarksInThePickedColour() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ParentShareBoardActivity.class);
        intent.putExtra("share_board_vo", sharedBoard());
        ParentShareBoardActivity a = Robolectric.buildActivity(ParentShareBoardActivity.class, intent)
                .setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // Each header shows the second array's entry followed by the part of the name before the
        // comma.
        assertEquals("NORW Carlsen", ((TextView) a.findViewById(R.id.tvHeaderWhite)).getText().toString());
        assertEquals("RUSS Nepo", ((TextView) a.findViewById(R.id.tvHeaderBlack)).getText().toString());
        assertEquals("1-0", ((TextView) a.findViewById(R.id.tvHeaderResult)).getText().toString());
        assertEquals("1:02:03", ((TextView) a.findViewById(R.id.tvClockWhite)).getText().toString());
        assertEquals(View.VISIBLE, a.findViewById(R.id.tvRatingWhite).getVisibility());
        // White's rating is shown, but Black's "?" leaves its rating hidden.
        assertEquals(View.GONE, a.findViewById(R.id.tvRatingBlack).getVisibility());

        ShareBoardView board = a.findViewById(R.id.shareBoardView);
        // squareSize must be set by layout before the touch and pixel helpers can compute
        // positions.
        assertTrue(board.squareSize > 0);
        assertEquals(16, board.board[60]);               // white king on e1
        int before = pixel(board, 0, 4);                 // a4, empty

        GridView grid = a.findViewById(R.id.colorGrid);
        // Clicking the grid item at position 2 selects that colour for new marks and arrows.
        grid.performItemClick(grid.getAdapter().getView(2, null, grid), 2, 2);   // blue
        touch(board, MotionEvent.ACTION_DOWN, 0, 4);
        touch(board, MotionEvent.ACTION_UP, 0, 4);       // a tap marks the square
        int marked = pixel(board, 0, 4);
        assertNotEquals(before, marked);
        assertTrue("blue mark", Color.blue(marked) > Color.red(marked));

        touch(board, MotionEvent.ACTION_DOWN, 7, 4);     // a drag draws an arrow h4 -> h6
        touch(board, MotionEvent.ACTION_MOVE, 7, 2);
        touch(board, MotionEvent.ACTION_UP, 7, 2);
        // Samples the centre of row 3, the h5 square, which lies between the arrow's two ends.
        int arrow = board.boardBitmap.getPixel(7 * board.squareSize + board.squareSize / 2,
                3 * board.squareSize + board.squareSize / 2);
        assertTrue("arrow", Color.blue(arrow) > Color.red(arrow));

        // The row of buttons is the view placed right after the colour grid in the grid's parent.
        android.view.ViewGroup buttons = (android.view.ViewGroup) ((android.view.ViewGroup) grid.getParent())
                .getChildAt(((android.view.ViewGroup) grid.getParent()).indexOfChild(grid) + 1);
        buttons.getChildAt(2).performClick();            // reset
        // After reset, the marked square's pixel matches its colour from before any mark.
        assertEquals(before, pixel(board, 0, 4));
    }
}
