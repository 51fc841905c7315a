/*
 * Keeps a local game engine in step with one challenge record in the Firebase Realtime Database,
 * under challenges/<challengeId>. attachFragment first listens to the whole challenge node. Once a
 * snapshot shows a non-zero status, the listener moves to the narrower gameState child;
 * gameStateRef and activeListener always name the pair to remove later. Incoming states flow
 * through handleChallengeData or handleGameState into publishGameState, which hands any newer last
 * move to the engine callback and resumes the clock. A move made locally goes through showMessage
 * into writeMove as one multi-path update, followed by a queued background save. startSession
 * detaches the listener and hands a running clock to a background service; attachFragment undoes
 * that handoff.
 */
package com.dorvinex.moves.engine;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;
import com.dorvinex.cyraria.model.Challenge;
import com.dorvinex.cyraria.model.GameState;
import com.dorvinex.cyraria.model.Player;
import com.dorvinex.common.ui.ConfirmDialogFragment;
import com.dorvinex.moves.MyApplication;
import com.dorvinex.moves.R;
import com.dorvinex.moves.clock.BackgroundClockService;
import com.dorvinex.moves.clock.GameClockController;
import com.dorvinex.moves.multiplayer.service.SaveTimeIntentService;
import com.dorvinex.moves.multiplayer.ui.BoardChatFragment;
import com.dorvinex.moves.api.ChallengeUtils;
import com.dorvinex.moves.api.StatusCallback;
import com.dorvinex.moves.sync.PostStatusTask;
import com.dorvinex.moves.sync.RetryChallengeUploadTask;
import com.dorvinex.moves.sync.RetrySaveGameStateTask;
import com.dorvinex.moves.sync.SaveChallengeTask;
import com.dorvinex.moves.pojo.ClockInstance;
import com.dorvinex.moves.pojo.LocalChallenge;
import com.dorvinex.moves.pojo.LocalPlayer;
import com.dorvinex.moves.pojo.OnlineGamePlay;
import com.dorvinex.moves.pojo.UserPlayer;
import com.dorvinex.moves.prefs.GameStatusHelper;
import com.dorvinex.moves.prefs.MoveUtils;
import com.dorvinex.moves.ui.GameBoardFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Registers itself as the status callback in the constructor, so the clock controller created in
 * bindViews reports back through onStatus, which ends the game.
 */
public class OnlineGamePresenter extends GameEngine implements StatusCallback {

    /**
     * Key of the challenge under challenges/ and the root of every database path built here; set
     * only by restoreState from a parceled OnlineGamePlay.
     */
    public String challengeId;
    /**
     * Loaded in restoreState and used throughout to decide which side the local user plays and
     * whose turn it is.
     */
    public Player currentUser;
    /**
     * Local copy of the challenge, replaced on each challenge-node snapshot by
     * handleChallengeData; most handlers return early while it is null.
     */
    public LocalChallenge challenge;
    private GameBoardFragment gameFragment;
    /**
     * Recomputed by handleGameState on each non-final state and passed to the clock in
     * publishGameState.
     */
    public boolean isMyTurn;
    /**
     * Shared scratch buffer for database paths; every user clears it right after toString,
     * otherwise the next path would be appended to the previous one.
     */
    StringBuilder pathBuilder = new StringBuilder();
    /**
     * Current state of the game
     */
    private GameState gameState;

    /**
     * Database reference that {@code activeListener} is attached to
     */
    DatabaseReference gameStateRef;

    /**
     * Listens to changes in the values from the {@code gameStateRef}
     */
    ValueEventListener activeListener;

