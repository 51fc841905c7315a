/*
 * Turns a lobby entry into a new SqChallenge with a fresh SqGameState attached, setting who moves
 * first and, for timed games, the starting clocks.
 */
package com.dorvinex.moves.convert;

import com.dorvinex.cyraria.model.GameClock;
import com.dorvinex.moves.multiplayer.pojo.Lobby;
import com.dorvinex.moves.squareoff.pojo.SqChallenge;
import com.dorvinex.moves.squareoff.pojo.SqGameState;

/**
 * Builds the cloud challenge for a cloud lobby entry (lobby type 2): challenge type 2, pending
 * state 0, and for a timed game both clocks at the base time ("600+5" gives 600000 ms each).
 */
public class LobbyMapper {

    public static SqChallenge toSqChallenge(Lobby lobby) {
        SqChallenge sqChallenge = new SqChallenge();
        sqChallenge.setChallengeId(lobby.challengeId);
        sqChallenge.setChallengeCreateDate(lobby.challengeCreateDate);
        sqChallenge.setChallengeType(2);
        sqChallenge.setIsQuickGame(1);
        // A lobby with no colour set is treated as p1 playing white, which matches
        // SqChallengeMapper.toLobby reading a null colour back as white.
        sqChallenge.setIsWhite(lobby.isWhite == null || lobby.isWhite ? 1 : 0);
        sqChallenge.setP1(lobby.p1);
        sqChallenge.setClock(lobby.gameClock);

        SqGameState gameState = new SqGameState();
        gameState.setStatus(0);
        gameState.setAck(0);
        // White moves first, so p1 moves first exactly when p1 is white.
        gameState.setIsMoveOfP1(sqChallenge.getIsWhite());
        GameClock clock = lobby.gameClock;
        // Only timed clocks get entries: a null or 0 clock type, or a missing time string, leaves
        // clocks empty.
        if (clock != null && clock.getClockType() != null && clock.getClockType() != 0
                && clock.getTime() != null) {
            // The part before "+" is taken as seconds, so "300" and "300+2" both give 300000 ms; a
            // non-numeric base makes parseLong throw NumberFormatException.
            long baseTime = Long.parseLong(clock.getTime().split("\\+")[0]) * 1000;
            gameState.clocks.add(baseTime);
            gameState.clocks.add(baseTime);
        }
        sqChallenge.setGameState(gameState);
        return sqChallenge;
    }
}
