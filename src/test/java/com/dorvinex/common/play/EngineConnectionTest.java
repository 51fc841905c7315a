/*
 * Runs a real engine behind EngineAnalysisService and checks, through EngineConnection, the best
 * move and score it reports for two positions. The static helpers are also public for other tests
 * and must run in order: install the engine binary in the files directory, register the service so
 * binding reaches it, connect, and in tearDown disconnect and unbind. Results arrive on listener
 * callbacks and are collected in blocking queues, which the test polls with a timeout.
 */
package com.dorvinex.common.play;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import com.dorvinex.moves.EngineHost;
import com.dorvinex.moves.prefs.MoveUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import app.engine.EngineMove;
import chess.position.Position;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EngineConnectionTest {

    /** White to move at move 5, White a queen up. */
    public static final String WHITE_UP = "rnb1kbnr/pppp1ppp/8/4p3/4P3/5N2/PPPP1PPP/RNBQKB1R w KQkq - 0 5";
    /** Black to move at move 5, Black a queen up (ply 9, not the side to move). */
    static final String BLACK_UP = "rnbqkbnr/pppp1ppp/8/4p3/4P3/5N2/PPPP1PPP/RNB1KB1R b KQkq - 0 5";

    private final Application app = RuntimeEnvironment.getApplication();
    private EngineConnection connection;

    /**
     * The host's part: the analysis engine the service runs, <filesDir>/stockfish11p, is Debian's
     * stockfish.
     */
    public static void installAnalysisEngine(Application app) throws Exception {
        // The link is named from MoveUtils.engineNameChars, the same name later handed to
        // EngineConnection, and points at the binary given by EngineHost.STOCKFISH.
        File engine = new File(app.getFilesDir(), new String(MoveUtils.engineNameChars));
        Files.createSymbolicLink(engine.toPath(), Paths.get(EngineHost.STOCKFISH));
    }

    /**
     * Android binds the app's own service; Robolectric only binds services the test registers.
     */
    public static EngineAnalysisService registerAnalysisService(Application app) {
        // setupService creates the service; its binder is registered under the service's component
        // name, so a bindService call delivers it to the connection.
        EngineAnalysisService service = Robolectric.setupService(EngineAnalysisService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, EngineAnalysisService.class), service.onBind(null));
        return service;
    }

    /** Disconnects; Android then unbinds the service (Robolectric leaves that to the test). */
    public static void disconnect(Application app, EngineConnection connection) {
        if (connection != null) {
            connection.disconnect(app);
            // onUnbind is only called when the connection got a service, so a test that never
            // bound skips it.
            if (connection.service != null) {
                connection.service.onUnbind(null);
            }
        }
    }

    @After
    public void tearDown() {
        disconnect(app, connection);
    }

    @Test
    public void analysisGivesBestMoveAndScoreSignedForTheSideToMove() throws Exception {
        installAnalysisEngine(app);
        registerAnalysisService(app);
        final BlockingQueue<EngineMove> results = new LinkedBlockingQueue<>();
        final BlockingQueue<EngineMove> lines = new LinkedBlockingQueue<>();
        connection = new EngineConnection(app, new EngineAnalysisService.AnalysisListener() {
            @Override
            public void onResult(EngineMove engineMove) {
                results.add(engineMove);
            }

            @Override
            public void onLine(EngineMove engineMove) {
                lines.add(engineMove);
            }
        }, new String(MoveUtils.engineNameChars));
        // Idling the main looper delivers the bind callback, so the connection has its service
        // before any position is sent.
        shadowOf(Looper.getMainLooper()).idle();

        // Scores are reported from White's side: Black's extra queen counts negative.
        connection.forwardPosition(new Position(BLACK_UP));
        // Analysis runs asynchronously; poll waits up to 20 seconds and returns null on timeout,
        // which assertNotNull turns into a failure.
        EngineMove black = results.poll(20, TimeUnit.SECONDS);
        assertNotNull(black);
        Position pos = new Position(BLACK_UP);
        assertTrue(black.bestMove, isLegal(pos, black.bestMove));
        assertTrue(black.centiPawns, Float.parseFloat(black.centiPawns) < -5);
        EngineMove line = lines.poll();
        assertNotNull(line);
        // Black is to move at move 5, so the line's notation opens with the black move number
        // "5... ".
        assertTrue(line.notation, line.notation.startsWith("5... "));

        // Lines left over from the first analysis are dropped so they cannot be mistaken for the
        // second one's.
        lines.clear();
        connection.forwardPosition(new Position(WHITE_UP));
        EngineMove white = results.poll(20, TimeUnit.SECONDS);
        assertNotNull(white);
        assertTrue(white.bestMove, isLegal(new Position(WHITE_UP), white.bestMove));
        assertTrue(white.centiPawns, Float.parseFloat(white.centiPawns) > 5);
        // Each forwarded position gave exactly one result.
        assertEquals(0, results.size());
    }

    /**
     * Compares only the from and to squares of each legal move, joined as in "e2e4", with the
     * engine's move string.
     */
    private static boolean isLegal(Position pos, String uci) {
        for (char move : pos.getAllMoves()) {
            if (uci.equals(chess.Notation.squareName(chess.move.Move.fromSquare(move))
                    + chess.Notation.squareName(chess.move.Move.toSquare(move)))) {
                return true;
            }
        }
        return false;
    }
}
