/*
 * Runs a two-player game on one device around one static game object. For a new game, the activity
 * replaces PgnNotation.currentGame and asks the board fragment to redraw. It also exposes the last
 * move label, a side-to-move test and an empty move hook.
 */
package com.dorvinex.moves.ui;

import android.os.Bundle;
import android.view.View;

import com.dorvinex.common.ui.CommonActivity;
import com.dorvinex.moves.R;

import app.board.PgnNotation;
import chess.game.Game;

/**
 * Two players on one device: hosts TwoBoardFragment, whose boards play on PgnNotation.currentGame.
 */
public class TwoPlayerActivity extends CommonActivity implements View.OnClickListener {

    /**
     * Created on first start and looked up by the "two_boards" tag after re-creation, so the tag
     * must stay the same in both places.
     */
    private BoardFragment boardFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_two_player);
        if (savedInstanceState == null) {
            // A new game at the start position. It outlives a re-creation of the activity.
            PgnNotation.currentGame = new Game();
            boardFragment = TwoBoardFragment.newInstance();
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.content_frame, boardFragment, "two_boards").commit();
        } else {
            boardFragment = (BoardFragment) getSupportFragmentManager().findFragmentByTag("two_boards");
        }
        // The take-back and new-game buttons live in the activity layout, not in the fragment, and
        // this activity handles both.
        findViewById(R.id.btnTakeBack).setOnClickListener(this);
        findViewById(R.id.btnNewGame).setOnClickListener(this);
    }

    /**
     * The fragment's views exist from here on: the boards are drawn from the current game.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // This runs on every start, so the boards are also redrawn from the static game after
        // returning from another screen.
        boardFragment.resetBoard();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.btnTakeBack) {
            boardFragment.takeBack();
        } else if (id == R.id.btnNewGame) {
            // The new game must be set before resetBoard, which redraws from it.
            PgnNotation.currentGame = new Game();
            boardFragment.resetBoard();
        }
    }

    /**
     * The last move in notation, for example "1. e4". Empty before the first move.
     */
    public String getPgn() {
        return PgnNotation.getCurrentMoveLabel();
    }

    /**
     * True when black is to move: the fragment then shows the last move on white's side and gives
     * the larger board to black.
     */
    public boolean isGameOver() {
        return PgnNotation.currentGame.getPosition().getToPlay() == 1;
    }

    /**
     * Called after every move. Both sides play on this device, so no move is asked for.
     */
    public void requestMove(String move) {
    }
}
