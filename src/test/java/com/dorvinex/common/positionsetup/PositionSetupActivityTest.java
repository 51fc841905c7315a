/*
 * Drives PositionSetupActivity under Robolectric with simulated taps, clicks and menu items and
 * checks the FEN it returns in KEY_FEN. start() launches it with an optional FEN and a flipped
 * flag, and each helper idles the main looper so posted work finishes before the next assertion.
 * Board squares are given as screen columns and rows, and board.board is read in the same screen
 * order, so on a flipped board index 0 is h1.
 */
package com.dorvinex.common.positionsetup;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.dorvinex.common.views.BaseBoardView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import app.core.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The qualifiers fix the screen size the layout is measured in, so the board gets a nonzero square
 * size.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class PositionSetupActivityTest {

    private ActivityController<PositionSetupActivity> controller;

    /**
     * A null fen leaves KEY_FEN out of the intent. setup() takes the activity through create,
     * start and resume before the looper is idled.
     */
    private PositionSetupActivity start(String fen, boolean flipped) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PositionSetupActivity.class);
        if (fen != null) {
            intent.putExtra("KEY_FEN", fen);
        }
        intent.putExtra("flipped", flipped);
        controller = Robolectric.buildActivity(PositionSetupActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /** Taps square (col,row) of the board view through its touch and click listeners. */
    private static void tapSquare(BaseBoardView board, int col, int row) {
        // The touch lands in the middle of the square: with a square size of 100, column 3 and row
        // 0 give x = 350, y = 50.
        float x = col * board.squareSize + board.squareSize / 2f;
        float y = row * board.squareSize + board.squareSize / 2f;
        long t = SystemClock.uptimeMillis();
        // A press and a release 50 ms later at the same point, with no movement in between.
        board.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        board.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View tray(Activity a, String tag) {
        // Tray pieces are found anywhere in the window by their view tag, a number string.
        return a.getWindow().getDecorView().findViewWithTag(tag);
    }

    private static String resultFen(Activity a) {
        return shadowOf(a).getResultIntent().getStringExtra("KEY_FEN");
    }

    private void menu(PositionSetupActivity a, int id) {
        shadowOf(a).clickMenuItem(id);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Job 5: place and clear pieces, side to move, castling, move number; Done returns KEY_FEN. */
    @Test
    public void setsUpAPositionAndReturnsItsFen() {
        PositionSetupActivity a = start("4k3/8/8/8/8/8/8/4K3 b - - 0 30", false);
        BaseBoardView board = a.findViewById(R.id.boardView);
        assertTrue(board.squareSize > 0);
        // key_dark_theme defaults to true, as in CommonActivity and the settings screen
        TypedValue light = new TypedValue();
        assertTrue(a.getTheme().resolveAttribute(R.attr.isLightTheme, light, true));
        // A data value of 0 means the light-theme flag is false, so the activity runs with a dark
        // theme.
        assertEquals(0, light.data);
        assertTrue(((RadioButton) a.findViewById(R.id.radio_black)).isChecked());
        assertEquals("30", ((EditText) a.findViewById(R.id.etMoveNum)).getText().toString());

        tray(a, "25").performClick();          // black queen
        tapSquare(board, 3, 0);                // d8
        tray(a, "14").performClick();          // white rook
        tapSquare(board, 7, 7);                // h1
        // The white rook is still selected, so the first tap on the empty a1 places one and the
        // second tap, on that same piece, removes it.
        tapSquare(board, 0, 7);                // a1
        tapSquare(board, 0, 7);                // a1 again clears it
        a.findViewById(R.id.radio_white).performClick();
        a.findViewById(R.id.whitecastleShort).performClick();
        // The plus button raises the move number from 30 to 31.
        a.findViewById(R.id.plusbtn).performClick();
        a.findViewById(R.id.btnPositionDone).performClick();

        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // K survives because the white king stands on e1 and a rook was placed on h1; side,
        // castling and move number reflect the changed controls.
        assertEquals("3qk3/8/8/8/8/8/8/4K2R w K - 0 31", resultFen(a));
    }

    /** The side radios, castling boxes and move number come from the FEN it is started with. */
    @Test
    public void loadsCastlingRightsOfTheGivenFen() {
        PositionSetupActivity a = start("r3k3/8/8/8/8/8/8/R3K2R w KQq - 0 12", false);
        assertTrue(((CheckBox) a.findViewById(R.id.whitecastleShort)).isChecked());
        assertTrue(((CheckBox) a.findViewById(R.id.whitecastleLong)).isChecked());
        assertFalse(((CheckBox) a.findViewById(R.id.blackcastleShort)).isChecked());
        assertTrue(((CheckBox) a.findViewById(R.id.blackcastleLong)).isChecked());
        // Done with nothing changed returns the starting FEN as it was, including the partial
        // rights KQq.
        a.findViewById(R.id.btnPositionDone).performClick();
        assertEquals("r3k3/8/8/8/8/8/8/R3K2R w KQq - 0 12", resultFen(a));
    }

    /** Menu: clear, new, invert pieces on a flipped board (FEN still from white's side), flip. */
    @Test
    public void menuActionsChangeTheBoard() {
        PositionSetupActivity a = start(null, true);
        BaseBoardView board = a.findViewById(R.id.boardView);
        menu(a, R.id.menu_clear_board);
        for (byte b : board.board) {
            assertEquals(0, b);
        }
        menu(a, R.id.menu_new_board);
        assertEquals(14, board.board[0]);      // flipped: h1 at the top left
        menu(a, R.id.menu_invert_pieces);
        assertEquals(24, board.board[0]);      // black now on rank 1
        a.findViewById(R.id.btnPositionDone).performClick();
        // The FEN is still written from White's side: after inversion the white pieces stand on
        // ranks 8 and 7 and the black ones on 1 and 2, while side to move and castling stay as
        // they were.
        assertEquals("RNBQKBNR/PPPPPPPP/8/8/8/8/pppppppp/rnbqkbnr w KQkq - 0 1", resultFen(a));

        a = start(null, false);
        board = a.findViewById(R.id.boardView);
        menu(a, R.id.menu_invert_coordinates);
        assertTrue(board.isFlipped());
    }

    /** Without both kings Done does not return a FEN. */
    @Test
    public void rejectsAPositionWithoutBothKings() {
        PositionSetupActivity a = start("4k3/8/8/8/8/8/8/4K3 w - - 0 1", false);
        BaseBoardView board = a.findViewById(R.id.boardView);
        tray(a, "16").performClick();
        tapSquare(board, 4, 7);                // e1 holds the white king: cleared
        // Index 60 is screen row 7, column 4, which is e1 on an unflipped board.
        assertEquals(0, board.board[60]);
        a.findViewById(R.id.btnPositionDone).performClick();
        assertFalse(a.isFinishing());
    }

    /** Back after a change asks apply/discard: discard cancels, apply returns the FEN. */
    @Test
    public void backWithChangesAsksToApplyOrDiscard() {
        PositionSetupActivity a = start(null, false);
        a.onBackPressed();
        assertTrue("no change: back leaves", a.isFinishing());

        a = start(null, false);
        menu(a, R.id.menu_clear_board);
        // Clearing and resetting gives the start position back, yet it still counts as a change,
        // so Back asks first.
        menu(a, R.id.menu_new_board);
        a.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(a.isFinishing());
        // The dialog is a child fragment of the "posfrag" fragment, tagged "dlgdis".
        DialogFragment dlg = (DialogFragment) a.getSupportFragmentManager()
                .findFragmentByTag("posfrag").getChildFragmentManager().findFragmentByTag("dlgdis");
        ((AlertDialog) dlg.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals("rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1", resultFen(a));

        a = start(null, false);
        menu(a, R.id.menu_invert_pieces);
        a.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        dlg = (DialogFragment) a.getSupportFragmentManager()
                .findFragmentByTag("posfrag").getChildFragmentManager().findFragmentByTag("dlgdis");
        ((AlertDialog) dlg.getDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
        assertNull(shadowOf(a).getResultIntent());
    }
}
