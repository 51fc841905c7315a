/*
 * Plays moves on TwoPlayerActivity's two boards by dispatching real touch events through the
 * window. It then checks the game that both boards share in PgnNotation.currentGame, the move
 * labels, the check highlights, the layout weights and the vibration. The bottom board is white's
 * and the top board is black's. tap turns a square name into a screen cell, and tapCell turns that
 * cell into a down and an up event and then drains the main looper. The screen qualifier fixes a
 * tall phone size, so both boards lay out with a positive square size.
 */
package com.dorvinex.moves.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorvinex.common.views.PromotionPieceView;
import com.dorvinex.moves.R;
import com.dorvinex.moves.views.BoardView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import app.board.PgnNotation;
import chess.game.Game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class TwoPlayerActivityTest {

    /**
     * Position after 1. e4: black to move, with e3 as the en passant square. The takeback must
     * bring back exactly this string.
     */
    private static final String AFTER_E4 = "rnbqkbnr/pppppppp/8/8/4P3/8/PPPP1PPP/RNBQKBNR b KQkq e3 0 1";

    /**
     * Each test sets this before calling any helper, because the helpers look up views in it.
     */
    private TwoPlayerActivity activity;

    @Test
    public void whitePlaysBelowBlackAboveAndATakebackRestoresThePosition() {
        activity = Robolectric.buildActivity(TwoPlayerActivity.class).setup().get();
        BoardView bottom = board(R.id.boardLayout2);
        BoardView top = board(R.id.boardLayout1);

        tap(bottom, "e2");
        // After the first tap the bottom board holds the selected pawn's legal moves.
        assertTrue("legal-move dots shown", bottom.hasLegalMoves);
        tap(bottom, "e4");
        assertEquals(AFTER_E4, fen());
        assertEquals("1. e4", text(R.id.lastMoveWhite));
        // Advances the looper clock two seconds, so delayed work, such as the weight change after
        // white moves, has run before the weight is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("black's board grows", 0.4f, weight(R.id.parentLayoutWhite), 0.01f);

        tap(top, "e7");
        tap(top, "e5");
        assertEquals("1... e5", text(R.id.lastMoveBlack));

        tap(bottom, "e4");
        // e4 to e5 is blocked by black's pawn, so the move is refused and the last label stays
        // black's e5.
        tap(bottom, "e5");
        assertEquals("the blocked pawn stays", "1... e5", PgnNotation.getCurrentMoveLabel());
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        // The shadow reports the length of the last vibration, which is 60 ms for the refused
        // move.
        assertEquals("an illegal move vibrates", 60L, shadowOf(vibrator).getMilliseconds());

        activity.findViewById(R.id.btnTakeBack).performClick();
        // Runs the work the takeback click posted before the position is read.
        idle();
        assertEquals(AFTER_E4, fen());
        assertEquals("1. e4", text(R.id.lastMoveWhite));
    }

    @Test
    public void blackPromotesOnTheTopBoardAndEachKingInCheckIsMarkedOnItsOwnBoard() {
        activity = Robolectric.buildActivity(TwoPlayerActivity.class).setup().get();
        // Replaces the game with a set-up position: a black pawn on e2 one step from promotion,
        // the black king on f2, a white knight on e3 and the white king on a1, with black to move.
        // resetBoard makes the fragment show it.
        PgnNotation.currentGame = new Game("[SetUp \"1\"]\n[FEN \"8/8/8/8/8/4N3/4pk2/K7 b - - 0 1\"]\n\n*");
        ((BoardFragment) activity.getSupportFragmentManager().findFragmentByTag("two_boards")).resetBoard();
        BoardView top = board(R.id.boardLayout1);
        BoardView bottom = board(R.id.boardLayout2);

        tap(top, "e2");
        tap(top, "e1");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The promotion picker is the second child of the top board's frame; the board itself is
        // the first.
        PromotionPieceView picker = (PromotionPieceView) ((FrameLayout) activity.findViewById(R.id.boardLayout1)).getChildAt(1);
        assertEquals(View.VISIBLE, picker.getVisibility());
        // While the picker is shown, the top board is hidden.
        assertEquals(View.GONE, top.getVisibility());
        // The picker sizes its cells when drawn; Robolectric draws nothing on its own.
        picker.draw(new Canvas(Bitmap.createBitmap(picker.getWidth(), picker.getHeight(), Bitmap.Config.ARGB_8888)));
        // The picker is turned toward black like the board, so black's first cell (the queen) is bottom right here.
        tapCell(picker, 3, 3, picker.squareSize);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // e1 now holds a black queen and it is white's second move; the queen checks white's king
        // on a1 along the first rank.
        assertEquals("8/8/8/8/8/4N3/5k2/K3q3 w - - 0 2", fen());
        assertEquals(View.VISIBLE, top.getVisibility());
        // The bottom board's private highlightedPiece is read by reflection; 16 is its value while
        // white's king is in check.
        assertEquals("white's king in check", 16, highlighted(bottom));

        tap(bottom, "e3");
        tap(bottom, "d1");
        // Ne3-d1 blocks the queen's check on the first rank and itself checks black's king on f2,
        // so the mark moves to the top board.
        assertEquals("8/8/8/8/8/8/5k2/K2Nq3 b - - 1 2", fen());
        assertEquals("black's king in check", 26, highlighted(top));
        // -1 is the value the field holds once a board's check mark is cleared.
        assertEquals("white's mark is cleared", -1, highlighted(bottom));
    }

    private BoardView board(int layoutId) {
        // Each board's frame holds its BoardView as the first child.
        return (BoardView) ((FrameLayout) activity.findViewById(layoutId)).getChildAt(0);
    }

    private static int highlighted(BoardView board) {
        // The field is private, so it is read by reflection; renaming it in BoardView breaks this
        // helper.
        return ReflectionHelpers.getField(board, "highlightedPiece");
    }

    private float weight(int id) {
        // The cast expects the view to sit in a LinearLayout, whose params carry the weight.
        return ((LinearLayout.LayoutParams) activity.findViewById(id).getLayoutParams()).weight;
    }

    private String fen() {
        // Reads the position from the static game that both boards share, not from a view.
        return PgnNotation.currentGame.getPosition().getFen();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Taps a square where a player sees it on the screen: both boards show rank 8 at the top of the
     * screen, so black, sitting opposite, sees the top board from his side.
     */
    private void tap(BoardView board, String square) {
        // With a square size of zero, every tap would land on the board's top-left corner.
        assertTrue("laid out", board.squareSize > 0);
        // The column comes from the file letter and the row counts down from rank 8: e2 gives
        // column 4, row 6, and e7 gives column 4, row 1.
        tapCell(board, square.charAt(0) - 'a', '8' - square.charAt(1), board.squareSize);
    }

    /** Touches the middle of a cell through the window, as a finger does. */
    private void tapCell(View view, int col, int row, int cellSize) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // Aims at the cell's centre: for column 4 and a 100-pixel cell, x is 450 pixels past the
        // view's left edge.
        float x = at[0] + col * cellSize + cellSize / 2f;
        float y = at[1] + row * cellSize + cellSize / 2f;
        // Dispatching through the decor view lets the window route the touch to whichever view is
        // under the point, as it does for a finger.
        View window = activity.getWindow().getDecorView();
        long now = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up event comes 50 ms after the down event at the same point, so it reads as a tap
        // rather than a drag.
        window.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Runs the work the tap posted before the caller checks the result.
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
