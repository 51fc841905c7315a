/*
 * Plays a chess game against a local engine. restoreState reads the GamePlay from the bundle,
 * takes the level from the engine-side player's difficulty, saves it and starts the engine. When
 * the engine's handshake ends (onReady or onUciOk), the parameters and skill option for that level
 * are set. The engine is then asked to move if it is its turn, or the request is marked pending
 * when there is no game yet; attachFragment later handles a pending move or restarts an engine
 * that startSession shut down. requestEngineMove skips a FEN that is already requested, and on low
 * levels it can play a random legal move after a delay. Both paths end in onBestMove, which
 * applies the move, notifies the callback and, in auto-AI mode, forwards the position.
 * updateUserRating updates a Glicko-2 record kept in shared preferences.
 */
package com.dorvinex.moves.engine;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.dorvinex.common.play.EngineAnalysisService;
import com.dorvinex.common.play.EngineConnection;
import com.dorvinex.common.util.FileUtil;
import com.dorvinex.common.util.PrefsUtil;
import com.dorvinex.moves.nengine.ChessEngine;
import com.dorvinex.moves.nengine.EngineHelper;
import com.dorvinex.moves.nengine.EngineParams;
import com.dorvinex.moves.nengine.Glicko2;
import com.dorvinex.moves.nengine.UciEngine;
import com.dorvinex.moves.pojo.ClockInstance;
import com.dorvinex.moves.pojo.EnginePlayer;
import com.dorvinex.moves.pojo.GamePlay;
import com.dorvinex.moves.prefs.MoveUtils;
import com.dorvinex.moves.ui.GameBoardFragment;

