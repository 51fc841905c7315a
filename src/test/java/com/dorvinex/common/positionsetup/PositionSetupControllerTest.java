/*
 * Loads FENs into PositionSetupController and reads back what it reports through a fake
 * BoardSetupListener. The fake's callbacks only store their arguments in the test's fields, which
 * the assertions then read.
 */
package com.dorvinex.common.positionsetup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;

/**
 * The controller's view of a FEN: squares in screen order, move number from the ply, castling
 * boxes in the order white short, white long, black short, black long.
 */
@RunWith(RobolectricTestRunner.class)
public class PositionSetupControllerTest {

    private byte[] squares;
    private int moveNumber;
    private boolean whiteToMove = true;
    private String castling;

    private final BoardSetupListener view = new BoardSetupListener() {
        public void onReset() { whiteToMove = true; }
        public void onSquareChanged(int x, int y) { }
        // The test reads setFlipped's argument as whiteToMove.
        public void setFlipped(boolean white) { whiteToMove = white; }
        public void setSideToMove(int number) { moveNumber = number; }
        public void setCastlingRights(boolean[] rights) { castling = Arrays.toString(rights); }
        public void setBoardSquares(byte[] b) { squares = b; }
    };

    private final PositionSetupController controller =
            new PositionSetupController(view, RuntimeEnvironment.getApplication());

    @Test
    public void loadsSideMoveNumberAndCastlingFromTheFen() {
        controller.loadFen("r3k2r/8/8/8/8/8/8/4K2R b Kkq - 3 41", false);
        // Index 0 is a8 and index 60 is e1 in unflipped screen order, and the move number is the
        // FEN's last field, 41.
        assertEquals(24, squares[0]);
        assertEquals(16, squares[60]);
        assertEquals(41, moveNumber);
        assertEquals(false, whiteToMove);
        // "Kkq" sets white short, black short and black long, and leaves white long off.
        assertEquals("[true, false, true, true]", castling);

        controller.loadFen("r3k2r/8/8/8/8/8/8/4K2R w Q - 0 7", true);
        assertEquals(14, squares[0]);            // flipped: h1 first
        assertEquals(7, moveNumber);
        assertEquals(true, whiteToMove);
        assertEquals("[false, false, false, false]", castling);   // no rook on a1
    }

    @Test
    public void moveNumberStaysBetweenOneAndTwoHundred() {
        controller.loadFen("4k3/8/8/8/8/8/8/4K3 w - - 0 200", false);
        // At 200 an increment wraps round to 1, while a decrement at 1 stays at 1.
        controller.incrementMoveNumber();
        assertEquals(1, moveNumber);
        controller.decrementMoveNumber();
        assertEquals(1, moveNumber);
    }
}