    /**
     * Attached only after the challenge has left status 0, directly on challenges/<id>/gameState,
     * so each snapshot holds just the game state.
     */
    private ValueEventListener gameStateListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            GameState newGameState = dataSnapshot.getValue(GameState.class);
            // A missing node deserializes to null, which handleGameState ignores.
            handleGameState(newGameState, gameFragment);
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {

        }
    };
    /**
     * The result dialog is shown only for the first game-over state seen. Later game-over states
     * go to gameFragment.hideProgress() instead.
     */
    private boolean firstLoad = true;

    public OnlineGamePresenter(EngineListener listener) {
        super(listener);
        setStatusCallback(this);
    }

    /**
     * ref is the database root; it is kept so the listener can build the narrower gameState path
     * once the game is accepted.
     */
    private ValueEventListener createChallengeListener(final Fragment fragment, final DatabaseReference ref) {
        return new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // When we start the activity, we need to load the challenge
                // Then, attach to the gamestate within the challenge and listen there,
                // And detach from the challnege - we don't need the rest of it
                MoveUtils.logMessage("TWP oDC " + dataSnapshot);
                // handleChallengeData returns true only for a finished game; it has already
                // removed this listener, so nothing is moved onto the gameState node.
                if (handleChallengeData(dataSnapshot, fragment)) {
                    return;
                }

                // Deserialized again here as the remote Challenge, separate from the local copy
                // stored by handleChallengeData.
                Challenge challenge = dataSnapshot.getValue(Challenge.class);
                if (challenge == null || challenge.getGameState() == null) {
                    return;
                }

                if (callback != null) {
                    callback.onProgress(challenge.getChallengeType(), challenge.getChallengeSubType());
                }

                GameState newGameState = challenge.getGameState();

                // Game was accepted
                if (newGameState.getStatus().intValue() != 0) {
                    // move the listener to the game state of the challenge
                    if (activeListener != null) {
                        // Removing the challenge-node listener first leaves exactly one listener
                        // active; activeListener records which one that is.
                        gameStateRef.removeEventListener(activeListener);
                    }
                    // Replacing gameStateRef makes later removals in handleGameState and
                    // startSession target the gameState node instead of the whole challenge.
                    gameStateRef = ref.child("challenges").child(challengeId).child("gameState");
                    gameStateRef.addValueEventListener(gameStateListener);
                    activeListener = gameStateListener;
                } else {
                    // still waiting for the opponent to accept
                    if (gameFragment != null && GameStatusHelper.isRemotePlayerOne(challenge, currentUser)) {
                        // The opponent is the side the local user is not playing, so their name is
                        // taken from the other colour's player.
                        String playername = (gamePlay.isUserWhite ? gamePlay.black : gamePlay.white).name;
                        if (!TextUtils.isEmpty(playername)) {
                            String msg = gameFragment.getString(R.string.msg_waiting_accept, playername);
                            Toast.makeText(gameFragment.getContext(), msg, Toast.LENGTH_LONG).show();
                        }
                    }

                    // Even while waiting, the state is published so the engine callback still gets
                    // its onOutput call.
                    publishGameState(newGameState);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        };
    }

    /**
     * Handles a {@link GameState} received from the database.
     *
     * @param newGameState
     * @return whether the game is over
     */
    private boolean handleGameState(GameState newGameState, Fragment fragment) {
        MoveUtils.logMessage("TWP hGS");

        // If I have no more info on the challenge, we ignore it
        if (challenge == null || newGameState == null) {
            // With no local challenge yet, the state is dropped and reported as not over.
            return false;
        }

        // Stored before anything else so later reads of the field, for example in getResult or
        // endGame, see this state.
        gameState = newGameState;

        // Check if game is over
        boolean gameOver = GameStatusHelper.isGameOver(gameState);

        // Update player names once the second player has joined
        if (challenge.p2 != null && challenge.p2.playerId != null) {
            // Uses the fragment's context, so the fragment must still be attached when a snapshot
            // arrives.
            updatePlayerNames(gameState, fragment.getContext());
        }

        if (gameOver) {
            // firstLoad is shared with handleGameStateUpdate, so whichever path first sees a
            // finished game shows the result dialog.
            if (firstLoad) {
                publishGameState(newGameState);

                GameStatusHelper.showResultDialog(fragment, gameState, active);
                firstLoad = false;
            } else {
                if (gameFragment != null) {
                    gameFragment.hideProgress();
                }
            }

            // A finished game needs no more updates, so the active listener is removed here.
            if (gameStateRef != null && activeListener != null) {
                gameStateRef.removeEventListener(activeListener);
            }
        } else {

            // Ask if user accepts draw
            Integer subStatus = newGameState.getSubStatus();
            // Example: the local user is player one, so mySide is 1; drawOfferedBy 0 with
            // subStatus 100 shows the accept dialog, while drawOfferedBy 1 with subStatus 106
            // shows that the user's own offer was rejected.
            if (newGameState.getStatus() != 4 && subStatus != null) {
                Integer drawOfferedBySide = newGameState.getDrawOfferedBy();
                // Only show the dialog to the side that did not offer the draw
                int mySide = GameStatusHelper.isLocalPlayerOne(challenge, currentUser) ? 1 : 0;
                boolean opponentOffered = drawOfferedBySide != null && drawOfferedBySide != mySide;

                if (subStatus == 100 && opponentOffered) {
                    // Casts the fragment to GameBoardFragment, so only that fragment type may be
                    // passed here; request code 3 identifies this dialog to it.
                    ConfirmDialogFragment.newInstance((GameBoardFragment) fragment, R.string.title_draw_offered,
                            fragment.getString(R.string.msg_accept_draw), R.string.btn_yes, R.string.btn_no,
                            3).show(fragment.getChildFragmentManager(), "draw_offered");
                } else if (subStatus == 106 && drawOfferedBySide != null && drawOfferedBySide == mySide) {
                    // draw rejected - present and clear locally
                    ConfirmDialogFragment.newInstance((GameBoardFragment) fragment, R.string.title_draw_rejected,
                            fragment.getString(R.string.msg_offer_draw_rejected), R.string.btn_ok, -1, -1)
                            .show(fragment.getChildFragmentManager(), "draw_rejected");
                    // The cleared subStatus stays in the object that publishGameState stores, so
                    // later local writes of gameState no longer carry the rejection.
                    newGameState.setSubStatus(null);
                }
            }

            // Determine whether local player needs to make a move
            isMyTurn = GameStatusHelper.isMyTurnLocal(challenge, newGameState, currentUser);

            // Assumes attachFragment has set gameFragment and that any parent fragment is a
            // BoardChatFragment.
            if (isMyTurn && gameFragment.getParentFragment() != null) {
                ((BoardChatFragment) gameFragment.getParentFragment()).showNotification(0);
            }

            // Publish game state
            publishGameState(newGameState);
        }
        // True only when GameStatusHelper reports the state as finished.
        return gameOver;
    }

    /**
     * challenge here is the remote Challenge from the snapshot, while this.challenge is the local
     * copy. Unlike handleGameState, this method publishes only for a finished game; otherwise it
     * only sets up the clock.
     */
    private boolean handleGameStateUpdate(GameState newGameState, Challenge challenge, Fragment fragment) {
        MoveUtils.logMessage("TWP hMS");

        // If I have no more info on the challenge, we ignore it
        if (this.challenge == null || newGameState == null) {
            return false;
        }
        // Check if game is over
        boolean gameOver = GameStatusHelper.isGameOver(newGameState);

        // Update player names once the second player has joined
        if (this.challenge.p2 != null && this.challenge.p2.playerId != null) {
            updatePlayerNames(newGameState, fragment.getContext());
        }

        if (gameOver) {

            // Stops the timer only for a timed game whose clock exists, is supported and is
            // running.
            if (clock != null && this.challenge.gameClock != null && this.challenge.gameClock.clockType != 0 && clock.clockSupported && clock.timer != null) {
                clock.stopTimer();
            }

            // Same first-result-dialog rule as in handleGameState, sharing the same firstLoad
            // flag.
            if (firstLoad) {
                publishGameState(newGameState);
                GameStatusHelper.showResultDialog(fragment, gameState, active);
                firstLoad = false;
            } else {
                if (gameFragment != null) {
                    gameFragment.hideProgress();
                }
            }

            // At this point activeListener is the challenge-node listener, so the whole challenge
            // stops being watched.
            if (gameStateRef != null && activeListener != null) {
                gameStateRef.removeEventListener(activeListener);
            }

        } else {

            // clockType 0 means no clock setup at all; any other type configures the clock below.
            if (this.challenge.gameClock != null && this.challenge.gameClock.clockType != 0) {
                // Reads the gameState field, which handleChallengeData sets just before the call;
                // a missing ack defaults to 1 before it reaches initClock.
                if (gameState.getAck() == null) {
                    gameState.setAck(1);
                }

                // The clock starts from the saved state only once game.getPlyCount() reaches 2; below that
                // it is only set up from the challenge's clock settings. The same threshold gates
                // the clock in publishGameState, writeMove and startSession.
                if (game.getPlyCount() >= 2) {
                    // Turn is judged from the remote challenge's own game state, not from the
                    // isMyTurn field.
                    boolean myTurn = GameStatusHelper.isMyTurn(challenge, challenge.getGameState(), currentUser);
                    clock.initClock(challenge, gameFragment.getContext(), myTurn, gameState.getAck());
                } else {
                    clock.setupClock(challenge.getClock(), gameFragment.getContext(), challenge);
                }
            }

        }
        return gameOver;
    }

    private boolean handleChallengeData(DataSnapshot dataSnapshot, Fragment fragment) {
        // Null when the challenge node does not exist.
        Challenge newChallenge = dataSnapshot.getValue(Challenge.class);

        MoveUtils.logMessage("TWP hODC " + newChallenge);
        // If I have no more info on the challenge, we ignore it
        if (newChallenge == null) {
            // false lets the caller go on and deserialize the snapshot itself, where the same null
            // check stops it.
            return false;
        }
        // Store local version of the challenge
        this.challenge = ChallengeUtils.toLocalChallenge(newChallenge);
        // Check ack status of recent moves
        DataSnapshot movesData = dataSnapshot.child("moves");
        // Only moves recorded under the challenge are checked for pending acknowledgements.
        if (movesData != null) {
            // writeMove stores each move under a numeric index (game.getPly() - 1), so the moves are
            // read back as a list.
            ArrayList<String> moves = (ArrayList<String>) movesData.getValue();
            // getValue is null when there is no moves node yet, for example before the first move.
            if (moves != null) {
                // Hands the move list and the local game to GameStatusHelper to settle
                // acknowledgements of recent moves.
                GameStatusHelper.processPendingAcks(moves, game);
            }
        }

        // Set before the call because handleGameStateUpdate reads the field for the ack and the
        // result dialog.
        gameState = newChallenge.getGameState();
        return handleGameStateUpdate(gameState, newChallenge, fragment);

    }

    /**
     * Ends the game with result 2 when active is true and 0 otherwise, with sub-result 99.
     */
    public void resign(final Context context) {
        MoveUtils.logMessage("TWP dR");
        int result = active ? 2 : 0;

        endGame(result, 99, context);
    }

    public void respondToDraw(boolean accept, final Context context) {
        // Accepting ends the game through endGame with result 1 and sub-result 110.
        if (accept) {
            gameState.setStatus(4);
            gameState.setSubStatus(105);
            endGame(1, 110, context);
        } else {
            // Declining writes the whole gameState with subStatus 106; the offering side's
            // handleGameState then shows the rejection dialog.
            gameState.setSubStatus(106);
            FirebaseDatabase.getInstance().getReference().child("challenges").child(challengeId).child("gameState").setValue(gameState);
            String playername = currentUser.getDisplayName();
            String playerId = GameStatusHelper.getOpponentId(challenge, currentUser);
            // Passes the opponent's id along with code 106 to the background challenge save.
            new SaveChallengeTask(challenge, 106, playername, playerId, context)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Requires challenge and, for timed games, clock to be set; without a gameState only a toast
     * is shown and nothing is written.
     */
    private void endGame(int result, int subStatus, final Context context) {
        // update gamepersistence
        MoveUtils.logMessage("TWP mOv");
        if (gameState != null) {
            // The clock is not null-checked here, so bindViews must have run for timed games.
            if (challenge.gameClock != null && challenge.gameClock.clockType != 0 && clock.clockSupported && clock.timer != null) {
                clock.stopTimer();
            }

            // Any pending draw subStatus is cleared and status set to 4, which isGameOver treats
            // as finished.
            gameState.setSubStatus(null);
            gameState.setStatus(4);
            gameState.setResult(result);
            // -1 means no sub-result is recorded.
            if (subStatus != -1) {
                gameState.setSubResult(subStatus);
            }
            DatabaseReference ref = FirebaseDatabase.getInstance().getReference();
            DatabaseReference challengesRef = ref.child("challenges").child(challengeId);
            DatabaseReference move = challengesRef.child("gameState");
            // Overwrites the whole gameState node with the final state.
            move.setValue(gameState);

            // Save challenge
            challenge.gameState = ChallengeUtils.toLocalGameState(gameState);
            // Uploads the challenge, now carrying the final game state, on the shared thread pool.
            new RetryChallengeUploadTask(challenge, context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        } else {
            // Needs gameFragment to be set by attachFragment.
            Toast.makeText(gameFragment.getContext(), gameFragment.getString(R.string.error_reopen_game), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Starts on the whole challenge node; createChallengeListener moves to the gameState child
     * once the game is accepted.
     */
    private void createChallengeListenerAndAttach(Fragment fragment) {
        DatabaseReference ref = FirebaseDatabase.getInstance().getReference();
        gameStateRef = ref.child("challenges").child(challengeId);
        ValueEventListener challengeListener = createChallengeListener(fragment, ref);
        gameStateRef.addValueEventListener(challengeListener);
        // Recorded so startSession and the game-over paths can remove the right listener.
        activeListener = challengeListener;
    }

    /**
     * Writes only the ack field, leaving the rest of gameState untouched.
     */
    private void writeAck(int value) {
        FirebaseDatabase.getInstance().getReference().child("challenges").child(challengeId).child("gameState").child("ack").setValue(value);
    }

    /**
     * Names are filled in only while either side is still "?"; after that, only notifyResult runs.
     */
    private void updatePlayerNames(GameState gameState, Context context) {
        // update from unknown to name
        if ("?".equals(game.getWhite()) || "?".equals(game.getBlack())) {
            gamePlay.white = new UserPlayer();
            gamePlay.black = new UserPlayer();
            String whiteName, blackName;
            LocalPlayer playerTwo = challenge.p2;
            // isWhite 1 puts player one on white; otherwise player two is white.
            if (challenge.isWhite == 1) {
                whiteName = ChallengeUtils.orAnonymous(context, challenge.p1.displayName);
                blackName = ChallengeUtils.orAnonymous(context, playerTwo.displayName);
            } else {
                whiteName = ChallengeUtils.orAnonymous(context, playerTwo.displayName);
                blackName = ChallengeUtils.orAnonymous(context, challenge.p1.displayName);
            }
            gamePlay.white.name = whiteName;
            gamePlay.black.name = blackName;
            // Refreshes the game tags so they show the new names.
            setGameTags(context);
        }

        // Runs on every call, whether or not the names changed.
        GameStatusHelper.notifyResult(gameState, game);
    }

    /**
     * Stores {@code gameState} and passes its last move to the listener when it is newer
     * than the local game, acknowledging it in the database; updates the clock if there is one.
     *
     * @param gameState
     */
    private void publishGameState(GameState gameState) {
        // Stores the state even when no callback is set, so the getters still see it.
        MoveUtils.logMessage("TWP uMS");
        this.gameState = gameState;

        if (callback == null) {
            return;
        }
        // Example: lp 14 with game.getPly() at 13 sends the last move to the callback; lp 13 finds
        // nothing new and sends null.
        Integer lp = gameState.getLp();
        // Provided the plys are more than the ones I already have
        if (lp != null && game != null && lp > game.getPly()) {
            // a user just made a move. Send it to them
            String moveInfo = this.gameState.getLm();

            // Passes the opponent's move, in its last-move text form, to the engine callback.
            callback.onOutput(moveInfo);

            // Clock updates need a timed game that is not over and at least two plies played.
            if (challenge.gameClock != null && challenge.gameClock.clockType != 0 && gameState.getStatus() != 4 && game.getPlyCount() >= 2) {
                boolean isMyChallenge = MoveUtils.isOwnLocalChallenge(challenge, gameFragment.getContext());
                clock.resumeClock(gameState, isMyTurn, isMyChallenge, gameState.getAck());

                // send ack
                GameStatusHelper.sendAck(challengeId);
            }
            // Marks the move as received; showMessage resets ack to 0 with each new move.
            writeAck(1);

        } else {
            // With no new move the clock is still resumed, now using the stored state's ack.
            if (challenge.gameClock != null && challenge.gameClock.clockType != 0 && gameState.getStatus() != 4 && game.getPlyCount() >= 2) {
                boolean myChallenge = MoveUtils.isOwnLocalChallenge(challenge, gameFragment.getContext());
                clock.resumeClock(gameState, isMyTurn, myChallenge, this.gameState.getAck());
            }

            // A null output tells the callback there is no move to apply.
            callback.onOutput(null);
        }
    }

    /**
     * Requires a received or restored gameState.
     */
    public int getResult() {
        return gameState.getResult();
    }

    /**
     * false until some game state has been received.
     */
    public boolean isGameOver() {
        return gameState != null && gameState.getStatus() == 4;
    }

    /**
     * Throws instead of guessing when either the challenge or the state is still unknown.
     */
    public boolean checkIsMyTurn() throws ChallengeStateException {
        if (challenge == null || gameState == null) {
            throw new ChallengeStateException("mChallenge or mGameState is null");
        } else {
            return GameStatusHelper.isMyTurnLocal(challenge, gameState, currentUser);
        }
    }

    /**
     * Sets the draw fields locally, then writes only subStatus and drawOfferedBy, for example to
     * /challenges/<id>/gameState/subStatus, leaving other gameState fields untouched.
     */
    public void offerDraw(Context context) {
        MoveUtils.logMessage("TWP oDr");
        // update gamestate
        Map<String, Object> childUpdates = new HashMap<>();
        gameState.setSubStatus(100);
        boolean isP1 = GameStatusHelper.isLocalPlayerOne(challenge, currentUser);
        // 1 marks an offer from player one and 0 from player two, matching the mySide values used
        // in handleGameState.
        gameState.setDrawOfferedBy(isP1 ? 1 : 0);
        // write draw offered to both
        DatabaseReference ref = FirebaseDatabase.getInstance().getReference();
        pathBuilder.append('/').append("challenges").append('/').append(challengeId).append('/')
                .append("gameState").append('/').append("subStatus");

        childUpdates.put(pathBuilder.toString(), 100);
        pathBuilder.delete(0, pathBuilder.length());
        pathBuilder.append('/').append("challenges").append('/').append(challengeId).append('/')
                .append("gameState").append('/').append("drawOfferedBy");
        childUpdates.put(pathBuilder.toString(), isP1 ? 1 : 0);
        pathBuilder.delete(0, pathBuilder.length());
        ref.updateChildren(childUpdates);
        String playername = currentUser.getDisplayName();
        String playerId = GameStatusHelper.getOpponentId(challenge, currentUser);
        // Notifies through a background challenge save with code 100 and the opponent's id.
        new SaveChallengeTask(challenge, 100, playername,
                playerId, context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Write the move, the modification time and the game state to the DB in one update
     *
     * @param ref
     * @param moveInfo
     */
    public void writeMove(DatabaseReference ref, String moveInfo) {
        // For example, with game.getPly() at 13 the move is written to moves/12.
        Map<String, Object> childUpdates = new HashMap<>();
        // Moves are indexed from 0, so the index is one less than the ply.
        int lp = game.getPly() - 1;
        pathBuilder.append('/').append("challenges").append('/').append(challengeId).append('/')
                .append("moves").append('/').append(lp);
        childUpdates.put(pathBuilder.toString(), moveInfo);
        pathBuilder.delete(0, pathBuilder.length());
        pathBuilder.append('/').append("challenges").append('/').append(challengeId).append('/')
                .append("lastModified");
        // The database server fills in its own time when it applies the update.
        childUpdates.put(pathBuilder.toString(), ServerValue.TIMESTAMP);
        pathBuilder.delete(0, pathBuilder.length());

        // commitMove runs before updateChildren, so anything it records in gameState goes out in
        // the same update; the clock then resumes with the turn set as not the user's.
        if (challenge.gameClock != null && challenge.gameClock.clockType != 0 && this.clock.clockSupported && game.getPlyCount() >= 2) {
            boolean myChallenge = MoveUtils.isOwnLocalChallenge(challenge, gameFragment.getContext());
            this.clock.commitMove(gameState, myChallenge);
            this.clock.resumeClock(gameState, false, myChallenge, gameState.getAck());
        }

        pathBuilder.append('/').append("challenges").append('/').append(challengeId).append('/')
                .append("gameState");
        childUpdates.put(pathBuilder.toString(), gameState);
        pathBuilder.delete(0, pathBuilder.length());

        // One multi-path update writes the move, the timestamp and the state together, so none of
        // them lands without the others.
        ref.updateChildren(childUpdates);
    }

    @Override
    public void onStatus(boolean local) {
        // Example: with active true and local false, localWin is false, so the game ends with
        // status 0 and sub-result 98.
        boolean localWin = local ? active : !active;
        int status;
        if (localWin) {
            status = 2;
        } else {
            status = 0;
        }
        // Uses the fragment's activity as context, so a fragment must be attached.
        endGame(status, 98, gameFragment.getActivity());
    }

    @Override
    public void restoreState(final Bundle state, final Context context) {
        MoveUtils.logMessage("TWP iG");

        // Initialize game
        gamePlay = state.getParcelable("gp");

        // Only an OnlineGamePlay carries a challenge id and challenge; otherwise both stay as they
        // were.
        if (gamePlay instanceof OnlineGamePlay) {
            OnlineGamePlay onlineGamePlay = (OnlineGamePlay) gamePlay;
            challengeId = onlineGamePlay.challengeId;
            challenge = onlineGamePlay.challenge;
        }

        // The local user is reloaded from preferences on each restore.
        currentUser = MoveUtils.loadPlayer(context, null);
    }


    @Override
    public void loadPreferences(Context context) {
        // Adds nothing to the engine's own preference loading.
        super.loadPreferences(context);
    }


    @Override
    public void updateUserRating(Context context, int gameResult, int notationMode) {

    }

    /**
     * Writes the move just made locally: it fills gameState with the move, ply, position and turn,
     * then sends it through writeMove.
     */
    @Override
    public void showMessage(String message, Context context) {
        MoveUtils.logMessage("TWP oMM");
        boolean isOver = isGameOver();
        // Nothing is written once the game is over or before any challenge or state is known.
        if (challenge == null || isOver || gameState == null) {
            MoveUtils.logMessage("on move made, mchallenge " + challenge + " gameover " + isOver
                    + " mGamestate " + gameState);
            return;
        }

        DatabaseReference ref = FirebaseDatabase.getInstance().getReference();
        // Update status to either checkmate or stalemate
        int[] status = GameStatusHelper.endStatusFor(game, active);
        // After a local move the turn passes over: the flag is 1 when the local user is not player
        // one.
        int isWhiteTurnInt = !GameStatusHelper.isLocalPlayerOne(challenge, currentUser) ? 1:0;
        boolean isWhiteTurn = isWhiteTurnInt == 1;

        MoveUtils.booleanToInt(isWhiteTurn);
        gameState.setIsMoveOfP1(isWhiteTurnInt);
        String moveInfo = getMoveInfo();
        gameState.setLm(moveInfo);
        // The opponent's publishGameState compares this ply with its own to detect the new move.
        gameState.setLp(getPly());
        gameState.setFen(game.getPosition().getFen());
        // reset ack
        gameState.setAck(0);

        boolean isGameOver = status != null;
        if (isGameOver) {
            gameState.setStatus(4);
            int result = status[0];
            int subResult = status[1];
            gameState.setResult(result);
            // The sub-result is stored as subStatus here, and only when it is not -1.
            if (subResult != -1) {
                gameState.setSubStatus(subResult);
            }
        } else {
            // Remove draw offer/rejection on move made
            Integer drawOfferedBySide = gameState.getDrawOfferedBy();
            int mySide = GameStatusHelper.isLocalPlayerOne(challenge, currentUser) ? 1 : 0;
            boolean opponentOffered = drawOfferedBySide != null && drawOfferedBySide != mySide;
            // A draw offer or rejection coming from the opponent is dropped from the written state
            // once a move is made.
            if (opponentOffered && gameState.getSubStatus() != null && (gameState.getSubStatus() == 100 || gameState.getSubStatus() == 106)) {
                gameState.setSubStatus(null);
            }

            // update status to ongoing if this is a new game and this is the local player's move
            int statusToCheck = gameState.getStatus();
            // Status 0 moves to 1 when a player who is not player one makes a move, and
            // PostStatusTask is started to report it.
            if (statusToCheck == 0 && !GameStatusHelper.isLocalPlayerOne(challenge, currentUser)) {
                gameState.setStatus(1);

                new PostStatusTask(challenge.challengeId, true, gameFragment.getActivity()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }

        // The database write comes first; the background saves below follow it.
        writeMove(ref, moveInfo);

        if (isGameOver) {
            // Update challenge object with gamestate only when the game is over
            challenge.gameState = ChallengeUtils.toLocalGameState(gameState);
            // save challenge
            new RetryChallengeUploadTask(challenge, context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            // The serial executor keeps these game-state saves in submission order.
            new RetrySaveGameStateTask(challenge.challengeId, gameState, context, (MyApplication) gameFragment.getActivity().getApplication()).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        }
    }

    @Override
    public void onSquareTapped(int square, Context context) {

    }

    @Override
    public void saveState(Bundle state) {
        // Saves only the clock, so bindViews must have created it.
        state.putParcelable("clock", clock.getInstance());
    }

    @Override
    public void attachFragment(Fragment viewCallback) {
        MoveUtils.logMessage("TWP oStart");

        // Ends any background clock handoff that startSession started.
        ClockServiceBinder.getInstance().unbindClock(viewCallback.getActivity().getApplicationContext());

        gameFragment = (GameBoardFragment) viewCallback;
        // Attach to firebase
        if (!TextUtils.isEmpty(challengeId)) {
            // Only attach listener when it's a valid game and not over yet
            if (isGameOver()) {
                // A finished game gets no listener; the callback is told there is no move and must
                // already be set.
                callback.onOutput(null);
            } else {
                createChallengeListenerAndAttach(viewCallback);
            }
        }


        // Preferences load whether or not a listener was attached.
        loadPreferences(viewCallback.getContext());
    }

    @Override
    public void startSession(Context context) {
        MoveUtils.logMessage("TWP oStop");

        // Stops database updates while the board is not shown.
        if (gameStateRef != null && activeListener != null) {
            gameStateRef.removeEventListener(activeListener);
        }

        if (challenge != null && challenge.gameState != null && challenge.gameState.status != 4) {
            if (challenge.gameClock != null && challenge.gameClock.clockType != 0) {
                if (clock.timer != null) {
                    clock.stopTimer();
                }
                // Hands the remaining time to the save service and the background clock only when
                // the running side is the user's, time is left and at least two plies have been
                // played.
                if (clock.myClock && clock.playerTimeLeft != 0 && game.getPlyCount() >= 2) {
                    boolean isMyChallenge = MoveUtils.isOwnLocalChallenge(challenge, gameFragment.getContext());

                    SaveTimeIntentService.startSaveTime(gameFragment.getContext(), challenge.challengeId, clock.playerTimeLeft, isMyChallenge);
                    ClockServiceBinder.getInstance().bindClock(gameFragment.getActivity().getApplicationContext(), challenge.challengeId, clock.playerTimeLeft, isMyChallenge);
                    // Flags the background clock as running for other code that reads this static
                    // field.
                    BackgroundClockService.isRunning = true;
                }
            }
        }
    }

    @Override
    public void updateClock(ClockInstance clockInstance) {
        // Restores only a clock with a non-zero type; untimed games keep the current controller as
        // it is.
        if (clock != null && clockInstance.localGameClock != null && clockInstance.localGameClock.clockType != 0) {
            clock.restoreClock(clockInstance);
        }
    }

    @Override
    public void bindViews(TextView opponentTimeView, TextView playerTimeView, TextView statusView, Context context) {
        // Replaces any earlier controller; it reports its status through statusCallback, which the
        // constructor set to this presenter.
        clock = new GameClockController(opponentTimeView, playerTimeView, statusView, context, statusCallback);
    }

    /**
     * Thrown by checkIsMyTurn when the challenge or the game state is not yet known.
     */
    public static class ChallengeStateException extends Exception {
        public ChallengeStateException(String message) {
            super(message);
        }
    }
}
