/*
 * Plays a full auto-AI game on Robolectric's main looper. It installs the engine and the analysis
 * service, then opens MainActivity with a GamePlay where the user plays White against the engine.
 * It plays e2-e4 by tapping squares, then waits in real time until the controller's private level
 * list fills from the background analysis. Resigning ends the game, and the test reads the last
 * "GameLevels" event from the recorded analytics events. Reflection reaches the fragment's
 * controller and that list because neither is exposed, and tearDown keeps a still-running reply
 * animation from blocking the next test's board.
 */
package com.dorvinex.moves.engine;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcelable;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.dorvinex.common.play.EngineConnectionTest;
import com.dorvinex.moves.EngineHost;
import com.dorvinex.moves.R;
import com.dorvinex.moves.pojo.EnginePlayer;
import com.dorvinex.moves.pojo.GamePlay;
import com.dorvinex.moves.pojo.UserPlayer;
import com.dorvinex.moves.ui.GameBoardFragment;
import com.dorvinex.moves.ui.MainActivity;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.nineoldandroids.animation.ValueAnimator;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EngineGameControllerAutoAiTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The engine's reply is still animating when the test ends. Robolectric drops the animation's
     * next frame message, but nineoldandroids keeps the animator in its per-thread list, and while
     * that list is not empty a new animation gets no frames (the next board's move never ends).
     */
    @After
    public void tearDown() {
        ValueAnimator.clearAllAnimations();
    }

    /**
     * Moves the paused main looper's clock forward by the given time and runs every task due by
     * then, so posted delays such as move animations finish without real waiting.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * The file letter gives the column and the rank is flipped, because row 0 is the top of the
     * view. For "e2": col 4, row 7 - 1 = 6, so the touch lands at (4.5, 6.5) squares times
     * squareSize, the centre of that square.
     */
    private static void tap(GameBoardFragment f, String square) {
        int col = square.charAt(0) - 'a';
        int row = 7 - (square.charAt(1) - '1');
        float x = (col + 0.5f) * f.boardView.squareSize;
        float y = (row + 0.5f) * f.boardView.squareSize;
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same point make a tap; the 600 ms idle after it lets a selection
        // or move animation complete.
        f.boardView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        f.boardView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle(600);
    }

    /**
     * An auto-AI game: after the engine's reply the analysis engine evaluates the position, and
     * each result adds the level to the "GameLevels" event logged when the game ends.
     */
    @Test
    public void analysisResultsReachTheGameLevelsEvent() throws Exception {
        EngineHost.install();
        EngineConnectionTest.installAnalysisEngine(app);
        EngineConnectionTest.registerAnalysisService(app);
        // Clears earlier logged events so the search below only sees this game's events.
        FirebaseAnalytics.getInstance(app).clear();

        GamePlay gp = new GamePlay();
        gp.mode = GamePlay.MODE_USER_VS_ENGINE;
        gp.isAutoAi = true;
        gp.isUserWhite = true;
        gp.white = new UserPlayer();
        EnginePlayer engine = new EnginePlayer();
        engine.difficulty = 4;
        gp.black = engine;
        gp.gameId = "autoai";
        Intent intent = new Intent(app, MainActivity.class);
        intent.putExtra(MainActivity.EXTRA_GAME_PLAY, (Parcelable) gp);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Runs the activity's posted start-up work before the board fragment is looked up.
        idle(0);
        GameBoardFragment f = (GameBoardFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);

        // The first tap selects the pawn and the second moves it; with the user as White this is
        // the only user move.
        tap(f, "e2");
        tap(f, "e4");
        // The engine replies (a shallow search), then the analysis searches for 1000 ms: wait (bounded) for its result.
        Field controller = GameBoardFragment.class.getDeclaredField("gameController");
        controller.setAccessible(true);
        Field analysed = EngineGameController.class.getDeclaredField("levels");
        analysed.setAccessible(true);
        // Polls at most 300 times at 50 ms, about 15 seconds of real time, because the analysis
        // runs on its own thread. Each pass idles the looper so results posted back to the main
        // thread are delivered. A timeout does not fail here; the assertions below do.
        for (int i = 0; i < 300 && ((List<?>) analysed.get(controller.get(f))).isEmpty(); i++) {
            Thread.sleep(50);
            idle(0);
        }

        f.onIndexSelected(2); // the resign dialog's "yes"
        idle(0);
        Bundle levels = null;
        // If several GameLevels events were logged, the last one is kept.
        for (FirebaseAnalytics.LoggedEvent event : FirebaseAnalytics.getInstance(app).getLoggedEvents()) {
            if ("GameLevels".equals(event.name)) {
                levels = event.params;
            }
        }
        assertNotNull(levels);
        // Exactly one entry, 4: a single analysis result reached the event before resigning.
        assertEquals(new ArrayList<>(Arrays.asList(4)), levels.getIntegerArrayList("levels"));
    }
}
