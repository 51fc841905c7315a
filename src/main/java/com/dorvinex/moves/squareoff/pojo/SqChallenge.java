/*
 * Plain bean for one cloud challenge: the players, clock, PGN and a nested SqGameState. All
 * numbers are boxed, so a field absent from the stored record stays null and must be checked
 * before unboxing. The public empty constructor and getter/setter pairs let a data mapper build
 * and read it.
 */
package com.dorvinex.moves.squareoff.pojo;

import com.dorvinex.cyraria.model.GameClock;
import com.dorvinex.cyraria.model.Player;

/**
 * A cloud (square-off) challenge as stored in the FirebaseProvider database, under lobby/{id},
 * challenges/{id} and players/{p1Id}/active/{id}. isWhite is 1 when p1 plays white.
 */
public class SqChallenge {
    private String challengeId;
    private Long challengeCreateDate;
    private Integer challengeType;
    private Integer challengeSubType;
    /**
     * Kept as an Integer flag rather than a boolean, so callers compare numbers and must expect
     * null when the value is missing.
     */
    private Integer isWhite;
    /**
     * Also a numeric flag, and null when the record lacks it.
     */
    private Integer isQuickGame;
    private Long lastModified;
    /**
     * The whole game text, held as one string.
     */
    private String pgn;
    private Player p1;
    private Player p2;
    private GameClock clock;
    /**
     * Nested object that stays null until it is set or read from a record that has it.
     */
    private SqGameState gameState;

    public SqChallenge() {
    }

    public String getChallengeId() {
        return challengeId;
    }

    public void setChallengeId(String challengeId) {
        this.challengeId = challengeId;
    }

    public Long getChallengeCreateDate() {
        return challengeCreateDate;
    }

    public void setChallengeCreateDate(Long challengeCreateDate) {
        this.challengeCreateDate = challengeCreateDate;
    }

    public Integer getChallengeType() {
        return challengeType;
    }

    public void setChallengeType(Integer challengeType) {
        this.challengeType = challengeType;
    }

    public Integer getChallengeSubType() {
        return challengeSubType;
    }

    public void setChallengeSubType(Integer challengeSubType) {
        this.challengeSubType = challengeSubType;
    }

    public Integer getIsWhite() {
        return isWhite;
    }

    public void setIsWhite(Integer isWhite) {
        this.isWhite = isWhite;
    }

    public Integer getIsQuickGame() {
        return isQuickGame;
    }

    public void setIsQuickGame(Integer isQuickGame) {
        this.isQuickGame = isQuickGame;
    }

    public Long getLastModified() {
        return lastModified;
    }

    public void setLastModified(Long lastModified) {
        this.lastModified = lastModified;
    }

    public String getPgn() {
        return pgn;
    }

    public void setPgn(String pgn) {
        this.pgn = pgn;
    }

    public Player getP1() {
        return p1;
    }

    public void setP1(Player p1) {
        this.p1 = p1;
    }

    public Player getP2() {
        return p2;
    }

    public void setP2(Player p2) {
        this.p2 = p2;
    }

    public GameClock getClock() {
        return clock;
    }

    public void setClock(GameClock clock) {
        this.clock = clock;
    }

    public SqGameState getGameState() {
        return gameState;
    }

    public void setGameState(SqGameState gameState) {
        this.gameState = gameState;
    }

    @Override
    public String toString() {
        return "SqChallenge{" +
                "challengeId='" + challengeId + '\'' +
                ", isWhite=" + isWhite +
                ", p1=" + p1 +
                ", p2=" + p2 +
                ", clock=" + clock +
                '}';
    }
}
