/*
 * Turns an open lobby entry into an accepted quick-game challenge, publishes it to the Firebase
 * Realtime Database and then opens the game board. acceptLobbyChallenge drives the sequence:
 * createChallenge maps the entry and seats the local player as P2, the game state and clock are
 * primed, and publishChallenge writes the challenge. Only its success listener runs saveChallenge
 * and startQuickGame, which submits the challenge in the background and swaps in a
 * GameBoardFragment. A failed write shows a network-error toast and nothing else.
 */
package com.dorvinex.moves.convert;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.dorvinex.cyraria.model.Challenge;
import com.dorvinex.cyraria.model.Player;
import com.dorvinex.moves.R;
import com.dorvinex.moves.adapters.LobbyAdapter;
import com.dorvinex.moves.api.ChallengeUtils;
import com.dorvinex.moves.multiplayer.pojo.Lobby;
import com.dorvinex.moves.multiplayer.ui.OnlineGamePlayActivity;
import com.dorvinex.moves.pojo.OnlineGamePlay;
import com.dorvinex.moves.prefs.MoveUtils;
import com.dorvinex.moves.squareoff.pojo.SqChallenge;
import com.dorvinex.moves.squareoff.pojo.SqGameState;
import com.dorvinex.moves.sync.SubmitChallengeTask;
import com.dorvinex.moves.ui.GameBoardFragment;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

public class ChallengeStarter {

    /**
     * Returns without doing anything when the activity is absent, finishing or flagged isPaused,
     * because a fragment commit after the activity has saved its state throws. The board replaces
     * the fragment container and the transaction goes on the back stack, so Back returns to the
     * previous screen.
     */
    private void openGameScreen(Challenge challenge, OnlineGamePlayActivity challengeScreen) {

        if (challengeScreen == null || challengeScreen.isFinishing()) {
            return;
        } else if (challengeScreen.isPaused) {
            return;
        }

        OnlineGamePlay onlineGamePlay = new OnlineGamePlay();
        onlineGamePlay.challengeId = challenge.getChallengeId();
        onlineGamePlay.mode = 12;
        // The result of LobbyAdapter.isPlayerInChallenge decides the seat: true puts the local
        // user on white.
        boolean isMeWhiteSeat = LobbyAdapter.isPlayerInChallenge(challenge, challengeScreen);
        onlineGamePlay.isUserWhite = isMeWhiteSeat;

        ChallengeUtils.assignPlayerNames(challengeScreen, challenge, onlineGamePlay);

        MoveUtils.toLocalOpponent(challenge, challengeScreen);

        FragmentManager fragmentManager = challengeScreen.getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        transaction.replace(R.id.fragment_container,
                GameBoardFragment.newInstance(0, onlineGamePlay));
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * Writes the same challenge under players/<P1 id>/active/<challengeId> and under
     * challenges/<challengeId>. A failure of either write is not reported to the caller.
     */
    private void saveChallenge(SqChallenge challengeMoreRecent, Context context) {
        FirebaseProvider fireBaseProvider = FirebaseProvider.getInstance();
        FirebaseDatabase dbFirebase = fireBaseProvider.getDatabase(context);
        DatabaseReference dbRef = dbFirebase.getReference();

        Player player1 = challengeMoreRecent.getP1();
        String challengeKey = challengeMoreRecent.getChallengeId();

        dbRef.child("players").child(player1.getPlayerId())
                .child("active")
                .child(challengeKey)
                .setValue(challengeMoreRecent);
        dbRef.child("challenges").child(challengeKey)
                .setValue(challengeMoreRecent)
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                    }
                });
    }

    /**
     * The quick-game flag is set before SubmitChallengeTask receives the challenge. The board
     * opens without waiting for the task, so the screen appears while the submission runs on the
     * shared thread pool.
     */
    private void startQuickGame(Challenge challengeMoreRecent,
                                final OnlineGamePlayActivity challengeScreen) {
        challengeMoreRecent.setIsQuickGame(1);
        SubmitChallengeTask submitChallengeTask = new SubmitChallengeTask(challengeMoreRecent,
                challengeScreen);
        submitChallengeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        openGameScreen(challengeMoreRecent, challengeScreen);
    }

    /**
     * The lobby entry is deleted here, before publishChallenge has written anything, so it is gone
     * from the lobby even if publishing later fails.
     */
    public SqChallenge createChallenge(Lobby lobbyEntry, Context context) {
        SqChallenge challengeNew =
                LobbyMapper.toSqChallenge(lobbyEntry);
        Player user = MoveUtils.loadPlayer(context, null);
        challengeNew.setP2(user);
        removeLobbyEntry(lobbyEntry.lobbyKey, context);
        return challengeNew;
    }

    /**
     * The follow-up steps run only in the success listener, so the board never opens for a
     * challenge whose write was rejected.
     */
    void publishChallenge(final SqChallenge challengeMoreRecent, final OnlineGamePlayActivity challengeScreen) {
        FirebaseProvider provider = FirebaseProvider.getInstance();
        FirebaseDatabase dbFirebase = provider.getDatabase(challengeScreen);
        DatabaseReference dbRef = dbFirebase.getReference();

        DatabaseReference dbRefChallenges = dbRef.child("challenges");
        final DatabaseReference dbRefNewChallenge =
                dbRefChallenges.child(challengeMoreRecent.getChallengeId());

        SqGameState gameState = challengeMoreRecent.getGameState();
        gameState.setStatus(2);
        challengeMoreRecent.setChallengeSubType(3);

        final Player opponent1 = challengeMoreRecent.getP2();
        // A P2 without a display name is stored as Anonymous with user name anonymous, so the
        // published record carries a name.
        if (opponent1.getDisplayName() == null) {
            challengeMoreRecent.getP2().setDisplayName("Anonymous");
            challengeMoreRecent.getP2().setUserName("anonymous");
        }

        Task<Void> firebaseTask = dbRefNewChallenge.setValue(challengeMoreRecent);

        firebaseTask.addOnSuccessListener(new OnSuccessListener<Void>() {
                               @Override
                               public void onSuccess(Void aVoid) {

                                   saveChallenge(challengeMoreRecent, challengeScreen);

                                   // saveChallenge runs first, so both database copies hold the
                                   // object that was just written before the game screen opens.
                                   Challenge clone = SqChallengeMapper.toChallenge(challengeMoreRecent, false);
                                   startQuickGame(clone, challengeScreen);
                               }
        });
        firebaseTask.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                Toast.makeText(challengeScreen, R.string.msg_network_error, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Deletes lobby/<id>; a failed delete is ignored.
     */
    public void removeLobbyEntry(String id, Context context) {
        FirebaseProvider firebaseProvider = FirebaseProvider.getInstance();
        FirebaseDatabase db = firebaseProvider.getDatabase(context);
        DatabaseReference dbRef = db.getReference();
        dbRef.child("lobby").child(id)
                .removeValue()
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                    }
                });
    }

    /**
     * Status 2 is set here and again in publishChallenge. The ack starts at 0, and a clock, when
     * present, is marked ready with 1 before anything is written.
     */
    public void acceptLobbyChallenge(final Lobby lobbyEntry, final OnlineGamePlayActivity challengeScreen) {
        SqChallenge challenge =
                createChallenge(lobbyEntry, challengeScreen);
        SqGameState gameState = challenge.getGameState();
        gameState.setStatus(2);
        gameState.setAck(0);
        if (challenge.getClock() != null) {
            challenge.getClock().setClockReady(1);
        }
        publishChallenge(challenge, challengeScreen);
    }

}
