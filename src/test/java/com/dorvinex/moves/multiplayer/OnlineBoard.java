/*
 * Drives an online game board in tests. open launches BoardNotifActivity the way a move
 * notification does, with the challengeId extra and status 2. It then pumps the main looper until
 * a BoardChatFragment hosts a resumed GameBoardFragment, and wraps the controller, host and board.
 * challenge and store build and persist the game that the activity fetches, so store must run
 * before open. move, click and answer act on the board through touch events, views and dialogs;
 * each ends with a fixed idle on the main looper's clock, so animations and posted work finish
 * before the next step.
 */
package com.dorvinex.moves.multiplayer;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.dorvinex.cyraria.model.Challenge;
import com.dorvinex.cyraria.model.GameClock;
import com.dorvinex.cyraria.model.GameState;
import com.dorvinex.cyraria.model.Player;
import com.dorvinex.moves.api.MovesApi;
import com.dorvinex.moves.multiplayer.ui.BoardChatFragment;
import com.dorvinex.moves.multiplayer.ui.BoardNotifActivity;
import com.dorvinex.moves.ui.GameBoardFragment;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.time.Duration;

/**
 * An online game (mode 2) on the board, opened as a move notification opens it: BoardNotifActivity
 * fetches the challenge and shows BoardChatFragment with the GameBoardFragment on page 0. The
 * opponent is simulated by writing to the database stand-in.
 */
public final class OnlineBoard {

    /**
     * The controller stays public so tests can drive later lifecycle steps, such as pause, destroy
     * or recreate, on the same activity.
     */
    public final ActivityController<BoardNotifActivity> controller;
    public final BoardNotifActivity activity;
    public final BoardChatFragment host;
    public final GameBoardFragment board;

    private OnlineBoard(ActivityController<BoardNotifActivity> controller, BoardChatFragment host, GameBoardFragment board) {
        this.controller = controller;
        this.activity = controller.get();
        this.host = host;
        this.board = board;
    }

    /** A challenge of p1 (White) against p2 with White to move and no moves yet. */
    public static Challenge challenge(String challengeId, Player p1, Player p2, int status, GameClock clock) {
        Challenge challenge = new Challenge();
        challenge.setChallengeId(challengeId);
        challenge.setChallengeCreateDate(1L);
        challenge.setIsWhite(1);
        challenge.setIsQuickGame(0);
        challenge.setP1(p1);
        challenge.setP2(p2);
        challenge.setClock(clock);
        GameState state = new GameState();
        state.setStatus(status);
        state.setIsMoveOfP1(1);
        challenge.setGameState(state);
        return challenge;
    }

    /** Stores the challenge in the database (challenges/{id}) and in the backend. */
    public static void store(Challenge challenge) throws IOException {
        // Two copies are written: the database node at challenges/{id}, which the app listens to,
        // and the backend record made through MovesApi, which can throw IOException.
        challengeRef(challenge.getChallengeId()).setValue(challenge);
        MovesApi.startChallenge(challenge, RuntimeEnvironment.getApplication());
    }

    public static DatabaseReference challengeRef(String challengeId) {
        return FirebaseDatabase.getInstance().getReference().child("challenges").child(challengeId);
    }

    public static OnlineBoard open(String challengeId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BoardNotifActivity.class)
                .putExtra("challengeId", challengeId).putExtra("status", 2);
        ActivityController<BoardNotifActivity> controller = Robolectric.buildActivity(BoardNotifActivity.class, intent).setup();
        // One-element arrays carry the found fragments out of the lambda, because a lambda can
        // only capture effectively final locals.
        BoardChatFragment[] host = new BoardChatFragment[1];
        GameBoardFragment[] board = new GameBoardFragment[1];
        OnlineFixture.waitUntil(() -> {
            for (Fragment f : controller.get().getSupportFragmentManager().getFragments()) {
                if (f instanceof BoardChatFragment) {
                    host[0] = (BoardChatFragment) f;
                    for (Fragment child : f.getChildFragmentManager().getFragments()) {
                        // A child can already be listed in the manager before it resumes. Waiting
                        // for isResumed means its view and boardView exist by the time taps and
                        // clicks use them.
                        if (child instanceof GameBoardFragment && child.isResumed()) {
                            board[0] = (GameBoardFragment) child;
                        }
                    }
                }
            }
            // If no resumed board appears within waitUntil's deadline, the test fails there rather
            // than returning a null board.
            return board[0] != null;
        });
        // The extra 1500 ms of looper time after the board appears lets work posted while the game
        // loaded run first.
        idle(1500);
        return new OnlineBoard(controller, host[0], board[0]);
    }

    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Taps the two squares (e.g. "e2", "e4") and lets the move animation end. */
    public void move(String from, String to) {
        move(board, from, to);
    }

    public static void move(GameBoardFragment board, String from, String to) {
        tap(board, from);
        tap(board, to);
        idle(1000);
    }

    private static void tap(GameBoardFragment board, String square) {
        // Expects a two-character lowercase square. For example, "e4" gives file 4 and rank 3;
        // input outside a1 to h8 yields coordinates off the board.
        int file = square.charAt(0) - 'a';
        int rank = square.charAt(1) - '1';
        boolean flipped = board.boardView.isFlipped();
        int col = flipped ? 7 - file : file;
        // Row 0 is the top of the view. Unflipped, "e4" maps to column 4 and row 7 - 3 = 4, so
        // with squareSize 100 the tap lands at (450, 450); flipped, it maps to column 3 and row 3,
        // at (350, 350).
        int row = flipped ? rank : 7 - rank;
        int size = board.boardView.squareSize;
        float x = (col + 0.5f) * size;
        float y = (row + 0.5f) * size;
        long t = SystemClock.uptimeMillis();
        // A DOWN and an UP event at the same point, 50 ms apart, form a single tap on the square's
        // centre.
        board.boardView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        board.boardView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle(600);
    }

    public void click(int viewId) {
        // Looks only inside the board fragment's view; an id that is not there makes performClick
        // throw NullPointerException.
        View view = board.getView().findViewById(viewId);
        view.performClick();
        idle(500);
    }

    /** The board's dialog shown under the tag, or null. */
    public DialogFragment dialog(String tag) {
        // Searches the board's child fragment manager, so dialogs shown by the activity or by the
        // host are not found here.
        return (DialogFragment) board.getChildFragmentManager().findFragmentByTag(tag);
    }

    /** Presses the positive (or negative) button of the board's dialog shown under the tag. */
    public void answer(String tag, boolean positive) {
        // The dialog must be showing and be an androidx AlertDialog; otherwise this throws
        // NullPointerException or ClassCastException.
        AlertDialog dialog = (AlertDialog) dialog(tag).getDialog();
        dialog.getButton(positive ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
        idle(500);
    }
}
