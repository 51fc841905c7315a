/*
 * Converts between the database model classes (Challenge, GameState, Player, GameClock) and the
 * app's local POJOs, and runs the online challenge flow on Firebase Realtime Database. The two
 * creation methods push a new key under "challenges" and fill a Challenge with the current player
 * as p1 and status 0. They write it, then either open a board fragment or show a share dialog, and
 * a public challenge also gets a "lobby" entry. Answering goes from setChallengeAccepted to
 * applyChallengeStatus, which re-reads the stored challenge, writes an accept or decline and hands
 * off to openOnlineGame. openOnlineGame and the creation methods share assignPlayerNames, and
 * openOnlineGame also uses isUserWhite, to build the OnlineGamePlay the fragments receive.
 */
package com.dorvinex.moves.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;
import com.dorvinex.cyraria.model.Challenge;
import com.dorvinex.cyraria.model.GameClock;
import com.dorvinex.cyraria.model.GameState;
import com.dorvinex.cyraria.model.Player;
import com.dorvinex.moves.R;
import com.dorvinex.moves.multiplayer.pojo.Lobby;
import com.dorvinex.moves.multiplayer.ui.BoardChatFragment;
import com.dorvinex.moves.multiplayer.ui.BoardNotifActivity;
import com.dorvinex.moves.multiplayer.ui.ChallengeLinkDialogFragment;
import com.dorvinex.moves.sync.PostStatusTask;
import com.dorvinex.moves.sync.SubmitChallengeTask;
import com.dorvinex.moves.pojo.LocalChallenge;
import com.dorvinex.moves.pojo.LocalGameState;
import com.dorvinex.moves.pojo.LocalPlayer;
import com.dorvinex.moves.pojo.OnlineGamePlay;
import com.dorvinex.moves.pojo.UserPlayer;
import com.dorvinex.moves.prefs.MoveUtils;
import com.dorvinex.moves.ui.GameBoardFragment;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/* This class has two types of methods.

(a) Utility functions that translate the generated model classes to our local POJO classes and
vice versa.

(b) Methods to help with online games.
 */
public class ChallengeUtils {


