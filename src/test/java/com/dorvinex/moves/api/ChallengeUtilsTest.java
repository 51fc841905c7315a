/*
 * Unit-tests ChallengeUtils.buildChallengeUpdates, which turns a challenge into the path updates
 * written when it is accepted or joined. The status always becomes 2. A timed clock also adds a
 * server start timestamp and clockReady 3. The helper builds a challenge with a clock of the given
 * type, or with no clock.
 */
package com.dorvinex.moves.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.dorvinex.cyraria.model.Challenge;
import com.dorvinex.cyraria.model.GameClock;
import com.google.firebase.database.ServerValue;

import org.junit.Test;

import java.util.HashMap;
import java.util.Map;

/** The updates written when a challenge is accepted or joined. */
public class ChallengeUtilsTest {

    private static Challenge challenge(Integer clockType) {
        Challenge challenge = new Challenge();
        // A null type leaves the challenge without a clock, the third untimed case.
        if (clockType != null) {
            GameClock clock = new GameClock();
            clock.setClockType(clockType);
            clock.setClockReady(1);
            challenge.setClock(clock);
        }
        return challenge;
    }

    @Test
    public void timedGameStampsTheStartAndMarksTheClockStarted() {
        // With a null map the method builds its own; its three entries are the status, the start
        // timestamp and clockReady.
        Map<String, Object> updates = ChallengeUtils.buildChallengeUpdates(challenge(2), null);

        assertEquals(3, updates.size());
        assertEquals(2, updates.get("gameState/status"));
        // The entry must be the ServerValue.TIMESTAMP placeholder itself, which the database
        // replaces with the server's time on write.
        assertSame(ServerValue.TIMESTAMP, updates.get("clock/gameStartTimestamp"));
        assertEquals(3, updates.get("clock/clockReady"));
    }

    @Test
    public void untimedGameOnlyChangesTheStatusAndKeepsTheCallersEntries() {
        Map<String, Object> mine = new HashMap<>();
        mine.put("/p2", "me");

        Map<String, Object> updates = ChallengeUtils.buildChallengeUpdates(challenge(0), mine);

        // A supplied map is filled in place and returned, so the caller's /p2 entry stays next to
        // the status.
        assertSame(mine, updates);
        assertEquals(2, updates.size());
        assertEquals(2, updates.get("gameState/status"));
        // No clock at all counts as untimed, just like type 0: only the status entry is written.
        assertEquals(1, ChallengeUtils.buildChallengeUpdates(challenge(null), null).size());
    }
}
