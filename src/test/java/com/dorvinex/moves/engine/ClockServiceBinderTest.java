/*
 * Follows a running clock from the board to BackgroundClockService and on to the database. The
 * test stores a timed game for Alice after two moves, lets the board's clock run, then pauses it.
 * It checks the SaveTimeIntentService intents carrying the remaining time, then binds the service
 * with that time and lets it tick. Finally it runs one save intent and checks that p1MoveTimeLeft
 * is written. The Robolectric shadow plays the system's part: it records started services and
 * returns the service's LocalBinder when the board binds.
 */
package com.dorvinex.moves.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;

import com.dorvinex.cyraria.model.Challenge;
import com.dorvinex.cyraria.model.GameClock;
import com.dorvinex.cyraria.model.Player;
import com.dorvinex.moves.R;
import com.dorvinex.moves.clock.BackgroundClockService;
import com.dorvinex.moves.multiplayer.OnlineBoard;
import com.dorvinex.moves.multiplayer.OnlineFixture;
import com.dorvinex.moves.multiplayer.service.SaveTimeIntentService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class ClockServiceBinderTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private OnlineFixture fixture;

    @Before
    public void setUp() throws Exception {
        fixture = OnlineFixture.start();
    }

    @After
    public void tearDown() {
        fixture.stop();
    }

    /**
     * The shadow records every started service. Only intents aimed at SaveTimeIntentService count
     * as time saves, kept in start order.
     */
    private List<Intent> timeSaves() {
        return shadowOf(app).getAllStartedServices().stream()
                .filter(i -> SaveTimeIntentService.class.getName().equals(i.getComponent().getClassName()))
                .collect(Collectors.toList());
    }

    @Test
    public void leavingTheBoardHandsTheRunningClockToTheBackgroundService() throws Exception {
        Player alice = fixture.signedIn(app, "alice1", "Alice");
        GameClock clock = new GameClock();
        clock.setClockType(2);
        clock.setTime("60+0");
        // A 60 s per-game clock with clockReady 3, the value a timed game gets when it is
        // accepted.
        clock.setClockReady(3);
        Challenge challenge = OnlineBoard.challenge("c1", alice, fixture.player("bob1", "Bob"), 2, clock);
        // lp 2 and ack 1 go with the two moves written below.
        challenge.getGameState().setLp(2);
        challenge.getGameState().setAck(1);
        OnlineBoard.store(challenge);
        OnlineBoard.challengeRef("c1").child("moves").setValue(Arrays.asList("e2e4", "e7e5"));
        // The host's part: the system creates the service (foreground) and hands its binder over.
        BackgroundClockService service = Robolectric.buildService(BackgroundClockService.class).create().get();
        Notification foreground = shadowOf(service).getLastForegroundNotification();
        // The foreground notification uses the app name as its channel id.
        assertEquals(app.getString(R.string.app_name), foreground.getChannelId());
        // From here, binding with an intent for BackgroundClockService returns this service's
        // LocalBinder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, BackgroundClockService.class),
                new ComponentName(app, BackgroundClockService.class), service.new LocalBinder());

        OnlineBoard board = OnlineBoard.open("c1");
        // The board's clock runs for 3 s before pause, so the time left drops below 60000.
        OnlineBoard.idle(3000);
        board.controller.pause();
        OnlineBoard.idle(10);

        // Pausing starts exactly one save, with the time left in t_l, the challenge id and
        // i_c_p_p1 true. The range allows the board to have used a little more than 60000 - 3000 =
        // 57000 of the clock.
        List<Intent> saves = timeSaves();
        assertEquals(1, saves.size());
        long left = saves.get(0).getLongExtra("t_l", 0);
        assertTrue(left > 50000 && left <= 57000);
        assertEquals("c1", saves.get(0).getStringExtra("challengeId"));
        assertTrue(saves.get(0).getBooleanExtra("i_c_p_p1", false));

        // the system binds with the board's intent; the service then ticks every 5 s
        service.onBind(new Intent(app, BackgroundClockService.class).putExtra("duration", left));
        // After 5 s of ticking there are three saves in all. The last one carries exactly left -
        // 5000, so the service counts down from the bound duration.
        OnlineBoard.idle(5000);
        saves = timeSaves();
        assertEquals(3, saves.size());
        Intent tick = saves.get(2);
        assertEquals(left - 5000, tick.getLongExtra("t_l", 0));

        // Running the last save intent writes its time to gameState/p1MoveTimeLeft. The write is
        // asynchronous, so the test polls the database for it.
        Robolectric.buildService(SaveTimeIntentService.class, tick).create().startCommand(0, 1);
        OnlineFixture.waitUntil(() -> Long.valueOf(left - 5000).equals(OnlineFixture.value(
                OnlineBoard.challengeRef("c1").child("gameState").child("p1MoveTimeLeft"))));
        assertNotNull(foreground);
    }
}