    /**
     * Reads the challenge once from challenges/<id>, so the decision rests on the stored status
     * rather than on the caller's copy. The read is asynchronous: the method returns before the
     * listener runs, and the activity may be finishing by then, which openOnlineGame checks for.
     */
    private static void applyChallengeStatus(Challenge challenge, final int status, final boolean accepted,
                                             final AppCompatActivity moveActivity) {

        final FirebaseDatabase database = FirebaseDatabase.getInstance();
        final DatabaseReference rootRef = database.getReference();

        final DatabaseReference challengesRef = rootRef.child("challenges").child(challenge.getChallengeId());

        // Firebase calls these callbacks on the main thread, which is what lets onDataChange
        // commit fragments and show a Toast directly.
        challengesRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // getValue returns null when nothing is stored at the path, and that null selects
                // the Toast branch below.
                Challenge newChallenge = dataSnapshot.getValue(Challenge.class);
                if (newChallenge != null) {
                    int currentStatus = newChallenge.getGameState().getStatus();
                    // Any status other than 1 or 2 goes through accept or decline, and the status
                    // task is posted only on this path. A challenge already at 1 or 2 is opened in
                    // both cases.
                    if (currentStatus != 1 && currentStatus != 2) {
                        if (accepted) {
                            // A null map makes buildChallengeUpdates start a fresh one. Its
                            // slash-separated keys let updateChildren change gameState/status and,
                            // for timed games, the two clock fields without replacing the rest of
                            // the challenge node.
                            Map<String, Object> updatesMap = buildChallengeUpdates(newChallenge, null);
                            challengesRef.updateChildren(updatesMap);
                            // The game opens from the snapshot object, which still holds the
                            // status that was read before this update.
                            openOnlineGame(newChallenge, moveActivity);
                        } else {
                            // Declining writes 9 straight to the single status leaf. The
                            // PostStatusTask below still runs on this path, with accepted false.
                            rootRef.child("challenges").child(newChallenge.getChallengeId())
                                    .child("gameState")
                                    .child("status")
                                    .setValue(9);
                        }
                        // report the new status to the server
                        new PostStatusTask(newChallenge.getChallengeId(), accepted, moveActivity)
                                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                    } else {
                        // the game has already started, just open it
                        openOnlineGame(newChallenge, moveActivity);
                    }
                } else {
                    // no such challenge in the database
                    Toast.makeText(moveActivity, R.string.error, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // ignored
            }
        });
    }

    /**
     * Builds a new model Challenge from a LocalChallenge; localChallenge and its gameState must be
     * non-null because both are dereferenced. Challenge type, subtype and the per-player move
     * times are not copied here, and a clock is attached only when the local one exists.
     */
    public static Challenge toChallenge(LocalChallenge localChallenge) {

        Challenge challenge = new Challenge();
        challenge.setChallengeId(localChallenge.challengeId);
        challenge.setChallengeCreateDate(localChallenge.challengeCreateDate);
        challenge.setIsWhite(localChallenge.isWhite);
        // toPlayer turns a null local player into an empty Player, so p1 and p2 are never null on
        // the result.
        challenge.setP1(toPlayer(localChallenge.p1));
        challenge.setP2(toPlayer(localChallenge.p2));
        challenge.setPgn(localChallenge.pgn);
        challenge.setLastModified(localChallenge.lastModified);
        challenge.setIsQuickGame(localChallenge.isQuickGame);

        if (localChallenge.gameClock != null) {
            GameClock gameClock = new GameClock();
            gameClock.setClockType(localChallenge.gameClock.clockType);
            gameClock.setClockReady(localChallenge.gameClock.clockReady);
            gameClock.setTime(localChallenge.gameClock.time);
            challenge.setClock(gameClock);
        }

        LocalGameState localGameState = localChallenge.gameState;
        GameState gameState = new GameState();
        gameState.setIsMoveOfP1(localGameState.isMoveOfP1);
        gameState.setStatus(localGameState.status);
        gameState.setSubStatus(localGameState.subStatus);
        gameState.setResult(localGameState.result);
        gameState.setSubResult(localGameState.subResult);
        gameState.setLm(localGameState.lm);
        gameState.setFen(localGameState.fen);
        gameState.setDrawOfferedBy(localGameState.drawOfferedBy);
        challenge.setGameState(gameState);

        return challenge;
    }

    /**
     * Never returns null: a null challenge yields a LocalChallenge whose only set field is an
     * empty LocalGameState. Boxed fields are copied only when non-null, so local defaults stay for
     * missing data. A non-null challenge must carry a game state, because it is read without a
     * check.
     */
    public static LocalChallenge toLocalChallenge(Challenge challenge) {

        LocalChallenge localChallenge = new LocalChallenge();
        LocalGameState localGameState = new LocalGameState();

        if (challenge != null) {
            localChallenge.challengeId = challenge.getChallengeId();
            localChallenge.challengeCreateDate = challenge.getChallengeCreateDate();
            localChallenge.isWhite = challenge.getIsWhite();

            if (challenge.getClock() != null) {
                localChallenge.gameClock = MoveUtils.toLocalGameClock(challenge.getClock());
            }
            localChallenge.p1 = ChallengeUtils.toLocalPlayer(challenge.getP1());
            localChallenge.p2 = ChallengeUtils.toLocalPlayer(challenge.getP2());

            localChallenge.pgn = challenge.getPgn();

            if (challenge.getChallengeSubType() != null) {
                localChallenge.challengeSubType = challenge.getChallengeSubType();
            }
            if (challenge.getChallengeType() != null) {
                localChallenge.challengeType = challenge.getChallengeType();
            }

            if (challenge.getLastModified() != null) {
                localChallenge.lastModified = challenge.getLastModified();
            }

            if (challenge.getIsQuickGame() != null) {
                localChallenge.isQuickGame = challenge.getIsQuickGame();
            }

            GameState gameState = challenge.getGameState();

            if (gameState.getIsMoveOfP1() != null) {
                localGameState.isMoveOfP1 = gameState.getIsMoveOfP1();
            }
            if (gameState.getStatus() != null) {
                localGameState.status = gameState.getStatus();
            }

            if (gameState.getSubStatus() != null) {
                localGameState.subStatus = gameState.getSubStatus();
            }

            if (gameState.getResult() != null) {
                localGameState.result = gameState.getResult();
            }

            if (gameState.getSubResult() != null) {
                localGameState.subResult = gameState.getSubResult();
            }

            // The model's time-left values land in p1MoveTime and p2MoveTime; toChallenge does not
            // copy these back.
            if (gameState.getP1MoveTimeLeft() != null) {
                localGameState.p1MoveTime = gameState.getP1MoveTimeLeft();
            }

            if (gameState.getP2MoveTimeLeft() != null) {
                localGameState.p2MoveTime = gameState.getP2MoveTimeLeft();
            }
            // lm and fen are copied as they are, null included, unlike the guarded fields above.
            localGameState.lm = gameState.getLm();
            localGameState.fen = gameState.getFen();

        }
        // Assigned outside the null check, so the returned object always has a gameState to read.
        localChallenge.gameState = localGameState;

        return localChallenge;
    }

    /**
     * Uses the same guarded copy as the game-state part of toLocalChallenge, but also carries lp
     * and drawOfferedBy and leaves out the move times. A null input returns a default
     * LocalGameState.
     */
    public static LocalGameState toLocalGameState(GameState gameState) {
        LocalGameState localGameState = new LocalGameState();

        if (gameState != null) {
            if (gameState.getStatus() != null) {
                localGameState.status = gameState.getStatus();
            }
            if (gameState.getSubStatus() != null) {
                localGameState.subStatus = gameState.getSubStatus();
            }
            if (gameState.getResult() != null) {
                localGameState.result = gameState.getResult();
            }
            if (gameState.getSubResult() != null) {
                localGameState.subResult = gameState.getSubResult();
            }

            if (gameState.getIsMoveOfP1() != null) {
                localGameState.isMoveOfP1 = gameState.getIsMoveOfP1();
            }

            localGameState.fen = gameState.getFen();
            localGameState.lm = gameState.getLm();

            if (gameState.getLp() != null) {
                localGameState.lp = gameState.getLp();
            }

            if (gameState.getDrawOfferedBy() != null) {
                localGameState.drawOfferedBy = gameState.getDrawOfferedBy();

            }
        }

        return localGameState;
    }


    /**
     * A null player gives an empty LocalPlayer rather than null. The same six fields are copied
     * here and in toPlayer.
     */
    static LocalPlayer toLocalPlayer(Player player) {
        LocalPlayer localPlayer = new LocalPlayer();

        if (player != null) {
            localPlayer.playerId = player.getPlayerId();
            localPlayer.email = player.getEmail();
            localPlayer.userName = player.getUserName();
            localPlayer.photoUrl = player.getPhotoUrl();
            localPlayer.regToken = player.getRegToken();
            localPlayer.displayName = player.getDisplayName();
        }

        return localPlayer;
    }

    static Player toPlayer(LocalPlayer localPlayer) {
        Player player = new Player();

        if (localPlayer != null) {
            player.setPlayerId(localPlayer.playerId);
            player.setEmail(localPlayer.email);
            player.setUserName(localPlayer.userName);
            player.setPhotoUrl(localPlayer.photoUrl);
            player.setRegToken(localPlayer.regToken);
            player.setDisplayName(localPlayer.displayName);
        }
        return player;
    }


    /**
     * Copies only user name, display name, player id and photo URL from the stored player, leaving
     * out the email and registration token that toPlayer would carry. When loadPlayer returns
     * null, null comes back, and the creation methods then store that null as p1.
     */
    public static Player getCurrentPlayer(Context context) {
        Player gamePlayer = MoveUtils.loadPlayer(context, null);

        if (gamePlayer != null) {
            // send only necessary fields to oppo
            Player player = new Player();
            player.setUserName(gamePlayer.getUserName());
            player.setDisplayName(gamePlayer.getDisplayName());
            player.setPlayerId(gamePlayer.getPlayerId());
            player.setPhotoUrl(gamePlayer.getPhotoUrl());
            return player;
        } else {
            return gamePlayer;
        }

    }


    /**
     * Only null is replaced; an empty string is returned unchanged.
     */
    public static String orAnonymous(Context context, String name) {
        if (name == null) {
            return context.getString(R.string.anonymous);
        } else {
            return name;
        }
    }

    /**
     * Passes status 1 for accept and 9 for decline, together with the flag itself. The path taken
     * in applyChallengeStatus depends on the flag and on the status stored in the database.
     */
    public static void setChallengeAccepted(Challenge challenge, final boolean acceptStatus, final AppCompatActivity context) {
        if (acceptStatus) {
            applyChallengeStatus(challenge, 1, acceptStatus, context);
        } else {
            applyChallengeStatus(challenge, 9, acceptStatus, context);
        }

    }

    /**
     * Whether the current user plays white in the given challenge.
     */
    public static boolean isUserWhite(Challenge newChallenge, Context context) {
        // Example: getIsWhite() is 0 and the stored player's id equals p2's id. Then isWhite is
        // false and isUserOfP2 is true, so the result is true. With no stored player the result is
        // false. p1 and p2 and their ids must be non-null, since equals is called on them.
        boolean isUserWhite = false;
        Player player = MoveUtils.loadPlayer(context, null);
        if (player != null) {

            boolean isUserOfP1 = newChallenge.getP1().getPlayerId().equals(player.getPlayerId());
            boolean isUserOfP2 = newChallenge.getP2().getPlayerId().equals(player.getPlayerId());

            boolean isWhite;
            // Any value other than 1 means p1 plays black.
            if (newChallenge.getIsWhite() == 1) {
                isWhite = true;
            } else {
                isWhite = false;
            }

            if ((isUserOfP1 && isWhite) || (isUserOfP2 && !isWhite)) {
                isUserWhite = true;
            }
        }
        return isUserWhite;
    }

    /**
     * Builds the OnlineGamePlay for a stored challenge and swaps a board fragment into
     * R.id.fragment_container. The transaction is added to the back stack, so Back returns to the
     * screen before it. A null or finishing activity returns early, so no transaction is started
     * on an activity that is going away.
     */
    public static void openOnlineGame(Challenge challenge, AppCompatActivity context) {
        MoveUtils.logMessage("GH lB");

        if (context == null || context.isFinishing()) {
            return;
        }

        OnlineGamePlay onlineGamePlay = new OnlineGamePlay();
        onlineGamePlay.challengeId = challenge.getChallengeId();
        // mode starts at 2. With a subtype set, type 12 with subtype 3 keeps 2, type 2 with
        // subtype 3 gives 12, and any other pairing keeps 2. Example: type 2, subtype 3 gives mode
        // 12.
        onlineGamePlay.mode = 2;

        if (challenge.getChallengeSubType() != null) {
            if (challenge.getChallengeType() == 12 &&
                    challenge.getChallengeSubType() == 3) {
                onlineGamePlay.mode = 2;

            } else if (challenge.getChallengeType() == 2 &&
                    challenge.getChallengeSubType() == 3) {
                onlineGamePlay.mode = 12;

            }
        } else {
            onlineGamePlay.mode = 2;
        }

        boolean isUserWhite = isUserWhite(challenge, context);

        onlineGamePlay.isUserWhite = isUserWhite;
        // The local copy comes from toLocalChallenge, so fields missing in the snapshot keep their
        // local defaults.
        onlineGamePlay.challenge = ChallengeUtils.toLocalChallenge(challenge);

        GameState gameState = challenge.getGameState();
        if (gameState != null) {
            if (gameState.getResult() != null) {
                onlineGamePlay.result = gameState.getResult();
            }
        }

        ChallengeUtils.assignPlayerNames(context, challenge, onlineGamePlay);

        boolean isCalledFromNotification = false;
        if (context instanceof BoardNotifActivity) {
            isCalledFromNotification = true;
        }
        // The opponent is resolved before the branch, but only the chat fragment receives it.
        LocalPlayer opponent = MoveUtils.toLocalOpponent(challenge, context);
        // Type 12 opens the plain board fragment; a null or any other type opens the
        // board-with-chat fragment.
        if (challenge.getChallengeType() != null && challenge.getChallengeType() == 12) {
            FragmentTransaction ft = context.getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.fragment_container, GameBoardFragment.newInstance(0, onlineGamePlay));
            ft.addToBackStack(null);
            ft.commit();
        } else {
            FragmentTransaction ft = context.getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.fragment_container, BoardChatFragment.newInstance(onlineGamePlay, opponent));
            ft.addToBackStack(null);
            ft.commit();
        }

    }


    /**
     * Builds slash-separated child paths, relative to the challenge node, for updateChildren. When
     * mapIn is given, the entries are added to it and that same map is returned, so a caller can
     * batch them with other updates; existing entries with the same paths are overwritten.
     */
    public static Map<String, Object> buildChallengeUpdates(Challenge challengeObj, Map<String, Object> mapIn) {

        Map<String, Object> childUpdates = null;

        if (mapIn == null) {
            // no parent map given, start a new one
            childUpdates = new HashMap<>();
        } else {
            childUpdates = mapIn;
        }

        StringBuilder key = new StringBuilder();
        key.append("gameState");
        key.append('/');
        key.append("status");

        // Status 2 is written whether or not the game has a clock.
        childUpdates.put(key.toString(), 2);

        // The builder is emptied after each key so that it can be reused for the next path.
        key.delete(0, key.length());

        // A null clock or clock type 0 skips both clock entries, so untimed games get only the
        // status change.
        if (challengeObj.getClock() != null && challengeObj.getClock().getClockType() != 0) {

            // timed game: stamp the start time with the server clock and mark the clock as ready
            key.append("clock");
            key.append('/');
            key.append("gameStartTimestamp");
            // ServerValue.TIMESTAMP is a placeholder that the database replaces with its own time
            // when it applies the write. Both sides therefore see one start time that does not
            // depend on either device's clock.
            childUpdates.put(key.toString(), ServerValue.TIMESTAMP);
            key.delete(0, key.length());


            // Keeps the stored clockReady value, adds flag 2 through BitFlags and writes back the
            // combined value.
            BitFlags clockFlags = new BitFlags(challengeObj.getClock().getClockReady());
            clockFlags.addFlag(2);
            key.append("clock");
            key.append('/');
            key.append("clockReady");
            childUpdates.put(key.toString(), clockFlags.getFlags());

            key.delete(0, key.length());
        }


        return childUpdates;
    }

    /**
     * Pushes a new key under lobby and stores the Lobby there. The key is also saved inside the
     * object, so whoever reads the entry knows its node. challengeId links the entry back to
     * challenges/<id>.
     */
    private static void addLobbyEntry(String challengeId, boolean isWhite,
                                      Player p1, long challengeCreateDate, GameClock clock) {

        final FirebaseDatabase database = FirebaseDatabase.getInstance();

        final DatabaseReference rootRef = database.getReference();

        DatabaseReference myRef = rootRef.child("lobby");
        // push().getKey() makes the key locally without any write; nothing exists at that path
        // until setValue below.
        String lobbyKey = myRef.push().getKey();

        Lobby lobby = new Lobby();
        lobby.lobbyKey = lobbyKey;
        lobby.isWhite = isWhite;
        lobby.challengeId = challengeId;
        lobby.gameClock = clock;
        lobby.p1 = p1;
        lobby.challengeCreateDate = challengeCreateDate;

        rootRef.child("lobby").child(lobbyKey).setValue(lobby);

    }

    /*
    Assigns the white and black names from the challenge's players, depending on which side p1 plays.
     */


    public static void assignPlayerNames(Context context, Challenge challenge, OnlineGamePlay onlineGamePlay) {
        // Fresh UserPlayer objects are always attached. A missing p1 or p2 leaves that side's name
        // at the UserPlayer default, while a present player without a display name gets the
        // anonymous string. Example: isWhite 0, p1 present and p2 null gives black p1's name, and
        // white keeps the default.
        UserPlayer whitePlayer = new UserPlayer();
        UserPlayer blackPlayer = new UserPlayer();

        Player p1 = challenge.getP1();
        Player p2 = challenge.getP2();


        if (challenge.getIsWhite() == 1) {
            if (p1 != null) {
                whitePlayer.name = ChallengeUtils.orAnonymous(context, p1.getDisplayName());
            }

            if (p2 != null) {
                blackPlayer.name = ChallengeUtils.orAnonymous(context, p2.getDisplayName());
            }
        } else {
            if (p2 != null) {
                whitePlayer.name = ChallengeUtils.orAnonymous(context, p2.getDisplayName());
            }

            if (p1 != null) {
                blackPlayer.name = ChallengeUtils.orAnonymous(context, p1.getDisplayName());
            }
        }
        onlineGamePlay.white = whitePlayer;
        onlineGamePlay.black = blackPlayer;


    }

    /**
     * Creates a direct challenge against a known player and opens it at once for the creator. The
     * side comes from the "c_s" preference, default true, which means p1 plays white; isMoveOfP1
     * follows it, so the white side moves first. isQuickGame is 0 here, while createChallenge uses
     * 1.
     */
    public static void createOnlineChallenge(Player challenged, AppCompatActivity moveActivity, GameClock clock) {
        // start this game online
        final FirebaseDatabase database = FirebaseDatabase.getInstance();

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(moveActivity);
        boolean isWhite = sharedPrefs.getBoolean("c_s", true);

        // this is websafe and can be posted to firebase
        Player player = ChallengeUtils.getCurrentPlayer(moveActivity);

        final DatabaseReference rootRef = database.getReference();

        DatabaseReference myRef = rootRef.child("challenges");
        // The push key becomes the challenge id, used both as the node name and inside the object.
        String challengeId = myRef.push().getKey();


        Challenge challenge = new Challenge();


        challenge.setClock(clock);
        GameState gameState = new GameState();

        challenge.setChallengeId(challengeId);
        MoveUtils.booleanToInt(isWhite);
        challenge.setIsWhite(isWhite ? 1 : 0);
        challenge.setP1(player);
        long createTime = Calendar.getInstance().getTimeInMillis();
        challenge.setChallengeCreateDate(createTime);

        gameState.setStatus(0);
        challenge.setIsQuickGame(0);
        if (isWhite) {
            gameState.setIsMoveOfP1(1);
        } else {
            gameState.setIsMoveOfP1(0);
        }
        challenge.setGameState(gameState);

        // the opponent only gets its public fields
        Player player2 = new Player();

        // Copies only display name, user name and id; photo, email and token stay off p2.
        player2.setDisplayName(challenged.getDisplayName());
        player2.setUserName(challenged.getUserName());
        player2.setPlayerId(challenged.getPlayerId());
        challenge.setP2(player2);

        // The submit task runs on the thread pool alongside the direct database write below.
        // Neither is waited for before the board opens.
        SubmitChallengeTask task = new SubmitChallengeTask(challenge, moveActivity);

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        rootRef.child("challenges").child(challengeId).setValue(challenge);

        OnlineGamePlay onlineGamePlay = new OnlineGamePlay();
        onlineGamePlay.challengeId = challenge.getChallengeId();
        onlineGamePlay.mode = 2;
        // isUserWhite comes straight from the preference because the creator is p1, so the lookup
        // that openOnlineGame does is not needed.
        onlineGamePlay.isUserWhite = isWhite;
        ChallengeUtils.assignPlayerNames(moveActivity, challenge, onlineGamePlay);
        LocalPlayer opponent = MoveUtils.toLocalOpponent(challenge, moveActivity);

        // Picks the fragment the same way openOnlineGame does: type 12 gives the plain board,
        // anything else the board with chat.
        if (challenge.getChallengeType() != null && challenge.getChallengeType() == 12) {
            FragmentTransaction ft = moveActivity.getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.fragment_container, GameBoardFragment.newInstance(0, onlineGamePlay));
            ft.addToBackStack(null);
            ft.commit();
        } else {
            FragmentTransaction ft = moveActivity.getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.fragment_container, BoardChatFragment.newInstance(onlineGamePlay, opponent));
            ft.addToBackStack(null);
            ft.commit();
        }

    }

    /**
     * Creates an open challenge with only p1 set. A public one is listed in the lobby and opened
     * right away. A private one is written the same way, but the creator gets a
     * ChallengeLinkDialogFragment with the id to share instead of the board.
     */
    public static void createChallenge(AppCompatActivity moveActivity,
                                       boolean isPublicChallenge, GameClock clock) {

        final FirebaseDatabase database = FirebaseDatabase.getInstance();

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(moveActivity);
        boolean isWhite = sharedPrefs.getBoolean("c_s", true);

        // this is websafe and can be posted to firebase
        Player player = ChallengeUtils.getCurrentPlayer(moveActivity);

        final DatabaseReference rootRef = database.getReference();

        DatabaseReference myRef = rootRef.child("challenges");
        String challengeId = myRef.push().getKey();


        Challenge challenge = new Challenge();

        challenge.setClock(clock);
        GameState gameState = new GameState();
        // The game state is attached here, and its status and turn are filled in further down,
        // before the challenge is written.
        challenge.setGameState(gameState);
        challenge.setChallengeId(challengeId);


        MoveUtils.booleanToInt(isWhite);
        challenge.setIsWhite(isWhite ? 1 : 0);


        challenge.setP1(player);
        long currentTime = Calendar.getInstance().getTimeInMillis();
        challenge.setChallengeCreateDate(currentTime);

        if (isPublicChallenge) {
            // The lobby entry is written before the challenge node, with the same id, side,
            // player, creation time and clock.
            addLobbyEntry(challengeId, isWhite, player, currentTime, clock);
        }


        gameState.setStatus(0);
        // Quick-game flag 1 marks challenges from this method; createOnlineChallenge uses 0.
        challenge.setIsQuickGame(1);
        if (isWhite) {
            gameState.setIsMoveOfP1(1);
        } else {
            gameState.setIsMoveOfP1(0);
        }

        //Insert to firebase server

        rootRef.child("challenges").child(challengeId).setValue(challenge);

        // Only public challenges open the board for the creator now; both branches choose the
        // fragment by challenge type as openOnlineGame does.
        if (isPublicChallenge) {
            OnlineGamePlay onlineGamePlay = new OnlineGamePlay();
            onlineGamePlay.challengeId = challenge.getChallengeId();
            onlineGamePlay.mode = 2;
            onlineGamePlay.isUserWhite = isWhite;
            ChallengeUtils.assignPlayerNames(moveActivity, challenge, onlineGamePlay);
            LocalPlayer opponent = MoveUtils.toLocalOpponent(challenge, moveActivity);
            if (challenge.getChallengeType() != null && challenge.getChallengeType() == 12) {
                FragmentTransaction ft = moveActivity.getSupportFragmentManager().beginTransaction();
                ft.replace(R.id.fragment_container, GameBoardFragment.newInstance(0, onlineGamePlay));
                ft.addToBackStack(null);
                ft.commit();
            } else {
                FragmentTransaction ft = moveActivity.getSupportFragmentManager().beginTransaction();
                ft.replace(R.id.fragment_container, BoardChatFragment.newInstance(onlineGamePlay, opponent));
                ft.addToBackStack(null);
                ft.commit();
            }


        } else {
            // A private challenge has no lobby entry, so the dialog carrying its id is how an
            // opponent is meant to reach it.
            ChallengeLinkDialogFragment challengeLinkDialogFragment =
                    ChallengeLinkDialogFragment.newInstance(challenge.getChallengeId());
            challengeLinkDialogFragment.show(moveActivity.getSupportFragmentManager(), "ChallengeLinkDialogFragment");
        }
    }
}
