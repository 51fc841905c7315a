/*
 * Runs the network side of an online quick game on top of GameEngine: it follows one challenge in
 * the Firebase Realtime Database, feeds remote moves and clock times into the local game, and
 * writes local moves, acknowledgements and final results back. restoreState supplies challengeId,
 * localChallenge and player, bindViews creates the clock, and attachFragment then starts listening
 * on challenges/<challengeId>. Once that record reports a non-zero status, listening moves to its
 * gameState child, handled by handleGameState. Remote states reach updateClocks, which hands a
 * newer remote move to the callback and sends ack 1. showMessage and pushMoveUpdate publish local
 * moves, finishGame ends the game, and startSession detaches the listener and passes a running
 * clock to a background service.
 */
package com.dorvinex.moves.convert;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.database.DatabaseError;
import com.dorvinex.cyraria.model.Challenge;
import com.dorvinex.cyraria.model.GameState;
import com.dorvinex.cyraria.model.Player;
import com.dorvinex.common.ui.ConfirmDialogFragment;
import com.dorvinex.moves.MyApplication;
import com.dorvinex.moves.R;
import com.dorvinex.moves.api.ChallengeUtils;
import com.dorvinex.moves.api.StatusCallback;
import com.dorvinex.moves.clock.BackgroundClockService;
import com.dorvinex.moves.clock.GameClockController;
import com.dorvinex.moves.engine.ClockServiceBinder;
import com.dorvinex.moves.engine.EngineListener;
import com.dorvinex.moves.engine.GameEngine;
import com.dorvinex.moves.multiplayer.service.SaveTimeIntentService;
import com.dorvinex.moves.pojo.ClockInstance;
import com.dorvinex.moves.pojo.LocalChallenge;
import com.dorvinex.moves.pojo.LocalPlayer;
import com.dorvinex.moves.pojo.OnlineGamePlay;
import com.dorvinex.moves.pojo.UserPlayer;
import com.dorvinex.moves.prefs.GameStatusHelper;
import com.dorvinex.moves.prefs.MoveUtils;
import com.dorvinex.moves.squareoff.pojo.MoveVO;
import com.dorvinex.moves.squareoff.pojo.SqChallenge;
import com.dorvinex.moves.squareoff.pojo.SqGameState;
import com.dorvinex.moves.sync.PostStatusTask;
import com.dorvinex.moves.sync.RetryChallengeUploadTask;
import com.dorvinex.moves.sync.RetrySaveGameStateTask;
import com.dorvinex.moves.sync.SaveChallengeTask;
import com.dorvinex.moves.ui.GameBoardFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds the game logic for online quick games. Maintains game objects. Holds listener
 * for lastly updated game.
 */
public class OnlineGameController extends GameEngine implements StatusCallback {

    /**
     * handleGameState, handleGameStateChange and showMessage do nothing while this is null. It is
     * replaced from every challenge snapshot and by restoreState.
     */
    public LocalChallenge localChallenge;

    public String challengeId;
    public Player player;
    /**
     * Recomputed by handleGameState from the latest remote state and passed to the clock in
     * updateClocks.
     */
    public boolean myTurn;

    /**
     * Node that activeListener is attached to: the challenge node at first, its gameState child
     * once the game has started. The two are kept together so the pair can be removed at once.
     */
    DatabaseReference gameStateRef;

    ValueEventListener activeListener;

    private SqGameState gameState;
    private GameBoardFragment gameFragment;
    /**
     * Reusable path buffer for pushMoveUpdate, which expects it empty on entry and clears it after
     * each path it builds.
     */
    StringBuilder movePath = new StringBuilder();

    /**
     * True until the first game-over state has been handled. That first time the result dialog is
     * shown; later game-over updates only hide the progress indicator.
     */
    private boolean firstLoad = true;

