/*
 * Checks how a game's end is expressed as codes. resultCode turns a result index into 1, 0 or -1
 * from one player's side. endStatusFor looks at the position after the last move and returns null
 * while play goes on, or a two-element array headed by the result index once the move mates or
 * stalemates. Games are built by replaying coordinate moves in order from the start position.
 */
package com.dorvinex.moves.prefs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.board.PgnNotation;
import chess.game.Game;

@RunWith(RobolectricTestRunner.class)
public class GameStatusHelperTest {

    /**
     * Each move is applied as the newest one in turn, so the list must be legal in sequence from
     * the standard start.
     */
    private static Game play(String... moves) {
        Game game = new Game();
        for (String move : moves) {
            PgnNotation.applyLastMove(move, game);
        }
        return game;
    }

    @Test
    public void resultIsSeenFromTheGivenPlayersSide() {
        // result: 0 player one won, 1 draw, 2 player two won; seen as 1 win, 0 draw, -1 loss
        assertEquals(1, GameStatusHelper.resultCode(0, true));
        assertEquals(-1, GameStatusHelper.resultCode(0, false));
        assertEquals(1, GameStatusHelper.resultCode(2, false));
        assertEquals(-1, GameStatusHelper.resultCode(2, true));
        assertEquals(0, GameStatusHelper.resultCode(1, true));
        assertEquals(0, GameStatusHelper.resultCode(1, false));
    }

    @Test
    public void aMoveThatMatesOrStalematesEndsTheGame() {
        // A single ordinary move leaves the game running, so no status array is produced.
        assertNull(GameStatusHelper.endStatusFor(play("e2e4"), true));
        Game foolsMate = play("f2f3", "e7e5", "g2g4", "d8h4");
        // the mover is the local player: Black (not player one's colour here) wins with result 2
        assertArrayEquals(new int[]{2, -1}, GameStatusHelper.endStatusFor(foolsMate, false));
        // The same mated position gives result 0 when the flag is true instead of 2, so the flag
        // decides whether the mover's colour counts as player one. The second element is -1 in
        // every case shown.
        assertArrayEquals(new int[]{0, -1}, GameStatusHelper.endStatusFor(foolsMate, true));
        Game stalemate = play("e2e3", "a7a5", "d1h5", "a8a6", "h5a5", "h7h5", "h2h4", "a6h6", "a5c7", "f7f6",
                "c7d7", "e8f7", "d7b7", "d8d3", "b7b8", "d3h7", "b8c8", "f7g6", "c8e6");
        assertArrayEquals(new int[]{1, -1}, GameStatusHelper.endStatusFor(stalemate, true));
    }
}
