/*
 * Gathers a game's details from the engine, the game-play settings, the stored player and the Game
 * object, and logs them as one event through MoveUtils. Parameter names and values travel as two
 * parallel arrays matched by index. Failures are reported to ErrorLogger rather than thrown, so
 * logging never interrupts the caller.
 */
package com.dorvinex.moves.prefs;

import android.content.Context;

import chess.game.Game;
import com.dorvinex.cyraria.model.Player;
import com.dorvinex.common.util.ErrorLogger;
import com.dorvinex.moves.engine.EngineGameController;
import com.dorvinex.moves.engine.GameEngine;
import com.dorvinex.moves.engine.OnlineGamePresenter;
import com.dorvinex.moves.pojo.GamePlay;
import com.dorvinex.moves.pojo.LocalChallenge;
import app.core.MainUtil;

public class GameEventLogger {

    /**
     * game must not be null. Any exception here, including a failed cast, is caught below and
     * the event is dropped.
     */
    public static void logGameEvent(Context context, String eventName, GamePlay gamePlay, GameEngine gameEngine, String gameId, String resultReason, long duration, int mode, Game game) {
        try {

            // These keys line up by position with args below, thirteen names for thirteen values.
            // Adding a field means inserting it at the same index in both arrays.
            String[] params = new String[]{"gameid", "mode",
                    "result", "result_reason", "is_blindfold",
                    "level", "playerid",
                    "p1", "p2",
                    "isWhite", "duration", "movecount",
                    "cu_pid"};

            String p1 = null;
            String p2 = null;
            boolean isEngineWhite = false;
            if(gameEngine != null ) {
                boolean isOnline = gameEngine.isOnlineMode();
                // isEngineWhite is taken straight from the engine's active flag and stays false
                // when no engine is given.
                isEngineWhite = gameEngine.active;
                if(isOnline) {
                    // In online mode the engine is cast to OnlineGamePresenter. p1 and p2 stay
                    // null unless the challenge and that player are both present.
                    LocalChallenge challenge = ((OnlineGamePresenter) gameEngine).challenge;
                    if(challenge != null) {
                        if(challenge.p1 != null) {
                            p1 = challenge.p1.playerId;
                        }
                        if(challenge.p2 != null) {
                            p2 = challenge.p2.playerId;
                        }
                    }
                }
            }
            Integer level = null;
            boolean isBlindFold = false;
            if(gamePlay != null) {
                // Blindfold counts as on for any non-zero blindfoldType, and a missing
                // blindfoldInfo means off.
                if(gamePlay.blindfoldInfo != null && gamePlay.blindfoldInfo.blindfoldType != 0) {
                    isBlindFold = true;
                }
                if(gamePlay.mode == 1) {
                    // level is filled only for mode 1, where the engine is cast to
                    // EngineGameController. A null engine there throws, and the event is dropped.
                    level = ((EngineGameController) gameEngine).engineLevel;
                }
            }
            Player player = MoveUtils.loadPlayer(context, null);
            String playerId = null;
            if(player != null) {
                playerId = player.getPlayerId();
            }
            String customPlayerId = MainUtil.getCustomPlayerId(context);
            // result and movecount are read from game at the moment of the call. mode is the
            // argument, not gamePlay.mode.
            Object[] args = {gameId, mode, game.getResult(), resultReason, isBlindFold, level, playerId, p1, p2, isEngineWhite, duration, game.getPlyCount(), customPlayerId};

            MoveUtils.logEventWithParams(context, eventName, params, args);
        } catch(Exception e) {
            ErrorLogger.getInstance().logException(e);
        }
    }
}