import app.engine.EngineCallback;
import app.engine.EngineMove;
import app.core.MainUtil;
import app.board.PgnNotation;
import chess.Notation;
import chess.move.IllegalMoveException;
import chess.move.Move;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class EngineGameController extends GameEngine implements UciEngine.EngineListener, EngineCallback, EngineAnalysisService.AnalysisListener {

    private EngineParams engineParams;
    public int engineLevel;
    /**
     * Counts requests only at level 1, where it makes every other engine move a random one.
     */
    private int moveCounter;
    private StringBuilder moveBuilder;
    private EngineConnection playService;

    ChessEngine engine;
    StringBuilder positionBuilder = new StringBuilder();
    /**
     * Filled in onResult and sent as the "levels" parameter of the GameLevels event in
     * onSquareTapped.
     */
    private ArrayList<Integer> levels = new ArrayList<>();
    /**
     * Set by startSession and cleared by attachFragment, which then starts a new engine.
     */
    private boolean engineStopped;
    /**
     * True when the engine became ready while game was still null; attachFragment makes the
     * deferred request.
     */
    private boolean movePending;
    // The position whose engine move is asked for, till that move arrives: onReady (engine thread)
    // and showMessage (after the user's move) both ask when the handshake ends just after the move.
    private volatile String requestedFen;

    /**
     * Every message, whatever its content, plays a random move; requestEngineMove posts one with a
     * 500 ms delay.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            sendRandomMove();
        }
    };

    public EngineGameController(EngineListener callback) {
        super(callback);
    }

    public static String getEngineFilePath(Context context) {
        // The same path is used by saveGame, which writes the GamePlay there, and by
        // deleteEngineFile.
        return context.getFilesDir() + File.separator + "egp.dat";
    }

    /**
     * The stored record must be "rating,deviation,volatility", the format updateUserRating writes. A
     * missing or empty entry yields a default Rating.
     */
    private static Glicko2.Rating loadEngineRecord(SharedPreferences prefs, char[] engineName) {
        String ratingKey = new String(engineName);
        String engineRecord = prefs.getString(ratingKey, null);

        Glicko2.Rating rating;

        if (TextUtils.isEmpty(engineRecord)) {
            rating = new Glicko2.Rating();
        } else {
            // Needs exactly the three comma-separated parts; a record with fewer parts makes the
            // index access throw.
            String[] ratingComponents = engineRecord.split(",");
            rating = new Glicko2.Rating(ratingComponents[0], ratingComponents[1], ratingComponents[2]);
        }
        return rating;
    }

    private boolean isAutoAiEnabled() {
        return gamePlay.isAutoAi;
    }

    private boolean isEngineToMove() {
        // Treats a missing game as the engine's turn, so onReady can mark the move pending.
        // Otherwise the engine's side is compared with getToPlay(): 1 when the user plays white
        // and 0 when not.
        return game == null || game.getPosition().getToPlay() == (gamePlay.isUserWhite ? 1 : 0);
    }

    // On the lowest levels the engine sometimes plays a random move instead of searching
    private synchronized void requestEngineMove() {
        MoveUtils.logMessage("UEGH mEM");

        // Drawn before the duplicate check and used only on levels 2 and 3. At level 2 it is true
        // when the draw from 1 to 6 comes out as 2.
        boolean randomize = MainUtil.randomInRange(1, engineLevel * 3) == 2;
        String fen = game.getPosition().getFen();
        // The same position may be asked for twice, from onReady and from showMessage; only the
        // first request goes through, until onBestMove clears requestedFen.
        if (fen.equals(requestedFen)) {
            return;
        }
        requestedFen = fen;

        // At level 1 the counter is compared first and then incremented, so the first, third and
        // fifth requests are random; above level 1 the counter never moves.
        if (engineLevel == 1 && moveCounter++ % 2 == 0) {
            handler.sendEmptyMessageDelayed(0, 500);
        } else if (engineLevel > 1 && engineLevel <= 3) {
            if (randomize) {
                handler.sendEmptyMessageDelayed(0, 500);
            } else {
                sendPositionToEngine(fen);
            }
        } else {
            sendPositionToEngine(fen);
        }
    }

    private void sendRandomMove() {
        MoveUtils.logMessage("UEGH mRM");
        // Each char encodes one legal move. The reply is built as from-square plus to-square, for
        // example "e2e4", and a promotion always takes a queen, as in "e7e8q".
        char[] playableMoves = game.getPosition().getAllMoves();

        if (playableMoves.length > 0) {
            int index = MainUtil.randomInRange(0, playableMoves.length - 1);
            char move = playableMoves[index];
            moveBuilder = new StringBuilder();
            moveBuilder.append(Notation.squareName(Move.fromSquare(move)));
            moveBuilder.append(Notation.squareName(Move.toSquare(move)));

            if (Move.isPromotionPiece(move)) {
                moveBuilder.append('q');
            }

            String bestMoveString = moveBuilder.toString();

            EngineMove engineMove = new EngineMove();
            engineMove.bestMove = bestMoveString;

            // Goes through the same path as a real engine move, which also clears requestedFen.
            onBestMove(engineMove);

            moveBuilder.delete(0, moveBuilder.length());
        }

    }

    private void saveGame(GamePlay gamePlay, Context context) {
        // Only a game whose status is 3 is exported to PGN and written to the file.
        if (game.getStatus() == 3) {
            gamePlay.pgn = PgnNotation.exportPgn(game);
            String path = getEngineFilePath(context);
            FileUtil.saveObject(gamePlay, path);
        }
    }

    private void saveLevel(Context context, int level) {
        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(context);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("lvl", level);
        PrefsUtil.save(editor);
    }

    private void sendPositionToEngine(String fen) {
        // Builds the UCI command "position fen <fen>". The builder is emptied after each use, so
        // it is empty here. If engine is null, nothing is sent.
        positionBuilder.append("position fen ");
        positionBuilder.append(fen);

        String message = "fen to engine " + positionBuilder + " muciEngine " + engine
                + " mEngineParmas " + engineParams;
        MoveUtils.logMessage("UEH = " + message);

        if (engine != null) {
            engine.analyze(positionBuilder.toString(), engineParams.depth, 0);
        }

        positionBuilder.delete(0, positionBuilder.length());
    }

    @Override
    public void updateUserRating(Context context, int gameResult, int notationMode) {
        MoveUtils.logMessage("UEGH uR");
        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(context);

        char[] engineName;
        // Notation mode 1 keeps its own rating record; blindfold games (2) keep a second one.
        if (notationMode == 1) {
            engineName = GameBoardFragment.charTableA;
        } else {
            engineName = GameBoardFragment.charTableB;
        }

        Glicko2.Rating rating = loadEngineRecord(prefs, engineName);
        // Apart from the rating set next, the opponent keeps the default values of a new Rating.
        Glicko2.Rating opponentRating = new Glicko2.Rating();
        // the level's rating, also when the game ends before the engine's handshake set engineParams
        opponentRating.setRating(EngineParams.forSkillLevel(engineLevel).estRating);

        List<Glicko2.Rating> ratingList = new ArrayList<>();
        ratingList.add(opponentRating);

        List<Double> scoreList = new ArrayList<>();

        // 0 is a draw, -1 a loss and 1 a win
        if (gameResult == 0) {
            scoreList.add(0.5);
        } else if (gameResult == -1) {
            scoreList.add(0.0);
        } else if (gameResult == 1) {
            scoreList.add(1.0);
        }

        // The rating is updated in place; the lines below read the new values from the same
        // object.
        Glicko2.updateRating(rating, ratingList, scoreList);

        SharedPreferences.Editor editor = prefs.edit();

        String returnRating = rating.getRating() + ","
                + rating.getDeviation() + "," + rating.getVolatility();


        editor.putString(new String(engineName), returnRating);
        PrefsUtil.save(editor);
    }

    public void deleteEngineFile(Context context) {
        String path = getEngineFilePath(context);
        File engineGameFile = new File(path);
        // The result of delete is ignored, so a missing file is not an error.
        engineGameFile.delete();
    }

    void startEngine(Context context) {
        engine = EngineHelper.createEngine(true, context, this);
        try {
            // A failed start is only printed; the engine field still refers to the engine that did
            // not start.
            engine.start();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResult(EngineMove bestMove) {
        if (isAutoAiEnabled()) {
            // One entry per analysed engine move: the level it was played at (logged as GameLevels).
            levels.add(engineLevel);
        }
    }

    @Override
    public void onLine(EngineMove bestMove) {
    }

    @Override
    public void showMessage(String message, Context context) {
        // Before the handshake there are no engineParams yet; onReady then asks for the move.
        if (engineParams != null) {
            requestEngineMove();
        }
    }

    @Override
    public void onReady() {
        MoveUtils.logMessage("UEGH oUO");
        MoveUtils.logMessage("UEGH uciok");
        // These steps match onUciOk, so either handshake signal configures the engine and may ask
        // it for a move.
        engineParams = EngineParams.forSkillLevel(engineLevel);
        applyEngineOption(engineParams.skillLevel);

        if (isEngineToMove()) {
            if (game == null) {
                movePending = true;
            } else {
                requestEngineMove();
            }
        }
    }

    @Override
    public void onInfo(EngineMove bestMove) {
    }

    @Override
    public void onBestMove(String bestMove) {
        // Waits half a second on the calling thread. Clearing requestedFen then allows the next
        // position to be asked for.
        SystemClock.sleep(500);
        requestedFen = null;

        try {
            // An illegal move is dropped without notice: the game does not change, and neither the
            // callback nor the connection is told.
            PgnNotation.applyEngineMove(bestMove, game);
            if (callback != null) {
                // The first argument is true only when a non-empty move string came back.
                callback.onStatusChanged(!TextUtils.isEmpty(bestMove), true);
            }

            if (isAutoAiEnabled()) {
                playService.forwardPosition(game.getPosition());
            }
        } catch (IllegalMoveException e) {
        }
    }

    @Override
    public void onUciOk() {
        MoveUtils.logMessage("UEGH oUO");
        MoveUtils.logMessage("UEGH uciok");
        engineParams = EngineParams.forSkillLevel(engineLevel);
        applyEngineOption(engineParams.skillLevel);

        if (isEngineToMove()) {
            if (game == null) {
                movePending = true;
            } else {
                requestEngineMove();
            }
        }
    }

    @Override
    public void saveState(Bundle outState) {

    }

    @Override
    public void restoreState(Bundle savedInstance, Context context) {
        MoveUtils.logMessage("UEGH iG");
        // The GamePlay is read from the "gp" entry of the saved bundle.
        gamePlay = (GamePlay) savedInstance.getParcelable("gp");

        if (isAutoAiEnabled()) {
            playService = new EngineConnection(context, this, new String(MoveUtils.engineNameChars));
        }

        // The engine plays the colour the user does not play, and its difficulty becomes
        // engineLevel.
        EnginePlayer enginePlayer = gamePlay.isUserWhite ?
                (EnginePlayer) gamePlay.black : (EnginePlayer) gamePlay.white;

        engineLevel = enginePlayer.difficulty;
        saveLevel(context, engineLevel);

        startEngine(context);
    }

    @Override
    public void loadPreferences(Context context) {
        super.loadPreferences(context);
    }

    private void applyEngineOption(int skillLevel) {
        engine.setOption("Skill Level", skillLevel);
    }

    @Override
    public void bindViews(TextView topLabel, TextView bottomLabel, TextView gameStatusLabel,
                          Context context) {

    }

    @Override
    public void updateClock(ClockInstance clockInstance) {

    }

    @Override
    public void onBestMove(EngineMove engineMove) {
        MoveUtils.logMessage("UEGH oBM");
        // Follows the same steps as onBestMove(String), with the move string taken from the
        // EngineMove.
        SystemClock.sleep(500);
        requestedFen = null;

        String bestMove = engineMove.bestMove;

        try {
            PgnNotation.applyEngineMove(bestMove, game);

            if (callback != null) {
                callback.onStatusChanged(!TextUtils.isEmpty(bestMove), true);
            }

            if (isAutoAiEnabled()) {
                playService.forwardPosition(game.getPosition());
            }
        } catch (IllegalMoveException ignored) {
        }
    }

    @Override
    public void onSquareTapped(int tappedSquare, Context context) {
        MoveUtils.logMessage("UEGH oGO");

        if (isAutoAiEnabled()) {
            Bundle params = new Bundle();
            params.putIntegerArrayList("levels", levels);

            MoveUtils.logFirebaseEvent(context, "GameLevels", params);
        }
    }

    @Override
    public void attachFragment(Fragment fragment) {
        MoveUtils.logMessage("UEGH oStart");
        Context context = fragment.getContext();
        loadPreferences(context);
        // The engine was shut down in startSession (onPause), so a new one is started.
        if (engineStopped) {
            engineStopped = false;
            if (isAutoAiEnabled()) {
                playService = new EngineConnection(context, this, new String(MoveUtils.engineNameChars));
            }
            startEngine(context);
        } else if (movePending && game != null) {
            movePending = false;
            if (isEngineToMove()) {
                requestEngineMove();
            }
        }
    }

    @Override
    public void startSession(Context context) {
        MoveUtils.logMessage("UEGH oStop");
        // Expects startEngine to have run already; the engine field is used without a null check.
        engine.shutdown();
        engineStopped = true;
        // the stopped engine's move never arrives; the new engine is asked again
        requestedFen = null;
        // saveGame writes the file only when game.getStatus() is 3.
        saveGame(gamePlay, context);

        if (isAutoAiEnabled()) {
            // Only auto-AI games open a connection, in restoreState or attachFragment, so only
            // they disconnect here.
            playService.disconnect(context);
        }
    }
}