    /**
     * Used once the game has started. It watches challenges/<challengeId>/gameState and passes
     * each state to handleGameState.
     */
    private ValueEventListener gameStateListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            SqGameState sqGameState = dataSnapshot.getValue(SqGameState.class);
            handleGameState(sqGameState, gameFragment);
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {

        }
    };

    /**
     * Listener for the whole challenge node. handleChallengeSnapshot runs first, and a true result
     * (game over) ends the handling there.
     */
    private ValueEventListener createChallengeListener(final Fragment fragment, final DatabaseReference database) {
        return new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                MoveUtils.logMessage("TWP oDC " + dataSnapshot);
                final boolean result =
                        handleChallengeSnapshot(dataSnapshot, fragment);
                if (result) {
                    return;
                }

                SqChallenge sqChallenge = dataSnapshot.getValue(SqChallenge.class);
                if (sqChallenge == null || sqChallenge.getGameState() == null) {
                    return;
                }
                SqGameState gameState = sqChallenge.getGameState();
                // A non-zero status switches listening to the gameState child with
                // gameStateListener, so later updates carry only the state.
                if (gameState.getStatus() != 0) {

                    // Dettach old listener - reading from challenge
                    if (activeListener != null) {
                        // Removing the old listener before adding the new one keeps a single
                        // subscription; otherwise both nodes would keep firing.
                        gameStateRef.removeEventListener(activeListener);
                    }

                    gameStateRef = database.child("challenges").child(challengeId).child("gameState");
                    gameStateRef.addValueEventListener(gameStateListener);
                    activeListener = gameStateListener;
                } else {

                    // With status 0, a toast naming the opponent is shown when the remote player
                    // is player one and that name is not empty.
                    if (gameFragment != null) {
                        final boolean isRemotePlayerOne =
                                GameStatusHelper.isRemotePlayerOne(SqChallengeMapper.toChallenge(sqChallenge, isLocalPlayerOne()), player);
                        if (isRemotePlayerOne) {
                            final String opponentName = (gamePlay.isUserWhite ? gamePlay.black : gamePlay.white).name;
                            if (!TextUtils.isEmpty(opponentName)) {
                                Toast.makeText(gameFragment.getContext(),
                                        gameFragment.getString(R.string.msg_waiting_accept, opponentName), Toast.LENGTH_LONG).show();
                            }
                        }
                    }

                    SqGameState sqGameState = sqChallenge.getGameState();
                    SqChallengeMapper.toGameState(sqGameState, active);
                    updateClocks(sqGameState);
                }

                // Ack 1 is written after every snapshot that gets past handleChallengeSnapshot,
                // whichever branch ran.
                writeAck(1);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        };
    }

    /**
     * Registering itself as status callback lets bindViews pass it to GameClockController, whose
     * reports then reach onStatus.
     */
    public OnlineGameController(EngineListener callback) {
        super(callback);

        setStatusCallback(this);
    }

    /**
     * Stores the state, refreshes names, and on game over shows the result dialog the first time
     * and detaches the listener. Otherwise it shows draw dialogs, recomputes myTurn and calls
     * updateClocks. Returns whether the game is over; a null challenge or state gives false.
     */
    private boolean handleGameState(SqGameState gameState, Fragment gameFragment) {

        MoveUtils.logMessage("TWP hGS");

        boolean gameOver = false;
        if (localChallenge == null) {
            return gameOver;
        } else if (gameState == null) {
            return gameOver;
        }

        GameState convertedGameState = SqChallengeMapper.toGameState(gameState, active);
        this.gameState = gameState;
        gameOver = GameStatusHelper.isGameOver(convertedGameState);
        // Names are loaded only once P2 has a player id.
        if (localChallenge.p2 != null && localChallenge.p2.playerId != null) {
            loadPlayerNames(convertedGameState, gameFragment.getContext());
        }
        if (gameOver) {
            if (firstLoad) {
                updateClocks(gameState);

                GameStatusHelper.showResultDialog(gameFragment, convertedGameState, active);
                firstLoad = false;
            } else {
                if (this.gameFragment != null) {
                    this.gameFragment.hideProgress();
                }
            }
            if (gameStateRef != null && activeListener != null) {
                gameStateRef.removeEventListener(activeListener);
            }
        } else {
            Integer subStatus = gameState.getSubStatus();
            // Draw dialogs are considered only while status is not 4 and a sub status is present.
            if (gameState.getStatus() != 4 && subStatus != null) {
                Integer drawOfferedByWho = gameState.getDrawOfferedBy();
                boolean isLocalPlayer1 = GameStatusHelper.isLocalPlayerOne(localChallenge, player);
                // playerFlag is 1 for the local player one and 0 otherwise, the encoding
                // drawOfferedBy is compared with. Example: local player one (flag 1) with
                // drawOfferedBy 0 and sub status 100 shows the accept dialog, because the offer
                // came from the other side.
                int playerFlag = 0;
                if (isLocalPlayer1) {
                    playerFlag = 1;
                }
                boolean isMyDrawOfferReply =
                        drawOfferedByWho != null && drawOfferedByWho != playerFlag;
                if (subStatus == 100 && isMyDrawOfferReply){
                    // Offer shown to user (whether to accept or not)
                    ConfirmDialogFragment.newInstance((GameBoardFragment) gameFragment,
                            R.string.title_draw_offered,
                            gameFragment.getString(R.string.msg_accept_draw),
                            R.string.btn_yes,
                            R.string.btn_no,
                            3)
                            .show(gameFragment.getChildFragmentManager(), "draw_offered");

                } else if (subStatus == 106) {
                    // Sub status 106 shows the rejection notice only to the player who made the
                    // offer.
                    if (drawOfferedByWho != null && drawOfferedByWho == playerFlag) {
                        ConfirmDialogFragment.newInstance((GameBoardFragment) gameFragment,
                                R.string.title_draw_rejected,
                                gameFragment.getString(R.string.msg_offer_draw_rejected),
                                R.string.btn_ok,
                                -1, -1)
                                .show(gameFragment.getChildFragmentManager(), "draw_rejected");
                        // Clear, so not repeated
                        gameState.setSubStatus(0);
                    }
                }
            }
            myTurn = GameStatusHelper.isMyTurnLocal(localChallenge, convertedGameState, player);

            updateClocks(gameState);
        }

        return gameOver;
    }

    /**
     * Handles the state carried inside a full challenge snapshot and returns whether the game is
     * over; a null challenge or state gives false. updateClocks runs before the result dialog and
     * stores sqGameState in this.gameState, which the dialog then reads.
     */
    private boolean handleGameStateChange(SqGameState sqGameState,
                                          SqChallenge sqChallenge, Fragment gameBoardFragment) {

        MoveUtils.logMessage("TWP hMS");

        boolean gameOver = false;
        if (localChallenge == null) {
            return gameOver;
        } else if (sqGameState == null) {
            return gameOver;
        }

        GameState gameState = SqChallengeMapper.toGameState(sqGameState, active);
        gameOver = GameStatusHelper.isGameOver(gameState);

        if (localChallenge.p2 != null && localChallenge.p2.playerId != null) {

            loadPlayerNames(SqChallengeMapper.toGameState(sqGameState, active), gameBoardFragment.getContext());
        }

        if (gameOver) {
            // A clock is stopped only for a timed game (clockType not 0), on a supported clock,
            // and while a timer exists.
            if (clock != null && localChallenge.gameClock != null && localChallenge.gameClock.clockType != 0) {
                if (clock.clockSupported) {
                    if (clock.timer != null) {
                        clock.stopTimer();
                    }
                }
            }

            if (firstLoad) {
                updateClocks(sqGameState);
                GameStatusHelper.showResultDialog(gameBoardFragment, SqChallengeMapper.toGameState(
                        this.gameState, active), active);
                firstLoad = false;
            } else {
                if (this.gameFragment != null) {
                    this.gameFragment.hideProgress();
                }
            }

            if (gameStateRef != null && activeListener != null) {
                gameStateRef.removeEventListener(activeListener);
            }
        } else {
            // For timed games the clock is rebuilt from the challenge on every snapshot that is
            // not game over.
            if (localChallenge.gameClock != null && localChallenge.gameClock.clockType != 0) {

                Challenge domainChallenge = SqChallengeMapper.toChallenge(sqChallenge, isLocalPlayerOne());

                clock.setupClock(domainChallenge.getClock(), gameFragment.getContext(), domainChallenge);

                int totalPlyAfterPause = game.getPlyCount();
                // With game.getPlyCount() under 2 only setupClock runs. initClock, which takes the turn and
                // ack, needs at least 2. For example, getPlyCount() of 1 gives setup only.
                if (totalPlyAfterPause >= 2) {
                    boolean isMyClock = GameStatusHelper.isMyTurn(domainChallenge, domainChallenge.getGameState(), player);
                    clock.initClock(domainChallenge,
                            gameFragment.getContext(),
                            isMyClock,
                            domainChallenge.getGameState().getAck());
                } else {
                    clock.setupClock(domainChallenge.getClock(), gameFragment.getContext(), domainChallenge);
                }
            }
        }
        return gameOver;
    }

    /**
     * Replaces localChallenge from the snapshot and gathers every move under moves as a string,
     * whichever of the two stored forms it has. GameStatusHelper.processPendingAcks then receives
     * that list with the local game before the state is handled. Returns false when the snapshot
     * holds no challenge.
     */
    private boolean handleChallengeSnapshot(DataSnapshot dataSnapshot,
                                            Fragment gameBoardFragment) {
        SqChallenge sqChallenge = dataSnapshot.getValue(SqChallenge.class);
        MoveUtils.logMessage("TWP hODC " + sqChallenge);

        if (sqChallenge != null) {
            localChallenge = SqChallengeMapper.toLocalChallenge(sqChallenge, active);

            DataSnapshot movesSnapshot = dataSnapshot.child("moves");
            if (movesSnapshot != null) {
                // Process pending acks
                ArrayList<String> stringMoves = new ArrayList<>();
                for (DataSnapshot dataMove : movesSnapshot.getChildren()) {
                    String nextMove;
                    if (dataMove.hasChild("move")) {
                        // db has objects
                        MoveVO moveObject = dataMove.getValue(MoveVO.class);
                        nextMove = moveObject.getMove();
                    } else {
                        // db has primitives
                        nextMove = (String) dataMove.getValue();
                    }
                    stringMoves.add(nextMove);
                }
                GameStatusHelper.processPendingAcks(stringMoves, game);
            }

            return handleGameStateChange(sqChallenge.getGameState(), sqChallenge, gameBoardFragment);
        }

        return false;
    }


    /**
     * Stops a running clock and sets sub status 0, status 4 and the result; the sub result is set
     * only when it is not -1. The state is written to challenges/<challengeId>/gameState, then the
     * whole local challenge is uploaded by RetryChallengeUploadTask. Without a stored gameState
     * only the reopen-game error is shown.
     */
    private void finishGame(int result, int subResult, final Context context) {
        MoveUtils.logMessage("TWP mOv");

        if (gameState != null) {

            if (localChallenge.gameClock != null && localChallenge.gameClock.clockType != 0) {
                if (clock.clockSupported) {
                    if (clock.timer != null) {
                        clock.stopTimer();
                    }
                }
            }

            gameState.setSubStatus(0);
            gameState.setStatus(4);
            gameState.setResult(result);
            if (subResult != -1) {
                gameState.setSubResult(subResult);
            }

            FirebaseDatabase db = FirebaseProvider.getInstance().getDatabase(context);
            db.getReference()
                    .child("challenges").child(challengeId)
                    .child("gameState")
                    .setValue(gameState);

            // localChallenge receives the final state before the upload task is given it.
            localChallenge.gameState =
                    SqChallengeMapper.toLocalGameState(gameState, active);
            RetryChallengeUploadTask retryTask = new RetryChallengeUploadTask(localChallenge, context);
            retryTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            Toast.makeText(gameFragment.getContext(), gameFragment.getString(R.string.error_reopen_game), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Deletes the challenge from the P1 player's active node, the same path that
     * ChallengeStarter.saveChallenge writes.
     */
    private void removeActiveChallenge(LocalChallenge offlineChallenge) {
        FirebaseDatabase db = FirebaseProvider.getInstance().getDatabase(gameFragment.getContext());
        DatabaseReference dbRef = db.getReference();
        dbRef.child("players").child(offlineChallenge.p1.playerId)
                .child("active")
                .child(offlineChallenge.challengeId)
                .removeValue();
    }

    /**
     * Example: with active true, finishGame gets result 2 and sub result 99; with active false,
     * result 0.
     */
    public void resign(Context context) {
        MoveUtils.logMessage("TWP dR");
        int result = active ? 2 : 0;
        finishGame(result, 99, context);
    }

    /**
     * Accepting sets status 4 and sub status 105, and finishGame then sets sub status 0, result 1
     * and sub result 110. Rejecting stores sub status 106, which the opponent's handleGameState
     * shows as the rejection dialog because that player made the offer.
     */
    public void respondToDrawOffer(boolean offerAccepted, Context context) {

        if (offerAccepted) {
            gameState.setStatus(4);
            gameState.setSubStatus(105);
            finishGame(1, 110, context);
        } else {
            gameState.setSubStatus(106);

            // Write reply to backend first
            FirebaseDatabase db = FirebaseProvider.getInstance().getDatabase(context);
            DatabaseReference dbRef = db.getReference();
            dbRef.child("challenges").child(challengeId)
                    .child("gameState")
                    .setValue(gameState);

            String myPlayerName = player.getDisplayName();
            String opponentId = GameStatusHelper.getOpponentId(localChallenge,
                    player);

            SaveChallengeTask overWritingTask =
                    new SaveChallengeTask(localChallenge, 106,
                            myPlayerName,
                            opponentId,
                            context);

            overWritingTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Reads only the locally stored state, so it is false until a state has arrived or been set.
     */
    public boolean isGameOver() {
        return gameState != null && gameState.getStatus() == 4;
    }

    boolean isLocalPlayerOne() {
        return MoveUtils.isOwnLocalChallenge(localChallenge, gameFragment.getContext());
    }

    /**
     * Sends the move, a lastModified server timestamp and the whole gameState in one
     * updateChildren call on the root, so the three paths are written together. For a timed game
     * the clock is advanced first and its two times are copied into gameState.clocks, so the
     * stored state carries the times after this move.
     */
    public void pushMoveUpdate(DatabaseReference database, String moveString) {
        MoveVO move = new MoveVO();
        move.setMove(moveString);
        Map<String, Object> moves = new HashMap<>();
        // For example, game.getPly() of 5 puts the move under "/challenges/<challengeId>/moves/4".
        int moveIndex = game.getPly() - 1;
        movePath.append('/').append("challenges")
                .append('/').append(challengeId)
                .append('/').append("moves")
                .append('/').append(moveIndex);
        moves.put(movePath.toString(), move);

        movePath.delete(0, movePath.length());
        movePath.append('/').append("challenges")
                .append('/').append(challengeId)
                .append('/').append("lastModified");
        // ServerValue.TIMESTAMP is replaced by the server's time when the write is applied.
        moves.put(movePath.toString(), ServerValue.TIMESTAMP);


        movePath.delete(0, movePath.length());

        if (localChallenge.gameClock != null && localChallenge.gameClock.clockType != 0) {
            if (clock.clockSupported) {
                int totalPlyAfterMove = game.getPlyCount();
                if (totalPlyAfterMove >= 0) {
                    final GameState gameState = SqChallengeMapper.toGameState(this.gameState, active);
                    boolean isLocalPlayerOne = MoveUtils.isOwnLocalChallenge(localChallenge, gameFragment.getContext());
                    clock.commitMove(gameState, isLocalPlayerOne);
                    boolean isMyClock = GameStatusHelper
                            .isMyTurnLocal(localChallenge, gameState, player);

                    clock.resumeClock(gameState, isMyClock, isLocalPlayerOne, gameState.getAck());

                    Long[] newtimes = clock.getTimesPair(active);
                    // List.set only replaces entries, so the clocks list must already hold them.
                    if (this.gameState.clocks.size() > 0) {
                        this.gameState.clocks.set(0, newtimes[0]);
                        this.gameState.clocks.set(1, newtimes[1]);
                    }
                }
            }
        }

        movePath.append('/').append("challenges")
                .append('/').append(challengeId)
                .append('/').append("gameState");
        moves.put(movePath.toString(), this.gameState);
        movePath.delete(0, movePath.length());

        database.updateChildren(moves);
    }

    @Override
    public void onSquareTapped(int square, Context context) {
    }

    @Override
    public void onStatus(boolean success) {
        // result is 2 when success equals active and 0 otherwise. Example: success false with
        // active false gives 2. The game is then finished with sub result 98.
        int result = success == active ? 2 : 0;
        Context context = gameFragment.getActivity();
        finishGame(result, 98, context);
    }

    @Override
    public void updateUserRating(Context context, int gameResult, int notationMode) {

    }

    /**
     * challengeId and localChallenge are taken only when the restored "gp" object is an
     * OnlineGamePlay. The player is reloaded through MoveUtils.loadPlayer on every call.
     */
    @Override
    public void restoreState(Bundle savedState, Context context) {
        MoveUtils.logMessage("TWP iG");
        gamePlay = savedState.getParcelable("gp");
        if (gamePlay instanceof OnlineGamePlay) {
            OnlineGamePlay onlineGamePlay = (OnlineGamePlay) gamePlay;
            challengeId = onlineGamePlay.challengeId;
            localChallenge = onlineGamePlay.challenge;
        }
        player = MoveUtils.loadPlayer(context, null);
    }

    @Override
    public void loadPreferences(Context context) {
        super.loadPreferences(context);
    }

    /**
     * Names are filled in only while the game still has "?" for white or black. isWhite 1 puts P1
     * on white; any other value puts P2 on white, and missing names go through orAnonymous.
     * GameStatusHelper.notifyResult runs on every call.
     */
    private void loadPlayerNames(GameState gameState, Context context) {
        if ("?".equals(game.getWhite()) || "?".equals(game.getBlack())) {
            gamePlay.white = new UserPlayer();
            gamePlay.black = new UserPlayer();
            LocalChallenge mChallenge = localChallenge;

            LocalPlayer playerOne = mChallenge.p1;

            LocalPlayer opponent = mChallenge.p2;

            String nameWhite;
            String nameBlack;
            if (mChallenge.isWhite == 1) {
                nameWhite = ChallengeUtils.orAnonymous(context, playerOne.displayName);
                nameBlack = ChallengeUtils.orAnonymous(context, opponent.displayName);
            } else {
                nameWhite = ChallengeUtils.orAnonymous(context, opponent.displayName);
                nameBlack = ChallengeUtils.orAnonymous(context, localChallenge.p1.displayName);
            }

            gamePlay.white.name = nameWhite;
            gamePlay.black.name = nameBlack;

            setGameTags(context);
        }
        GameStatusHelper.notifyResult(gameState, game);
    }

    /**
     * Publishes the local move just made and does nothing when no challenge or state is held or
     * the game is already over. endStatusFor decides whether the move ends the game. After
     * pushMoveUpdate, a finished game removes the active entry and uploads the final challenge;
     * otherwise the state is saved by RetrySaveGameStateTask.
     */
    @Override
    public void showMessage(String fen, Context context) {
        MoveUtils.logMessage("TWP oMM");

        final boolean gameOver = isGameOver();
        if (localChallenge == null || gameOver || gameState == null) {
            MoveUtils.logMessage("on move made, mchallenge " + localChallenge + " gameover " + gameOver + " mGamestate " + gameState);
            return;
        }

        FirebaseProvider firebaseProvider = FirebaseProvider.getInstance();
        FirebaseDatabase db = firebaseProvider.getDatabase(context);
        DatabaseReference database = db.getReference();

        final int[] endStatus = GameStatusHelper.endStatusFor(game, active);
        // Initialize backend model with right values
        final int flagOfP1 = !GameStatusHelper.isLocalPlayerOne(localChallenge, player) ? 1 : 0;

        MoveUtils.booleanToInt(flagOfP1 != 0);
        gameState.setIsMoveOfP1(flagOfP1);
        String move = getMoveInfo();
        gameState.setLm(move);
        gameState.setLp(getPly());
        gameState.setFen(game.getPosition().getFen());
        // Ack 0 marks the move as not yet applied; the receiver's updateClocks writes 1 after
        // applying it.
        gameState.setAck(0);

        final boolean isGameOver = endStatus != null;
        if (isGameOver) {
            gameState.setStatus(4);

            // endStatus holds the result at index 0 and a sub status at index 1, where -1 means no
            // sub status is set.
            int result = endStatus[0];
            int reason = endStatus[1];
            gameState.setResult(result);
            if (reason != -1) {
                gameState.setSubStatus(reason);
            }
        } else {
            Integer drawOfferedByWho = gameState.getDrawOfferedBy();
            boolean isLocalPlayer1 = GameStatusHelper.isLocalPlayerOne(localChallenge, player);
            int playerFlag = 0;
            if (isLocalPlayer1) {
                playerFlag = 1;
            }
            boolean isOpponentsDrawOfferReply =
                    drawOfferedByWho != null && drawOfferedByWho != playerFlag;
            // Offer shown to user already, clean up if draw response not acknowledged by user
            if (isOpponentsDrawOfferReply &&
                    gameState.getSubStatus() != 0) {
                if (gameState.getSubStatus() == 100 ||
                        gameState.getSubStatus() == 106) {
                    gameState.setSubStatus(0);
                }
            }

            // This is the first move by local user after he/she joined.
            // Should update challenge, to let player 1 know the started status
            if (gameState.getStatus() == 0) {
                // Only the side that is not player one moves status from 0 to 1 and runs
                // PostStatusTask with true.
                boolean isLocalPlayerOne = GameStatusHelper.isLocalPlayerOne(localChallenge, player);
                if (!isLocalPlayerOne) {
                    gameState.setStatus(1);
                    PostStatusTask updateTask = new PostStatusTask(localChallenge.challengeId,
                            true, gameFragment.getActivity());
                    updateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        } // end else from isGameOver

        // The push comes after every field is set, so the database gets this move's final state in
        // one write.
        pushMoveUpdate(database, move);

        if (isGameOver) {
            localChallenge.gameState =
                    SqChallengeMapper.toLocalGameState(gameState, active);
            removeActiveChallenge(localChallenge);
            // Update challenge in background
            RetryChallengeUploadTask retryTask = new RetryChallengeUploadTask(localChallenge, context);
            retryTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            GameState convertedState = SqChallengeMapper.toGameState(gameState, active);
            RetrySaveGameStateTask retrySaveGameStateTask =
                    new RetrySaveGameStateTask(localChallenge.challengeId,
                            convertedState,
                            context,
                            (MyApplication) gameFragment.getActivity().getApplication());
            // SERIAL_EXECUTOR runs queued saves one at a time, in the order they were queued.
            retrySaveGameStateTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        }

    }

    @Override
    public void saveState(Bundle outState) {
        // Only the clock instance is saved here.
        outState.putParcelable("clock", clock.getInstance());
    }

    /**
     * Unbinds a background clock left by startSession before the board takes over, and stores the
     * fragment. With a challengeId, a finished game gets null output and a running one gets a
     * listener.
     */
    @Override
    public void attachFragment(Fragment fragment) {
        MoveUtils.logMessage("TWP oStart");

        ClockServiceBinder.getInstance().unbindClock(fragment.getActivity().getApplicationContext());

        this.gameFragment = (GameBoardFragment) fragment;
        if (!TextUtils.isEmpty(challengeId)) {
            if (isGameOver()) {
                callback.onOutput(null);
            } else {
                attachListener(fragment);
            }
        }
        loadPreferences(fragment.getContext());
    }

    /**
     * Listens on the whole challenge node first; createChallengeListener later moves to gameState.
     */
    private void attachListener(Fragment gameBoardFragment) {
        final DatabaseReference database = FirebaseProvider.getInstance().getDatabase(gameBoardFragment.getContext()).getReference();
        gameStateRef = database.child("challenges").child(challengeId);
        ValueEventListener listener = createChallengeListener(gameBoardFragment, database);
        gameStateRef.addValueEventListener(listener);
        activeListener = listener;
    }

    /**
     * Detaches the listener. For a running timed game whose clock belongs to the local player with
     * time left, it saves that time through SaveTimeIntentService and binds the background clock
     * service so the countdown continues. Finished games and games without a state return right
     * after the listener is removed.
     */
    @Override
    public void startSession(Context context) {
        MoveUtils.logMessage("TWP oStop");

        if (gameStateRef != null && activeListener != null) {
            gameStateRef.removeEventListener(activeListener);
        }

        if (localChallenge != null) {
            if (localChallenge.gameState == null
                    || localChallenge.gameState.status == 4) {
                return;
            } else {
                if (localChallenge.gameClock != null && localChallenge.gameClock.clockType != 0) {
                    if (clock.timer != null) {
                        clock.stopTimer();
                    }

                    if (clock.myClock && clock.playerTimeLeft != 0) {
                        int ply = game.getPlyCount();
                        // Time is only handed over once game.getPlyCount() reaches 2, the same point at
                        // which handleGameStateChange starts using initClock.
                        if (ply >= 2) {
                            boolean isPlayerOne = MoveUtils.isOwnLocalChallenge(localChallenge,
                                    gameFragment.getContext());
                            SaveTimeIntentService.startSaveTime(gameFragment.getContext(),
                                    localChallenge.challengeId,
                                    clock.playerTimeLeft,
                                    isPlayerOne);
                            ClockServiceBinder.getInstance()
                                    .bindClock(gameFragment.getActivity().getApplicationContext(),
                                            localChallenge.challengeId,
                                            clock.playerTimeLeft,
                                            isPlayerOne);

                            BackgroundClockService.isRunning = true;
                        }
                    }
                }
            }
        }

    }

    /**
     * Restores the clock only when one exists and the saved game clock is timed (clockType not 0).
     */
    @Override
    public void updateClock(ClockInstance clockInstance) {
        if (clock != null) {
            if (clockInstance.localGameClock != null && clockInstance.localGameClock.clockType != 0) {
                clock.restoreClock(clockInstance);
            }
        }
    }

    @Override
    public void bindViews(TextView opponentTimeView, TextView playerTimeView, TextView statusView, Context context) {
        // Methods that use clock without a null check, such as saveState, rely on this having run
        // first.
        clock = new GameClockController(opponentTimeView, playerTimeView, statusView, context, statusCallback);
    }

    /**
     * Stores the state first. When the remote ply (lp) is ahead of game.getPly(), it passes the last
     * move to the callback and acknowledges it; otherwise it outputs null. For example, lp 7
     * against getPly() 6 outputs lm.
     */
    private void updateClocks(SqGameState gameState) {
        MoveUtils.logMessage("TWP uMS");

        this.gameState = gameState;

        if (callback != null) {
            Integer currentLocalTurn = gameState.getLp();
            if (currentLocalTurn != null && game != null &&
                    currentLocalTurn > game.getPly()) {

                String move = this.gameState.getLm();

                // Notify program listener
                callback.onOutput(move);
                Integer ack = gameState.getAck();
                // Ack 1 is written here only when the incoming state still has 0; the timed-clock
                // branch below writes 1 again.
                if (ack == 0) {
                    writeAck(1);
                }

                // For a timed game that is not finished, the clock resumes with this state and its
                // two new times are copied into this.gameState.clocks, the object the next
                // pushMoveUpdate writes.
                if (localChallenge.gameClock != null && localChallenge.gameClock.clockType != 0) {
                    if (gameState.getStatus() != 4) {
                        if (game.getPlyCount() >= 0) {
                            boolean isLocalPlayerOne =
                                    MoveUtils.isOwnLocalChallenge(localChallenge,
                                            gameFragment.getContext());
                            GameState convertedGameState = SqChallengeMapper.toGameState(gameState, isLocalPlayerOne);
                            clock.resumeClock(convertedGameState,
                                    myTurn,
                                    isLocalPlayerOne, gameState.ack);
                            writeAck(1);
                            Long[] newtimes = clock.getTimesPair(active);
                            this.gameState.clocks.set(0, newtimes[0]);
                            this.gameState.clocks.set(1, newtimes[1]);
                        }
                    }
                }
            } else {
                // With no newer remote move, a timed running game still has its clock
                // resynchronised before null is output.
                if (localChallenge.gameClock != null && localChallenge.gameClock.clockType != 0) {
                    if (gameState.getStatus() != 4) {
                        if (game.getPlyCount() >= 0) {
                            boolean isLocalPlayerOne =
                                    MoveUtils.isOwnLocalChallenge(localChallenge,
                                            gameFragment.getContext());

                            final GameState convertedState
                                    = SqChallengeMapper.toGameState(gameState, active);
                            clock.resumeClock(convertedState,
                                    myTurn, isLocalPlayerOne, gameState.getAck());
                            Long[] newTimes = clock.getTimesPair(active);
                            this.gameState.clocks.set(0, newTimes[0]);
                            this.gameState.clocks.set(1, newTimes[1]);
                        }
                    }
                }
                callback.onOutput(null);
            }
        }
    }

    /**
     * Writes only the ack field of challenges/<challengeId>/gameState and leaves the rest of the
     * state untouched. gameFragment must be set, since its context is used.
     */
    private void writeAck(int value) {
        DatabaseReference gameStateRef =
                FirebaseProvider.getInstance().getDatabase(gameFragment.getContext()).getReference()
                        .child("challenges").child(challengeId)
                        .child("gameState");

        DatabaseReference acknowledgeRef = gameStateRef.child("ack");

        acknowledgeRef.setValue(value);
    }
}
