/*
 * Plays moves through BoardController.makeHumanMove as board drags, then checks the returned codes
 * and the exported PGN, including a variation and a promotion. The controller is a shared
 * singleton, so each game starts by assigning a new Game.
 */
package app.board;

import static org.junit.Assert.*;

import chess.Notation;
import chess.game.Game;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BoardControllerTest
{
    private final BoardController controller =
        BoardController.getInstance(RuntimeEnvironment.getApplication(), false);

    /**
     * A drag from one square to another, as BaseBoardFragment passes it: target column and row
     * first, then the source; rows count from the top of an unflipped board.
     */
    private int drag (String from, String to)
    {
        byte[] board = PgnNotation.parseSquareBits(controller.game.getPosition().getFen());
        int f = Notation.squareFromString(from), t = Notation.squareFromString(to);
        // For a square index s this passes column s % 8 and row 7 - s / 8; for example, index 28
        // gives column 4, row 4.
        return controller.makeHumanMove(t % 8, 7 - t / 8, board, f % 8, 7 - f / 8, controller.game);
    }

    @Test
    public void movesEnteredOnTheBoardGiveThePgn () throws Exception
    {
        controller.game = new Game();
        for (String move : new String[] {"e2e4", "e7e5", "f1c4", "b8c6", "d1h5"})
            assertEquals(move, 1, drag(move.substring(0, 2), move.substring(2)));
        // take back 3.Qh5, try 3.Qf3, then back to the main line
        assertTrue(controller.undo());
        assertEquals(1, drag("d1", "f3"));
        // Undoing the side line and stepping forward returns to 3. Qh5, so the next moves continue
        // the main line and Qf3 stays a variation.
        assertTrue(controller.undo());
        assertTrue(controller.forward(controller.game));
        assertEquals(1, drag("g8", "f6"));
        assertEquals(1, drag("h5", "f7"));
        // After the mate this drag returns 2, and the PGN below shows no move for it.
        assertEquals(2, drag("e8", "e7"));
        assertEquals("[Event \"?\"]\n[Site \"?\"]\n[Date \"????.??.??\"]\n[Round \"?\"]\n"
                     + "[White \"?\"]\n[Black \"?\"]\n[Result \"1-0\"]\n\n"
                     + "1. e4 e5 2. Bc4 Nc6 3. Qh5 (3. Qf3) 3... Nf6 4. Qxf7# 1-0\n\n",
                     PgnNotation.exportPgn(controller.game));

        // a promotion first asks for the piece; 0 is the queen
        controller.game = new Game();
        controller.game.setTag("FEN", "8/P6k/8/8/8/8/8/K7 w - - 0 1");
        assertEquals(3, drag("a7", "a8"));
        assertEquals(1, controller.applyPromotion(0));
        assertEquals("a8=Q", controller.game.getLastMove().toString());
    }
}
