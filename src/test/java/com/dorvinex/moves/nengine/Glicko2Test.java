/*
 * Exercises one Glicko-2 rating period, where updateRating recomputes the player's rating,
 * deviation and volatility in place. It takes a list of opponents and a list of scores matched by
 * position, with 1.0 for a win and 0.0 for a loss. The tests check a worked case with known
 * results, the volatility response to an upset, and that a rating changed through setRating is the
 * one the update uses.
 */
package com.dorvinex.moves.nengine;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class Glicko2Test {

    @Test
    public void glickmansExample() {
        Glicko2.Rating player = new Glicko2.Rating("1500", "200", "0.06");
        Glicko2.updateRating(player,
                Arrays.asList(new Glicko2.Rating("1400", "30", "0.06"), new Glicko2.Rating("1550", "100", "0.06"),
                        new Glicko2.Rating("1700", "300", "0.06")),
                Arrays.asList(1.0, 0.0, 0.0));
        // One win and two losses move the player from 1500 to about 1464. The deviation falls from
        // 200 to about 151.5 because three games add information, while volatility barely moves.
        assertEquals(1464.05, player.getRating(), 0.01);
        assertEquals(151.52, player.getDeviation(), 0.01);
        assertEquals(0.05999, player.getVolatility(), 0.00001);
    }

    /** A settled player who beats far stronger players is a surprise, so volatility rises. */
    @Test
    public void anUpsetRaisesVolatility() {
        Glicko2.Rating player = new Glicko2.Rating("1500", "30", "0.06");
        Glicko2.Rating strong = new Glicko2.Rating("2500", "30", "0.06");
        Glicko2.updateRating(player, Collections.nCopies(5, strong), Collections.nCopies(5, 1.0));
        assertEquals(0.06034, player.getVolatility(), 0.00001);
    }

    /** The engine opponent gets its level's rating through setRating, which must count. */
    @Test
    public void beatingAStrongerLevelGainsMore() {
        assertTrue(afterWinAgainst(2000) > afterWinAgainst(800) + 50);
        assertTrue(afterWinAgainst(800) > 1500);
    }

    /**
     * Both sides start from the no-argument Rating and only the engine's rating is replaced. Any
     * difference between two calls therefore comes from estRating alone.
     */
    private static double afterWinAgainst(int estRating) {
        Glicko2.Rating user = new Glicko2.Rating();
        Glicko2.Rating engine = new Glicko2.Rating();
        engine.setRating(estRating);
        Glicko2.updateRating(user, Collections.singletonList(engine), Collections.singletonList(1.0));
        return user.getRating();
    }
}
