/*
 * Tests PuzzleSession without any views. start builds a session from a FEN and a move line over
 * the board controller. play makes a move straight on the position and asks the session to judge
 * it. The callback writes each event as text into events, so a whole sequence is compared as one
 * string.
 */
package com.dorvinex.common.puzzles;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.board.BoardController;
import chess.position.Position;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Move checking: the expected move is answered with the next move of the line, the last one
 * solves; a wrong move is taken back and costs a life, the third ends the puzzle.
 */
@RunWith(RobolectricTestRunner.class)
public class PuzzleSessionTest {

    private final List<String> events = new ArrayList<>();

    /**
     * onBoardLoaded is left out of the log, so events holds only lives, rejections, solving, the
     * end and flips.
     */
    private final PuzzleCallback callback = new PuzzleCallback() {
        public void updateLives(int lives) { events.add("lives " + lives); }
        public void onMoveRejected(boolean again) { events.add("rejected " + again); }
        public void onPuzzleSolved() { events.add("solved"); }
        public void onBoardLoaded(byte[] squares) { }
        public void hideLifeLayout() { events.add("over"); }
        public void setBoardFlipped(boolean flip) { events.add("flipped " + flip); }
    };

    private BoardController board;
    private PuzzleSession session;

    private void start(String fen, String notation) {
        PuzzleVO vo = new PuzzleVO();
        vo.fen = fen;
        vo.notation = notation;
        board = BoardController.getInstance(RuntimeEnvironment.getApplication(), false);
        // Cleared before the session is built, so any flip event and the flag checked later come
        // from this session alone.
        board.flipped = false;
        session = new PuzzleSession(callback, vo, board);
    }

    private void play(String san) throws Exception {
        // The move is made directly on the game's position, not through board taps, and checkMove
        // then judges the resulting position.
        Position pos = board.game.getPosition();
        pos.doMove(pos.parseMove(san));
        session.checkMove();
        // 500 ms lets the session's delayed answer or take-back run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    @Test
    public void rightMovesAreAnsweredUntilSolved() throws Exception {
        start("6k1/5ppp/8/8/8/8/5PPP/R5K1 w - - 0 1", "1. h3 h6 2. Kh2 Kh7 3. Ra8 1-0");
        assertTrue(session.isUserTurn());
        play("h3");
        // The session answered h3 with h6, so the h-pawn now stands on h6.
        assertTrue(board.game.getPosition().getFen().startsWith("6k1/5pp1/7p/"));
        assertTrue(session.isUserTurn());
        play("Kh2");
        play("Ra8");
        // Solving reports over before solved. No lives event appears because no move was wrong.
        assertEquals("[over, solved]", events.toString());
        assertFalse(session.isUserTurn());
    }

    @Test
    public void threeWrongMovesFailThePuzzle() throws Exception {
        start("6k1/5ppp/8/8/8/8/5PPP/R5K1 w - - 0 1", "1. Ra8# 1-0");
        play("Rb1");
        // The wrong move was taken back, restoring the starting FEN exactly.
        assertEquals("6k1/5ppp/8/8/8/8/5PPP/R5K1 w - - 0 1", board.game.getPosition().getFen());
        play("h3");
        assertTrue(session.isUserTurn());
        play("Kf1");
        // Each wrong move reports the number of lives used so far. The first two rejections allow
        // another try; the third does not and is followed by the end.
        assertEquals("[lives 1, rejected true, lives 2, rejected true, lives 3, rejected false, over]",
                events.toString());
        assertFalse(session.isUserTurn());
    }

    @Test
    public void blackToPlayFlipsTheBoard() {
        start("r5k1/5ppp/8/8/8/8/5PPP/6K1 b - - 0 1", "1... Ra1# 0-1");
        // With Black to move, the session flips the board at once, and that is its only event; it
        // is still the user's turn.
        assertEquals("[flipped true]", events.toString());
        assertTrue(board.flipped);
        assertTrue(session.isUserTurn());
    }
}
