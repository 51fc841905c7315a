/*
 * Helpers that turn a shared GameState and challenge into local decisions: whose turn it is,
 * whether and how the game ended, and which dialog to show. resultCode reads result 0 as a win for
 * player one, 1 as a draw and 2 as a win for player two. endStatusFor produces pairs in that same
 * coding, plus a sub-result code that showResultDialog maps to strings. sendAck is the one method
 * here that writes to the Firebase Realtime Database.
 */
package com.dorvinex.moves.prefs;

import androidx.fragment.app.Fragment;

import chess.game.Game;
import chess.position.Position;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.dorvinex.cyraria.model.Challenge;
import com.dorvinex.cyraria.model.GameState;
import com.dorvinex.cyraria.model.Player;
import com.dorvinex.common.ui.ConfirmDialogFragment;
import com.dorvinex.moves.R;
import com.dorvinex.moves.pojo.LocalChallenge;
import com.dorvinex.moves.pojo.LocalPlayer;
import com.dorvinex.moves.ui.GameBoardFragment;
import app.board.PgnNotation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class GameStatusHelper {

    /**
     * Replays each entry in ackMoves whose index is at or past the game's current ply, so the list
     * is expected to hold one move per ply from the start. For example, with ply 4 and six
     * entries, entries 4 and 5 are applied. Nothing is applied when the game is already as long as
     * the list.
     */
    public static void processPendingAcks(ArrayList<String> ackMoves, Game game) {
        int ackStart = ackMoves.size();
        for(int i = game.getPly(); i < ackStart; i++) {
            PgnNotation.applyLastMove(ackMoves.get(i), game);
        }
    }


    /**
     * Returns the caller's view of the result from resultCode. The dialog appears only when a
     * known sub-result is present.
     */
    public static int showResultDialog(Fragment fragment, GameState gameState, boolean isP1) {
        Integer subResult = gameState.getSubResult();
        // For example, a stored result of 2 seen by player two gives 1, which picks the win
        // strings in the resign and timeout cases below.
        int result = GameStatusHelper.resultCode(gameState.getResult(), isP1);

        if (subResult != null) {
            int message = -1;
            int title = -1;
            switch (subResult) {
                // 110, 101 and 102 use the draw strings, 99 the resign strings and 98 the timeout strings.
                case 101:
                case 102:
                case 110: {
                    message = R.string.msg_match_draw;
                    title = R.string.match_draw;
                    break;
                }
                case 99: {
                    // A loss (-1) and a draw (0) both take the lost branch here, since only 1
                    // picks the win strings.
                    if(result != 1) {
                        title = R.string.you_lost;
                        message = R.string.you_resigned;
                    } else {
                        title = R.string.you_won;
                        message = R.string.opponent_resigned;
                    }
                    break;
                }
                case 98: {
                    if(result != 1) {
                        title = R.string.you_lost;
                        message = R.string.your_clock_timed_out;
                    } else {
                        title = R.string.you_won;
                        message = R.string.your_opponent_timed_out;
                    }
                    break;
                }

            }
            if (message != -1) {
                // fragment must be a GameBoardFragment or the cast throws. Every dialog, draw or
                // not, is shown under the same tag.
                ConfirmDialogFragment.newInstance((GameBoardFragment) fragment,
                        title, fragment.getString(message), R.string.btn_ok, -1, -1)
                        .show(fragment.getChildFragmentManager(), "draw_status");
            }
        }
        return result;
    }

    /**
     * Returns {result, subResult} for a finished position, or null while play continues. The
     * checks run in the order mate, stalemate, draw, then draw by rule, so a mate is reported as
     * mate.
     */
    public static int[] endStatusFor(Game w, boolean isLocalPlayerOne) {
        Position pos = w.getPosition();
        if(pos.isMate()) {
            // On mate the result is 0 for player one and 2 otherwise. resultCode(0, true) and
            // resultCode(2, false) both give 1, so the local player is scored as the winner either
            // way.
            int who = 2;
            if (isLocalPlayerOne) {
                who = 0;
            }
            return new int[]{who, -1 };
        } else if(pos.isStalemate()) {
            // Stalemate uses result 1, which resultCode reads as a draw, with no sub-result.
            return new int[]{1, -1};
        } else if(pos.isDraw()) {
            // 101 marks pos.isDraw and 102 marks isDrawByRule. Mate and stalemate carry -1.
            return new int[]{1, 101 };
        } else if(w.isDrawByRule()) {
            return new int[]{1, 102 };
        } else {
            return null;
        }
    }



    /**
     * Assumes me is one of the two players. If me's id differs from p1's, p1's id is returned even
     * when me is not p2 either. p1, p2 and me's id must not be null.
     */
    public static String getOpponentId(LocalChallenge challenge, Player me) {
        String userId1 = challenge.p1.playerId;
        String userId2 = challenge.p2.playerId;
        if(me.getPlayerId().equals(userId1)) {
            return userId2;
        }
        return userId1;
    }

    public static boolean isGameOver(GameState gameState) {
        if (gameState == null) {
            return false;
        }
        // Status 4 is the only value treated as finished, and a missing state counts as not over.
        return gameState.getStatus() == 4;
    }

    /**
     * An isMoveOfP1 value of 1 means player one is to move, and 0 means player two is to move. A
     * player found in neither slot never gets the turn. challenge must not be null here, because
     * getP2 is called on it directly.
     */
    public static boolean isMyTurn(Challenge challenge, GameState gameState, Player player) {
        boolean isPlayerOne = isRemotePlayerOne(challenge, player);
        Player p2 = challenge.getP2();
        boolean isPlayerTwo = p2 != null && p2.getPlayerId() != null && p2.getPlayerId().equals(player.getPlayerId());
        if((isPlayerOne && gameState.getIsMoveOfP1() == 1) || (isPlayerTwo && gameState.getIsMoveOfP1() == 0)) {
            return true;
        }
        return false;
    }

    /**
     * Same rule as isMyTurn but for the local challenge model. challenge.p1 and its id must be
     * set, because isLocalPlayerOne reads them without checks.
     */
    public static boolean isMyTurnLocal(LocalChallenge challenge, GameState gameState, Player player) {
        boolean isPlayerOne = isLocalPlayerOne(challenge, player);
        LocalPlayer p2 = challenge.p2;
        boolean isPlayerTwo = p2 != null && p2.playerId != null && p2.playerId.equals(player.getPlayerId());
        if((isPlayerOne && gameState.getIsMoveOfP1() == 1) || (isPlayerTwo && gameState.getIsMoveOfP1() == 0)) {
            return true;
        }
        return false;
    }

    /**
     * Compares by player id only, and a null p1 or a null p1 id throws.
     */
    public static boolean isLocalPlayerOne(LocalChallenge challenge, Player player) {
        boolean isPlayerOne = true;
        if(!challenge.p1.playerId.equals(player.getPlayerId())) {
            isPlayerOne = false;
        }
        return isPlayerOne;
    }

    /**
     * Unlike isLocalPlayerOne, a missing challenge or p1 gives false, but a p1 with a null id
     * still throws.
     */
    public static boolean isRemotePlayerOne(Challenge challenge, Player player) {
        boolean isPlayerOne = true;
        if(challenge == null || challenge.getP1() == null ||
                !challenge.getP1().getPlayerId().equals(player.getPlayerId())) {
            isPlayerOne = false;
        }
        return isPlayerOne;
    }
    //sets the ack flag in the game state of the given challenge
    public static void sendAck(String challengeId) {

        // The map key is a full slash-separated path, so updateChildren changes only that ack leaf
        // and leaves the rest of gameState untouched.
        final Map<String, Object> ackDetails = new HashMap<String, Object>();

        final StringBuilder builder = new StringBuilder();
        DatabaseReference reference = FirebaseDatabase.getInstance().getReference();
        builder.append('/').append("challenges").append('/')
                .append(challengeId).append('/').append("gameState")
                .append('/').append("ack");
        ackDetails.put(builder.toString(), 1);
        builder.delete(0, builder.length());
        // No completion listener is attached, so this returns before the write reaches the server.
        reference.updateChildren(ackDetails);


    }

    /**
     * Copies the stored result into game only once the state reports status 4.
     */
    public static void notifyResult(GameState gameState, Game game) {
        if(isGameOver(gameState)) {
            handleGameResult(gameState, game);
        }
    }

    private static void handleGameResult(GameState result, Game game) {
        Integer r = result.getResult();
        // A finished state without a result leaves game untouched.
        if(r == null) {
            return;
        }
        game.setResult(r);
    }


    //converts the game result to the given player's view: 1 win, 0 draw, -1 otherwise;
    //who is true for player 1
    public static int resultCode(int result, boolean who) {
        int res = -1;
        if (result == 1) {
            res = 0; //draw
        } else if ((result == 0 && who) || (result == 2 && !who)) {
            res = 1; //win
        }
        return res;
    }
}
