/*
 * Maps cloud challenge, game state and lobby objects field by field onto the app's Challenge,
 * GameState and Lobby. toLocalChallenge and toLocalGameState pass these results on to
 * ChallengeUtils to reach the local models. toChallenge builds its game state through toGameState,
 * so both paths map state the same way.
 */
package com.dorvinex.moves.convert;

import com.dorvinex.cyraria.model.Challenge;
import com.dorvinex.cyraria.model.GameState;
import com.dorvinex.moves.api.ChallengeUtils;
import com.dorvinex.moves.multiplayer.pojo.Lobby;
import com.dorvinex.moves.pojo.LocalChallenge;
import com.dorvinex.moves.pojo.LocalGameState;
import com.dorvinex.moves.squareoff.pojo.SqChallenge;
import com.dorvinex.moves.squareoff.pojo.SqGameState;

import java.util.List;

/**
 * Converts the cloud (square-off) database objects to the app's challenge, game state and lobby
 * models. The boolean passed in is whether the local player is white; SqGameState.clocks holds
 * white's time first, and it becomes p1MoveTimeLeft, the slot GameClockController reads for the
 * player when it is told the player is white.
 */
public class SqChallengeMapper {

    /**
     * Cloud lobby entries are keyed by their challenge id and carry lobby type 2.
     */
    public static Lobby toLobby(SqChallenge sqChallenge) {
        Lobby lobby = new Lobby();
        // Type 2 marks a cloud entry, and keying by the challenge id ties the lobby row to the
        // same challenge that LobbyMapper rebuilds from it.
        lobby.lobbyType = 2;
        lobby.lobbyKey = sqChallenge.getChallengeId();
        lobby.challengeId = sqChallenge.getChallengeId();
        // A null create date leaves the lobby's own default in place instead of overwriting it
        // with null.
        if (sqChallenge.getChallengeCreateDate() != null) {
            lobby.challengeCreateDate = sqChallenge.getChallengeCreateDate();
        }
        // A missing colour counts as white; otherwise only an explicit 1 is white, so 0 or any
        // other number gives false.
        lobby.isWhite = sqChallenge.getIsWhite() == null || sqChallenge.getIsWhite() == 1;
        lobby.p1 = sqChallenge.getP1();
        lobby.gameClock = sqChallenge.getClock();
        return lobby;
    }

    public static Challenge toChallenge(SqChallenge sqChallenge, boolean isLocalPlayerWhite) {
        Challenge challenge = new Challenge();
        challenge.setChallengeId(sqChallenge.getChallengeId());
        challenge.setChallengeCreateDate(sqChallenge.getChallengeCreateDate());
        challenge.setChallengeType(sqChallenge.getChallengeType());
        challenge.setChallengeSubType(sqChallenge.getChallengeSubType());
        challenge.setIsWhite(sqChallenge.getIsWhite());
        challenge.setIsQuickGame(sqChallenge.getIsQuickGame());
        challenge.setLastModified(sqChallenge.getLastModified());
        challenge.setPgn(sqChallenge.getPgn());
        challenge.setP1(sqChallenge.getP1());
        challenge.setP2(sqChallenge.getP2());
        challenge.setClock(sqChallenge.getClock());
        // The game state goes through toGameState, so a challenge without one still gets an empty
        // GameState instead of null.
        challenge.setGameState(toGameState(sqChallenge.getGameState(), isLocalPlayerWhite));
        return challenge;
    }

    /**
     * A null state gives an empty GameState.
     */
    public static GameState toGameState(SqGameState sqGameState, boolean isLocalPlayerWhite) {
        GameState gameState = new GameState();
        if (sqGameState == null) {
            return gameState;
        }
        gameState.setStatus(sqGameState.getStatus());
        gameState.setSubStatus(sqGameState.getSubStatus());
        gameState.setResult(sqGameState.getResult());
        gameState.setSubResult(sqGameState.getSubResult());
        gameState.setIsMoveOfP1(sqGameState.getIsMoveOfP1());
        gameState.setDrawOfferedBy(sqGameState.getDrawOfferedBy());
        gameState.setLm(sqGameState.getLm());
        gameState.setLp(sqGameState.getLp());
        gameState.setFen(sqGameState.getFen());
        gameState.setAck(sqGameState.getAck());
        List<Long> clocks = sqGameState.getClocks();
        // Both clocks are set only when the list has at least two entries; a null, empty or
        // one-entry list leaves both times unset. With [600000, 595000], p1 gets 600000 and p2
        // gets 595000.
        if (clocks != null && clocks.size() > 1) {
            gameState.setP1MoveTimeLeft(clocks.get(0));
            gameState.setP2MoveTimeLeft(clocks.get(1));
        }
        return gameState;
    }

    public static LocalChallenge toLocalChallenge(SqChallenge sqChallenge, boolean isLocalPlayerWhite) {
        // Goes through toChallenge first, so the local model gets the same field mapping and clock
        // handling as the online one.
        return ChallengeUtils.toLocalChallenge(toChallenge(sqChallenge, isLocalPlayerWhite));
    }

    public static LocalGameState toLocalGameState(SqGameState sqGameState, boolean isLocalPlayerWhite) {
        return ChallengeUtils.toLocalGameState(toGameState(sqGameState, isLocalPlayerWhite));
    }
}
