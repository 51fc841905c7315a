/*
 * Plays user-versus-engine games on MainActivity's GameBoardFragment under Robolectric, driving
 * the board with synthetic touches, the accessibility command box and recognizer results.
 * engineGame builds the GamePlay that start() passes as an intent extra before it fetches the
 * fragment from the content frame. tap turns a square name into pixel coordinates, and waitForPly
 * alternates real sleeps with idling the paused main looper until the engine thread's reply has
 * reached both the game and the board view. Tests then check plies, move text, toasts,
 * preferences, the saved-game file and started intents, and tearDown pauses, idles and destroys
 * any activity still held.
 */
package com.dorvinex.moves.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcelable;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.dorvinex.moves.EngineHost;
import com.dorvinex.moves.R;
import com.dorvinex.moves.engine.EngineGameController;
import com.dorvinex.moves.pojo.EnginePlayer;
import com.dorvinex.moves.pojo.GamePlay;
import com.dorvinex.moves.pojo.GamesVO;
import com.dorvinex.moves.pojo.UserPlayer;
import com.dorvinex.moves.service.SavePgnIntentService;
import com.dorvinex.moves.store.GameStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

import ads.InterstitialAds;
import app.board.PgnNotation;
import app.model.proto.GameList;
import chess.Notation;
import chess.game.Game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Games against the computer on MainActivity's board, with Debian's stockfish as the engine.
 */
@RunWith(RobolectricTestRunner.class)
public class GameBoardFragmentTest {

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * setUp writes key_language here before every test, so each activity is built with the same
     * language setting.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private ActivityController<MainActivity> controller;
    private GameBoardFragment board;

    @Before
    public void setUp() throws Exception {
        EngineHost.install();
        prefs.edit().putString("key_language", "English").commit();
    }

    @After
    public void tearDown() {
        // controller is null when a test never called start or has already destroyed the activity
        // itself, as the resume test does.
        if (controller != null) {
            // the board's animations (a static animation handler) end before the screen goes
            controller.pause();
            idle(1000);
            controller.stop().destroy();
        }
    }

    /**
     * The user always plays white and the engine black at the given difficulty; a null fen leaves
     * pgn unset, while a FEN is wrapped in a PGN whose SetUp and FEN tags start the game from that
     * position.
     */
    static GamePlay engineGame(int level, String fen) {
        GamePlay gp = new GamePlay();
        gp.mode = GamePlay.MODE_USER_VS_ENGINE;
        UserPlayer user = new UserPlayer();
        user.name = "Me";
        EnginePlayer engine = new EnginePlayer();
        engine.name = "Stockfish";
        engine.difficulty = level;
        gp.white = user;
        gp.black = engine;
        gp.isUserWhite = true;
        gp.gameId = "1700000000000";
        if (fen != null) {
            gp.pgn = "[Event \"?\"]\n[White \"Me\"]\n[Black \"Stockfish\"]\n[Result \"*\"]\n[SetUp \"1\"]\n[FEN \"" + fen + "\"]\n\n*\n";
        }
        return gp;
    }

    /**
     * A null GamePlay adds no extra, which the resume test uses to make MainActivity find the
     * saved game by itself; idle(0) runs the posted work so the fragment is in place before the
     * lookup.
     */
    private GameBoardFragment start(GamePlay gp) {
        Intent intent = new Intent(app, MainActivity.class);
        if (gp != null) {
            intent.putExtra(MainActivity.EXTRA_GAME_PLAY, (Parcelable) gp);
        }
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle(0);
        board = (GameBoardFragment) controller.get().getSupportFragmentManager().findFragmentById(R.id.content_frame);
        return board;
    }

    private static void idle(long ms) {
        // idleFor advances the paused looper's clock and runs every task due within that span, so
        // delayed animations and engine pauses complete at once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private Game game() {
        return board.getGame();
    }

    private View view(int id) {
        return board.getView().findViewById(id);
    }

    /** Taps the square as a finger would: down and up on the board view. */
    private void tap(String square) {
        tap(square, 400);
    }

    private void tap(String square, long idleMs) {
        // File a and rank 1 become 0; unflipped, rank 8 is the top row, hence 7 - rank, and adding
        // 0.5 aims at the square's centre. With size 100, e2 unflipped gives x = 450 and y = 650;
        // flipped it gives x = 350 and y = 150.
        int file = square.charAt(0) - 'a';
        int rank = square.charAt(1) - '1';
        boolean flipped = board.boardView.isFlipped();
        int size = board.boardView.squareSize;
        float x = ((flipped ? 7 - file : file) + 0.5f) * size;
        float y = ((flipped ? rank : 7 - rank) + 0.5f) * size;
        long t = SystemClock.uptimeMillis();
        board.boardView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up event is 50 ms after the down at the same point, so the board reads a tap rather
        // than a drag; idleMs then lets the selection or move settle.
        board.boardView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle(idleMs);
    }

