/*
 * Tests GameClockController, which drives the two player clock views and reports flag falls
 * through a callback. setupClock and initClock read a challenge's clock settings, and commitMove
 * writes remaining times with the increment into a GameState. resumeClock and restoreClock rebuild
 * the times, while the main looper's virtual time drives the countdown. setUp saves a player with
 * id me, and the tests compare that id with each challenge's p1.
 */
package com.dorvinex.moves.clock;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.os.Parcel;
import android.widget.TextView;

import com.dorvinex.cyraria.model.Challenge;
import com.dorvinex.cyraria.model.GameClock;
import com.dorvinex.cyraria.model.GameState;
import com.dorvinex.cyraria.model.Player;
import com.dorvinex.moves.R;
import com.dorvinex.moves.pojo.ClockInstance;
import com.dorvinex.moves.prefs.MoveUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GameClockControllerTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final TextView opponentView = new TextView(context);
    private final TextView myView = new TextView(context);
    private final TextView waitingView = new TextView(context);
    /**
     * Each flag fall appends the callback's boolean here; the countdown test expects false when
     * the opponent's flag falls.
     */
    private final List<Boolean> flagFalls = new ArrayList<>();
    private GameClockController clock;

    @Before
    public void setUp() {
        clock = new GameClockController(opponentView, myView, waitingView, context, flagFalls::add);
        Player me = new Player();
        me.setPlayerId("me");
        MoveUtils.savePlayer(context, me, "p");
    }

    /**
     * The time string is base seconds plus increment seconds, so "300+5" is 300 s with 5 s added
     * per move.
     */
    private static GameClock gameClock(int type, String time, int ready) {
        GameClock gameClock = new GameClock();
        gameClock.setClockType(type);
        gameClock.setTime(time);
        gameClock.setClockReady(ready);
        return gameClock;
    }

    private static Challenge challenge(String p1Id, GameClock gameClock, int status) {
        Player p1 = new Player();
        p1.setPlayerId(p1Id);
        Challenge challenge = new Challenge();
        challenge.setP1(p1);
        challenge.setClock(gameClock);
        GameState state = new GameState();
        state.setStatus(status);
        challenge.setGameState(state);
        return challenge;
    }

    /**
     * Advances the main looper's virtual clock, running the controller's scheduled ticks without
     * real waiting.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void baseTimeAndIncrementComeFromTheClockSettings() {
        // Type 2 with "300+5" starts both sides at 300 s, shown as 05:00.
        clock.setupClock(gameClock(2, "300+5", 3), context, challenge("me", null, 2));
        assertEquals("05:00", myView.getText().toString());
        assertEquals("05:00", opponentView.getText().toString());

        GameState state = new GameState();
        // No time passes between commits. p1 is recorded at 300000 + 5000 = 305000, and p2 then at
        // 310000, two increments over the base.
        clock.commitMove(state, true);
        assertEquals(Long.valueOf(305000), state.getP1MoveTimeLeft());
        clock.commitMove(state, false);
        assertEquals(Long.valueOf(310000), state.getP2MoveTimeLeft());
    }

    @Test
    public void perMoveClockRestartsFromBasePerGameClockFromStoredTimes() {
        GameState state = new GameState();
        state.setP1MoveTimeLeft(100000L);
        state.setP2MoveTimeLeft(200000L);

        // With per-move type 1, the stored 100000 and 200000 are ignored and both sides restart at
        // the 30 s base.
        clock.setupClock(gameClock(1, "30+0", 3), context, challenge("me", null, 2));
        clock.resumeClock(state, true, true, 0);
        assertArrayEquals(new Long[]{30000L, 30000L}, clock.getTimesPair(true));

        clock.setupClock(gameClock(2, "300+0", 3), context, challenge("me", null, 2));
        // Per-game type 2 keeps the stored times instead of the base.
        clock.resumeClock(state, true, false, 0);
        // not player one: player two's time is the player's
        assertArrayEquals(new Long[]{200000L, 100000L}, clock.getTimesPair(true));
    }

    @Test
    public void theClockOfTheSideToMoveRunsDownToAFlagFall() {
        // own challenge, started (clockReady flag 2), opponent to move
        clock.initClock(challenge("me", gameClock(2, "3+0", 3), 2), context, false, 1);
        // After 1 s only the side to move, the opponent, has dropped from 00:03 to 00:02.
        idle(1000);
        assertEquals("00:03", myView.getText().toString());
        assertEquals("00:02", opponentView.getText().toString());

        // Three more seconds take the opponent past zero: the view shows --:-- and the callback
        // fires once, with false.
        idle(3000);
        assertEquals("--:--", opponentView.getText().toString());
        assertEquals(1, flagFalls.size());
        assertEquals(false, flagFalls.get(0));
    }

    @Test
    public void ownChallengeClockWaitsForTheStartFlag() {
        // On the user's own challenge with clockReady 1 and status 1, the controller marks the
        // clock unsupported, shows the clock_not_supported toast and leaves --:-- in the views.
        clock.initClock(challenge("me", gameClock(2, "60+0", 1), 1), context, true, 1);
        assertEquals("--:--", opponentView.getText().toString());
        assertEquals(context.getString(R.string.clock_not_supported), ShadowToast.getTextOfLatestToast());
        assertEquals(false, clock.clockSupported);
    }

    @Test
    public void theClockSurvivesRecreationThroughClockInstance() {
        // With another player as p1 the same clockReady 1 still runs the clock. After 5 s of the
        // 60 s, the user has 60000 - 5000 = 55000 ms left.
        clock.initClock(challenge("other", gameClock(2, "60+0", 1), 2), context, true, 1);
        idle(5000);
        // The instance goes through a Parcel, read back from position 0, as it would across
        // activity recreation. This checks that writeToParcel and CREATOR agree.
        Parcel parcel = Parcel.obtain();
        clock.getInstance().writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        ClockInstance saved = ClockInstance.CREATOR.createFromParcel(parcel);

        GameClockController recreated = new GameClockController(new TextView(context), new TextView(context),
                new TextView(context), context, flagFalls::add);
        recreated.restoreClock(saved);
        assertArrayEquals(clock.getTimesPair(true), recreated.getTimesPair(true));
        assertEquals(55000L, recreated.playerTimeLeft);
        assertEquals(true, recreated.myClock);
    }

    @Test
    public void anUntimedGameRecreatesWithoutAClock() {
        // A null clock is an untimed game; its saved instance restores with clockSupported false.
        clock.setupClock(null, context, challenge("me", null, 2));
        GameClockController recreated = new GameClockController(new TextView(context), new TextView(context),
                new TextView(context), context, flagFalls::add);
        recreated.restoreClock(clock.getInstance());
        assertEquals(false, recreated.clockSupported);
    }
}
