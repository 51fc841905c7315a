/*
 * Drives UciEngine without a process. Each search sets up a position, feeds engine output lines
 * straight into onOutput, and collects what the callback receives. The tests pin down how scores
 * are signed from white's side, how centipawns become pawns, that a null best move gives no
 * result, and how remote comma-separated lines are parsed.
 */
package app.engine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The engine's output as UciEngine reads it; no process runs (the file does not exist). */
@RunWith(RobolectricTestRunner.class)
public class UciEngineTest {

    /** Black to move at move 2, after 1. f3 e5 2. g4. */
    private static final String FEN = "rnbqkbnr/pppp1ppp/8/4p3/6P1/5P2/PPPPP2P/RNBQKBNR b KQkq - 0 2";

    /**
     * JUnit creates a new instance per test method, so each test gets fresh lists.
     */
    private final List<EngineMove> infos = new ArrayList<>();
    private final List<EngineMove> results = new ArrayList<>();
    private final UciEngine engine = new UciEngine(new File("no-engine"), new EngineCallback() {
        @Override
        public void onUciOk() {
        }

        @Override
        public void onInfo(EngineMove result) {
            infos.add(result);
        }

        @Override
        public void onBestMove(EngineMove result) {
            results.add(result);
        }
    });

    private void search(int sideToMove, String... lines) {
        // Every call restarts the search on the same position while results keep growing, so later
        // calls read later indexes.
        engine.searchMoveTime("position fen " + FEN, 1000, FEN, sideToMove);
        for (String line : lines) {
            engine.onOutput(line);
        }
    }

    @Test
    public void mateIsCountedFromWhitesSide() {
        search(1, "info depth 1 seldepth 1 multipv 1 score mate 1 nodes 30 nps 15000 pv d8h4",
                "bestmove d8h4");
        EngineMove result = results.get(0);
        assertEquals("d8h4", result.bestMove);
        // Mate in 1 for the side to move, here black (sideToMove 1), is reported as -1.
        assertEquals("-1", result.mateIn);
        assertNull(result.centiPawns);
        assertEquals("2... Qh4# ", infos.get(0).notation);
    }

    @Test
    public void centipawnsBecomePawnsSignedForWhite() {
        search(0, "info depth 3 multipv 1 score cp 35 nodes 300 pv e2e4", "bestmove e2e4");
        assertEquals("0.35", results.get(0).centiPawns);
        search(1, "info depth 3 multipv 1 score cp 35 upperbound nodes 300 pv d8h4", "bestmove d8h4");
        assertEquals("-0.35", results.get(1).centiPawns);
        search(1, "info depth 3 multipv 1 score cp -120 nodes 300 pv g8f6", "bestmove g8f6");
        // Black's -120 flips to +1.20 for white and is printed without the trailing zero.
        assertEquals("1.2", results.get(2).centiPawns);
    }

    @Test
    public void noMoveGivesNoResult() {
        search(0, "info string classical evaluation enabled", "bestmove null");
        assertEquals(0, results.size());
    }

    @Test
    public void remoteLinesNeedThreeFields() {
        EngineMove[] moves = new EngineMove().parseMoves(Arrays.asList("0.4,,1. e4 e5", "bad", "-1.2,,1. d4"));
        assertEquals(3, moves.length);
        assertEquals("0.4", moves[0].centiPawns);
        assertEquals("1. e4 e5", moves[0].notation);
        assertEquals("-1.2", moves[1].centiPawns);
        // The invalid middle line takes no slot: valid moves fill the array from the front and the
        // unused tail stays null.
        assertNull(moves[2]);
    }
}
