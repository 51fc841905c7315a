/*
 * Abstract base for the game modes that EngineFactory builds. Subclasses handle square taps, clock
 * updates, state saving and view binding, while this class holds the shared game, player data,
 * clock and board display settings. loadPreferences fills the display fields from the default
 * shared preferences. The helper methods read the current Game, so game must be set before
 * getMoveInfo, getPly, getEventName or setGameTags is called.
 */
package com.dorvinex.moves.engine;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import chess.Notation;
import chess.game.Game;
import chess.move.Move;
import com.dorvinex.common.util.PgnTextUtil;
import com.dorvinex.moves.R;
import com.dorvinex.moves.clock.GameClockController;
import com.dorvinex.moves.pojo.ClockInstance;
import com.dorvinex.moves.pojo.GamePlay;
import com.dorvinex.moves.api.StatusCallback;

public abstract class GameEngine {

    /**
     * release sets this to null, so subclasses must check it before reporting.
     */
    protected EngineListener callback;
    public Game game;
    public GamePlay gamePlay;
    public GameClockController clock;
    public int colorScheme;
    public int pieceSet;
    public boolean showCoordinates;
    public int highlightStyle;
    public boolean showLegalMoves;
    public boolean playSounds;
    public boolean active;

    /**
     * Emptied at the end of each getMoveInfo call, so the next call starts from an empty buffer.
     */
    private StringBuilder moveBuffer = new StringBuilder();

    public StatusCallback statusCallback;

    public GameEngine(EngineListener engineListener) {
        this.callback = engineListener;
    }

    public abstract void onSquareTapped(int squareId,Context context);

    public abstract void showMessage(String squareLocation,Context context);

    public void release() {
        this.callback = null;
    }

    public abstract void saveState(Bundle outState);

    public abstract void restoreState(Bundle savedInstanceState,Context context);

    public abstract void updateClock(ClockInstance clockInstance);

    public String getEventName(){
        return game.getHeader().getEvent();
    }

    /**
     * Concatenates the square names of the last move's from and to squares, and appends the
     * promotion text when getPromotedPiece is non-zero. Returns null when the game has no last
     * move.
     */
    public String getMoveInfo(){
        String moveInfo = null;
        Move move = game.getLastMove();
        if (move != null) {
            moveBuffer.append(Notation.squareName(move.getFromSquare()))
                    .append(Notation.squareName(move.getToSquare()));
            int promotionPiece = move.getPromotedPiece();
            if (promotionPiece != 0) {
                moveBuffer.append(Notation.formatPromotion(promotionPiece, 1));
            }
            moveInfo = moveBuffer.toString();
            moveBuffer.delete(0,moveBuffer.length());
        }
        return moveInfo;
    }

    public int getPly(){
        return game.getPly();
    }

    public void loadPreferences(Context context){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        showCoordinates = prefs.getBoolean("key_coordinates", false);
        playSounds = prefs.getBoolean("key_board_sounds", true);
        // List preferences are stored as strings, so these values are parsed. A stored value that
        // is not a number makes parseInt throw NumberFormatException.
        colorScheme = Integer.parseInt(prefs.getString("key_color", String.valueOf(14)));
        pieceSet = Integer.parseInt(prefs.getString("key_piece","0"));
        showLegalMoves = prefs.getBoolean("key_show_legal_moves", true);
        highlightStyle = Integer.parseInt(prefs.getString("key_sq_highlight",String.valueOf(1)));
    }

    public boolean isGameActive() {
        boolean activeGame = false;
        if (game  != null){
            activeGame  = (game.getHeader().getStatus() == 1);
        }
        return activeGame;
    }

    /**
     * Modes 2 and 12 are the same codes EngineFactory uses for OnlineGamePresenter and
     * OnlineGameController.
     */
    public boolean isOnlineMode(){
        return (gamePlay != null && gamePlay.mode == 2);
    }

    public boolean isCloudMode(){
        return (gamePlay != null && gamePlay.mode == 12);
    }

    public abstract void updateUserRating(Context context, int gameResult, int notationMode);

    public abstract void attachFragment(Fragment fragment);

    public void setStatusCallback(StatusCallback statusCallback){
        this.statusCallback = statusCallback;
    }

    public abstract void bindViews(TextView opponentTimeView, TextView playerTimeView, TextView statusView,Context context);

    public abstract void startSession(Context context);

    /**
     * Needs game, gamePlay and both of its players to be non-null. The date comes from
     * PgnTextUtil.currentDate and the site comes from a string resource.
     */
    public void setGameTags(Context context){
        game.setTag("White", gamePlay.white.name);
        game.setTag("Black", gamePlay.black.name);
        game.setTag("Date", PgnTextUtil.currentDate());
        game.setTag("Site", context.getString(R.string.cm_mca_host));
    }
}