    /**
     * Waits (bounded) until the game's current line has that many plies, e.g. the engine's answer,
     * and the board shows that position (the engine's thread posts the board update).
     */
    private void waitForPly(int ply) throws InterruptedException {
        // At most 750 rounds of 20 ms real sleep plus 50 ms looper time; the loop ends once the
        // ply is reached and the board's square array equals the array parsed from the game's FEN,
        // since the engine's thread posts the board update after changing the game.
        for (int i = 0; i < 750 && (game().getPly() < ply || !Arrays.equals(
                PgnNotation.parseSquareBits(game().getPosition().getFen()), board.boardView.board)); i++) {
            Thread.sleep(20);
            idle(50);
        }
        // a second answer of the engine would show by now (its 500 ms pauses are instant here)
        Thread.sleep(300);
        idle(500);
        // Checking for equality rather than at least catches an extra engine move that arrived
        // during the final wait.
        assertEquals(ply, game().getPly());
    }

    private void confirm(String tag) {
        // Idling first finishes any pending transaction that shows the dialog, which lives in the
        // board's child fragment manager under the given tag.
        idle(0);
        DialogFragment dialog = (DialogFragment) board.getChildFragmentManager().findFragmentByTag(tag);
        assertNotNull("dialog " + tag, dialog);
        ((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(300);
    }

    private File savedGame() {
        return new File(EngineGameController.getEngineFilePath(app));
    }

    @Test
    public void engineAnswersTheUsersMove() throws Exception {
        // The static counter is reset before start, so the assertion counts only the interstitial
        // shown for this activity.
        InterstitialAds.shown = 0;
        start(engineGame(1, null));
        assertEquals("Stockfish", ((TextView) view(R.id.tvOpponentName)).getText().toString());
        assertEquals("unpaid users see the interstitial", 1, InterstitialAds.shown);

        tap("e2");
        assertTrue("legal-move dots", board.boardView.hasLegalMoves);
        tap("e4", 200);
        // level 1: the engine's first answer is a random move, played 500 ms later; till then taps are ignored
        tap("h7", 50);
        tap("h5", 50);
        assertEquals(1, game().getPlyCount());
        waitForPly(2);
        assertEquals("e4", game().getMoveHistory().get(0).toString());

        tap("d2");
        tap("d4");
        waitForPly(4);      // stockfish's answer
        // After four plies from the initial position the user, playing white, is to move, which
        // the code reads as 0.
        assertEquals(0, game().getPosition().getToPlay());
        // the board shows the engine's move
        int from = game().getLastMove().getFromSquare();
        // The board array runs from rank 8 down, so a square index from = file + 8 * rank maps to
        // file + 8 * (7 - rank); g8 (62) maps to index 6, which must now be empty.
        assertEquals(0, board.boardView.board[from % 8 + 8 * (7 - from / 8)]);
    }

    @Test
    public void unfinishedGameResumesFromTheSavedFile() throws Exception {
        start(engineGame(4, null));
        tap("d2");
        tap("d4");
        waitForPly(2);
        // This mirrors tearDown, and controller is set to null so that tearDown does not destroy
        // the activity a second time.
        controller.pause();
        idle(1000);
        controller.stop().destroy();
        controller = null;
        assertTrue(savedGame().exists());

        start(null);
        assertNotNull("MainActivity resumes the engine game", board);
        // The resumed game keeps both plies, the user's d4 and the engine's reply.
        assertEquals(2, game().getPlyCount());
        assertEquals("d4", game().getMoveHistory().get(0).toString());
        tap("g1");
        tap("f3");
        waitForPly(4);
    }

    @Test
    public void illegalMoveIsRefusedAndPawnPromotes() throws Exception {
        // White king on a1, white pawn on a7, black king on h8, white to move, so a8 is a
        // promotion square.
        start(engineGame(4, "7k/P7/8/8/8/8/8/K7 w - - 0 1"));
        tap("a1");
        tap("a3");           // the king can't go two squares
        // The refused move leaves no ply played and white still to move.
        assertEquals(0, game().getPlyCount());
        assertEquals(0, game().getPosition().getToPlay());

        tap("a7");
        tap("a8");
        // Moving the pawn onto a8 opens the promotion picker; the half-second idle lets it settle
        // before it is touched at the centre of its first cell, which the expected a8=Q+ shows to
        // be the queen.
        assertEquals(View.VISIBLE, board.promotionView.getVisibility());
        idle(500);
        int size = board.promotionView.squareSize;
        long t = SystemClock.uptimeMillis();
        board.promotionView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, size / 2f, size / 2f, 0));
        board.promotionView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, size / 2f, size / 2f, 0));
        waitForPly(2);
        assertEquals("a8=Q+", game().getMoveHistory().get(0).toString());
    }

    @Test
    public void takebackReturnsToTheUsersMove() throws Exception {
        start(engineGame(4, null));
        // The pause-resume cycle is done before the first move, so the game is played against the
        // engine started again on resume.
        controller.pause().resume();    // the engine, shut down on pause, is back on resume
        idle(100);
        tap("e2");
        tap("e4");
        waitForPly(2);
        // Taking back after the engine's reply returns to ply 0 with white to move, undoing both
        // plies.
        view(R.id.imgTakeback).performClick();
        idle(300);
        assertEquals(0, game().getPly());
        assertEquals(0, game().getPosition().getToPlay());
        tap("d2");
        tap("d4");
        waitForPly(2);
        assertEquals("d4", game().getMoveHistory().get(0).toString());
    }

    @Test
    public void resignLosesAndRecordsTheGame() throws Exception {
        start(engineGame(4, null));
        tap("e2");
        tap("e4");
        waitForPly(2);
        view(R.id.imgResign).performClick();
        confirm("rdlg");
        assertEquals(app.getString(R.string.you_lost), ShadowToast.getTextOfLatestToast());
        assertEquals("0-1", game().getResultStr());
        assertEquals(View.VISIBLE, view(R.id.parentLayoutGameOverButtons).getVisibility());
        // Both preferences are checked only as text: one must contain "l":1, and the first
        // comma-separated number of the other must fall below 1500.
        assertTrue(prefs.getString("u_e_s", "").contains("\"l\":1"));
        assertTrue(Double.parseDouble(prefs.getString("usrrtg", "").split(",")[0]) < 1500);

        // replay the finished game
        view(R.id.imgMoveLeft).performClick();
        assertEquals(1, game().getPly());
        view(R.id.imgMoveLeft).performLongClick();
        assertEquals(0, game().getPly());
        view(R.id.imgMoveRight).performClick();
        assertEquals(1, game().getPly());
        view(R.id.imgMoveRight).performLongClick();
        assertEquals(2, game().getPly());

        view(R.id.imgGameShare).performClick();
        // The share button starts a chooser, and its wrapped intent carries the game text, checked
        // for "1. e4".
        Intent chooser = shadowOf(controller.get()).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("1. e4"));
    }

    @Test
    public void abortEndsTheGameWithinTwoPlies() throws Exception {
        start(engineGame(4, null));
        assertEquals(View.VISIBLE, view(R.id.imgAbort).getVisibility());
        view(R.id.imgAbort).performClick();
        confirm("adlg");
        assertEquals(app.getString(R.string.game_aborted), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, view(R.id.parentLayoutGameOverButtons).getVisibility());
        // A null default makes this prove that aborting wrote no statistics at all.
        assertNull("abort records no result", prefs.getString("u_e_s", null));
    }

    @Test
    public void mateEndsTheGameAndRecordsIt() throws Exception {
        // White rook on a1 and king on g1 against a black king on g8 behind its f7, g7 and h7
        // pawns, so Ra8 mates at once.
        start(engineGame(4, "6k1/5ppp/8/8/8/8/8/R5K1 w - - 0 1"));
        controller.pause().resume();
        idle(100);
        // Pausing writes the unfinished game, and checkmate must delete it again, as checked
        // further down.
        assertTrue("unfinished game saved on pause", savedGame().exists());

        tap("a1");
        tap("a8");
        idle(500);
        assertEquals(app.getString(R.string.checkmate), ShadowToast.getTextOfLatestToast());
        assertEquals("1-0", game().getResultStr());
        assertEquals(View.VISIBLE, view(R.id.parentLayoutGameOverButtons).getVisibility());
        assertTrue(prefs.getString("u_e_s", "").contains("\"w\":1"));
        assertTrue(Double.parseDouble(prefs.getString("usrrtg", "").split(",")[0]) > 1500);
        assertFalse(savedGame().exists());

        // Robolectric records started services without running them, so the test runs
        // SavePgnIntentService by hand on the recorded intent.
        Intent save = shadowOf(controller.get()).getNextStartedService();
        assertEquals(SavePgnIntentService.class.getName(), save.getComponent().getClassName());
        GamesVO vo = save.getParcelableExtra("gvo");
        assertEquals(4, vo.level);
        Robolectric.buildIntentService(SavePgnIntentService.class, save).create().startCommand(0, 1);
        GameList saved = null;
        // Polled up to 100 times with 30 ms sleeps, because loadGames returns null until the
        // service has written the game.
        for (int i = 0; i < 100 && saved == null; i++) {
            Thread.sleep(30);
            idle(0);
            saved = new GameStore().loadGames(app, null, null);
        }
        assertNotNull(saved);
        assertTrue(String.valueOf(saved.getRecords().iterator().next().getValues().get("pgn")).contains("Ra8#"));
    }

    @Test
    public void commandBoxPlaysAMoveAndTakesItBack() throws Exception {
        AccessibilityManager am = (AccessibilityManager) app.getSystemService(Context.ACCESSIBILITY_SERVICE);
        // Turning on accessibility and touch exploration before start is what the test relies on
        // to make the command box visible.
        shadowOf(am).setEnabled(true);
        shadowOf(am).setTouchExplorationEnabled(true);
        start(engineGame(4, null));
        EditText box = (EditText) view(R.id.etCommandBox);
        assertEquals(View.VISIBLE, box.getVisibility());
        command(box, "nf3");
        waitForPly(2);
        assertEquals("Nf3", game().getMoveHistory().get(0).toString());
        // u takes the move back to ply 0, and zz9 is rejected with the invalid-command toast.
        command(box, "u");
        assertEquals(0, game().getPly());
        command(box, "zz9");
        assertEquals(app.getString(R.string.invalid_command), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void commandBoxTakesAPawnCaptureByItsFile() throws Exception {
        AccessibilityManager am = (AccessibilityManager) app.getSystemService(Context.ACCESSIBILITY_SERVICE);
        shadowOf(am).setEnabled(true);
        shadowOf(am).setTouchExplorationEnabled(true);
        // the bishop and the c- and e-pawns can take on d5, only the b-pawn on c3
        start(engineGame(4, "7k/5B2/8/3p4/2P1P3/2n5/1P6/K7 w - - 0 1"));
        EditText box = (EditText) view(R.id.etCommandBox);
        // Each move is typed in lowercase, so bxd5 must resolve to the bishop, as no b-pawn
        // reaches d5, while bxc3 resolves to the b2 pawn; after each move, u restores the starting
        // position for the next one.
        for (String move : new String[]{"Bxd5", "cxd5", "bxc3"}) {
            command(box, move.toLowerCase());
            waitForPly(2);
            assertEquals(move, game().getMoveHistory().get(0).toString());
            command(box, "u");
            assertEquals(0, game().getPly());
        }
    }

    @Test
    public void blindfoldGameTakesSpokenMovesAndSpeaksTheReply() throws Exception {
        GamePlay gp = engineGame(4, null);
        gp.blindfoldInfo = new GamePlay.BlindfoldInfo();
        gp.blindfoldInfo.blindfoldType = GamePlay.BLINDFOLD_TYPE_ALL;
        gp.blindfoldInfo.announceMoves = true;
        gp.blindfoldInfo.speechInput = true;
        start(gp);
        // what the recognizer heard
        Bundle heard = new Bundle();
        // The recognized text goes in under the key hyp and is handed straight to onResultReady,
        // bypassing any real recognizer.
        heard.putString("hyp", "e2 e4");
        board.onResultReady(heard);
        idle(400);
        waitForPly(2);
        assertEquals("e4", game().getMoveHistory().get(0).toString());
        String spoken = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText();
        assertNotNull(spoken);
        // The spoken announcement of the engine's reply must end with the name of the square it
        // moved to.
        assertTrue(spoken, spoken.endsWith(Notation.squareName(game().getLastMove().getToSquare())));
    }

    @Test
    public void speechFilesThatCannotBeWrittenOutAreReported() throws Exception {
        // the storage takes no archive (its place is held by a folder)
        File archive = new File(Environment.getExternalStorageDirectory(), "speech.zip");
        // mkdirs creates a directory at the path where the archive would be written.
        archive.mkdirs();
        GamePlay gp = engineGame(4, null);
        gp.blindfoldInfo = new GamePlay.BlindfoldInfo();
        gp.blindfoldInfo.speechInput = true;
        start(gp);
        // This waits up to ten seconds of real time for the first toast, since the speech files
        // are handled off the main thread.
        long end = System.currentTimeMillis() + 10000;
        while (ShadowToast.getTextOfLatestToast() == null && System.currentTimeMillis() < end) {
            Thread.sleep(5);
            idle(0);
        }
        assertEquals(app.getString(R.string.err_speech_files), ShadowToast.getTextOfLatestToast());
        archive.delete();
    }

    private void command(EditText box, String cmd) {
        box.setText(cmd);
        // Only an Enter key-down is dispatched, and the 400 ms idle lets the command be played or
        // rejected before the caller checks.
        box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        idle(400);
    }
}
