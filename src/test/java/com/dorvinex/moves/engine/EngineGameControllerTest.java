/*
 * Checks that EngineGameController plays the engine's reply only once when it is asked for twice.
 * The controller is built with no view and restored from a bundle holding a user-versus-engine
 * GamePlay. It is given a game where White has played e2e4, so the ply count starts at 1. onReady
 * and then showMessage each ask for a reply. Real sleeps cover the engine thread and 600 ms of
 * looper time covers the delayed random move, after which exactly one more ply must be on the
 * board.
 */
package com.dorvinex.moves.engine;

import android.app.Application;
import android.os.Bundle;
import android.os.Looper;

import com.dorvinex.moves.EngineHost;
import com.dorvinex.moves.pojo.EnginePlayer;
import com.dorvinex.moves.pojo.GamePlay;
import com.dorvinex.moves.pojo.UserPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import app.board.PgnNotation;
import chess.game.Game;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EngineGameControllerTest {

    /**
     * Stockfish's handshake ends just after the user's move, before the board reports the move:
     * onReady and showMessage both ask for the engine's move, which is played once.
     */
    @Test
    public void moveAskedForTwiceIsPlayedOnce() throws Exception {
        EngineHost.install();
        Application app = RuntimeEnvironment.getApplication();
        GamePlay gp = new GamePlay();
        gp.mode = GamePlay.MODE_USER_VS_ENGINE;
        gp.isUserWhite = true;
        gp.white = new UserPlayer();
        EnginePlayer engine = new EnginePlayer();
        engine.difficulty = 1;      // the first ask plays a random move 500 ms later, the second asks stockfish
        gp.black = engine;
        Bundle args = new Bundle();
        // "gp" is the key this bundle gives restoreState for the GamePlay.
        args.putParcelable("gp", gp);
        EngineGameController controller = new EngineGameController(null);
        controller.restoreState(args, app);
        controller.game = new Game();
        PgnNotation.applyEngineMove("e2e4", controller.game);

        controller.onReady();
        controller.showMessage(null, app);
        // a second answer: stockfish's (on its thread) before the random one
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        Thread.sleep(200);
        // Ply 2 means a single reply; playing both answers would give 3.
        assertEquals(2, controller.game.getPly());
        controller.startSession(app);
    }
}
