/*
 * Drives the puzzle-of-the-day screen end to end in Robolectric. start opens it with an optional
 * puzzle and draws the board once so it has square sizes. tap turns a square name into a down/up
 * touch pair at that square's centre, move plays two taps and lets the delayed answer run, and fen
 * reads the position back through the activity's game. The tests cover the sample puzzle's right
 * and wrong moves with its lives, a promotion through its dialog, and sharing the board as a PNG.
 */
package com.dorvinex.common.puzzles;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.dorvinex.common.views.NewBaseBoardView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.time.Duration;

import app.core.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The fixed screen size gives the board a nonzero width and height. Native graphics mode makes the
 * bitmap drawing and PNG encoding below run real pixel code.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PuzzleOfTheDayActivityTest {

    private static PuzzleOfTheDayActivity start(PuzzleVO vo) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PuzzleOfTheDayActivity.class);
        // With a null puzzle no extra is added, so the activity opens its own puzzle. The first
        // and third tests rely on that puzzle, whose line starts 18. Bxh7+.
        if (vo != null) {
            intent.putExtra("key_pz_vo", vo);
        }
        PuzzleOfTheDayActivity a = Robolectric.buildActivity(PuzzleOfTheDayActivity.class, intent)
                .setup().get();
        // Runs the work posted during setup before the board is measured.
        shadowOf(Looper.getMainLooper()).idle();
        // the board computes its squares when it is drawn, as on the screen's first frame
        NewBaseBoardView board = a.findViewById(R.id.boardView);
        // Bitmap.createBitmap rejects a zero width or height, so this fails at once if layout left
        // the board unsized.
        board.draw(new Canvas(Bitmap.createBitmap(board.getWidth(), board.getHeight(), Bitmap.Config.ARGB_8888)));
        return a;
    }

    /** Taps a square (file 0..7 = a..h, rank 1..8) through the board's touch and click listeners. */
    private static void tap(PuzzleOfTheDayActivity a, String square) {
        NewBaseBoardView board = a.findViewById(R.id.boardView);
        // For "d3", col = 'd' - 'a' = 3 and row = '8' - '3' = 5, so rank 8 is row 0 at the top.
        // This holds only while the board is drawn unflipped.
        int col = square.charAt(0) - 'a';
        int row = '8' - square.charAt(1);
        // Centres the 8-square grid in the view. The same offset is used for y, so the board is
        // taken to be square. With width 820 and squareSize 100, offset is 10 and d3's centre is x
        // = 10 + 300 + 50 = 360, y = 10 + 500 + 50 = 560.
        int offset = (board.getWidth() - board.squareSize * 8) / 2;
        float x = offset + col * board.squareSize + board.squareSize / 2f;
        float y = offset + row * board.squareSize + board.squareSize / 2f;
        // Both events are at the same point, 50 ms apart, so the listeners see a tap with no
        // movement.
        long t = SystemClock.uptimeMillis();
        board.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        board.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void move(PuzzleOfTheDayActivity a, String from, String to) {
        tap(a, from);
        tap(a, to);
        // the session answers after 500 ms
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    private static String fen(PuzzleOfTheDayActivity a) {
        return a.game.game.getPosition().getFen();
    }

    /** Job 7: the right line is answered; three wrong moves cost the three lives and end the puzzle. */
    @Test
    public void samplePuzzleAnswersTheLineAndTakesLivesForWrongMoves() {
        PuzzleOfTheDayActivity a = start(null);
        // Squares are only computed in draw, so a positive size shows that start's draw call took
        // effect.
        assertTrue(((NewBaseBoardView) a.findViewById(R.id.boardView)).squareSize > 0);

        move(a, "d3", "h7");                   // 18. Bxh7+, answered 18... Kxh7
        assertTrue(fen(a), fen(a).startsWith("r1b2r2/3n1ppk/"));

        // The FEN prefix still has the king on h7 and the queen on f3, so the wrong move was
        // undone rather than kept.
        move(a, "f3", "f4");                   // wrong (19. Qh5+ is right): taken back
        assertTrue(fen(a), fen(a).startsWith("r1b2r2/3n1ppk/pq2p3/1pb1B3/3N4/5Q2/"));
        // Lives are hidden one per wrong move, starting with life1. After two wrong moves the life
        // row itself is still shown.
        assertEquals(View.GONE, a.findViewById(R.id.life1).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.life2).getVisibility());
        move(a, "f3", "f4");
        assertEquals(View.GONE, a.findViewById(R.id.life2).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.lifelayout).getVisibility());
        move(a, "f3", "f4");
        assertEquals(View.GONE, a.findViewById(R.id.life3).getVisibility());
        // The third wrong move hides the whole life row.
        assertEquals(View.GONE, a.findViewById(R.id.lifelayout).getVisibility());

        // Once the puzzle has failed, the board takes no more moves, so the queen stays on f3 and
        // the solved image stays hidden.
        move(a, "f3", "h5");                   // the puzzle is over: no more moves
        assertTrue(fen(a), fen(a).contains("/5Q2/"));
        assertEquals(View.GONE, a.findViewById(R.id.imgSolved).getVisibility());
    }

    /** A promotion shows its dialog; picking the queen solves the puzzle, which shows its image. */
    @Test
    public void promotionThroughItsDialogSolvesThePuzzle() {
        PuzzleVO vo = new PuzzleVO();
        vo.puzzleId = "promo";
        vo.title = "Promotion";
        vo.gameInfo = "White to play and mate";
        // This is a one-move line in which the a7 pawn promotes on a8 and mates the h8 king.
        vo.fen = "7k/P7/6K1/8/8/8/8/8 w - - 0 1";
        vo.notation = "1. a8=Q# 1-0";
        PuzzleOfTheDayActivity a = start(vo);

        tap(a, "a7");
        tap(a, "a8");
        // Dropping the pawn on the last rank shows the dialog instead of completing the move, so
        // the FEN is checked only after a choice.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("promotion dialog", dialog);
        assertTrue(dialog.isShowing());
        ListView list = ((AlertDialog) dialog).getListView();
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);   // queen
        // Idles past the session's delay so the solved state is reached.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));

        // The halfmove clock is 0 after a pawn move, and the move number stays 1 because Black is
        // now to move.
        assertEquals("Q6k/8/6K1/8/8/8/8/8 b - - 0 1", fen(a));
        assertEquals(View.VISIBLE, a.findViewById(R.id.imgSolved).getVisibility());
        // Solving hides the life row as well as showing the image.
        assertEquals(View.GONE, a.findViewById(R.id.lifelayout).getVisibility());
    }

    /** Share renders the board to a PNG and offers it with the puzzle text. */
    @Test
    public void shareRendersTheBoardToAPng() throws Exception {
        PuzzleOfTheDayActivity a = start(null);
        a.findViewById(R.id.shareicon).performClick();

        // The share goes out as a chooser wrapping the inner intent, whose text and stream extras
        // are checked.
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("White to play and win"));
        assertNotNull((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM));
        // The image written for the share is read back from the app's external files directory.
        File png = new File(a.getExternalFilesDir(null), "chess_puzzle.png");
        DataInputStream in = new DataInputStream(new FileInputStream(png));
        // The first 16 bytes are the PNG signature plus the IHDR chunk's length and type, so the
        // next big-endian int is the image width.
        byte[] head = new byte[16];
        in.readFully(head);
        int width = in.readInt();
        in.close();
        // Bytes 1 to 3 of the PNG signature spell PNG in ASCII.
        assertEquals("PNG", new String(head, 1, 3, "ASCII"));
        // The width must be positive and at most 640 pixels, which bounds the size of the rendered
        // board.
        assertTrue(width > 0 && width <= 640);
    }
}
