package com.dorvinex.cyraria.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.json.JsonString;
import com.google.api.client.util.Key;

/**
 * Model definition for Challenge.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into JSON.
 * </p>
 *
 */
@SuppressWarnings("javadoc")
public final class Challenge extends GenericJson {

  /**
   * Written to JSON as a quoted string rather than a number, and read back from a string as well.
   */
  @JsonString
  @Key
  private Long challengeCreateDate;

  @Key
  private String challengeId;

  @Key
  private Integer challengeSubType;

  @Key
  private Integer challengeType;

  /**
   * Nested objects are parsed with their own model classes and are null when the key is absent.
   */
  @Key
  private GameClock clock;

  @Key
  private GameState gameState;

  @Key
  private Boolean isAicfbGame;

  /**
   * Integer, not Boolean like isAicfbGame, so the JSON must carry a number for this flag and for
   * isWhite.
   */
  @Key
  private Integer isQuickGame;

  @Key
  private Integer isWhite;

  @JsonString
  @Key
  private Long lastModified;

  @Key
  private Player p1;

  @Key
  private Player p2;

  @Key
  private String pgn;

  /**
   * @return value or {@code null} for none
   */
  public Long getChallengeCreateDate() {
    // Every field is boxed, so a key missing from the JSON reads as null, and unboxing it throws
    // NullPointerException.
    return challengeCreateDate;
  }

  /**
   * @param challengeCreateDate challengeCreateDate or {@code null} for none
   */
  public Challenge setChallengeCreateDate(Long challengeCreateDate) {
    this.challengeCreateDate = challengeCreateDate;
    // Setters return this so calls can be chained.
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public String getChallengeId() {
    return challengeId;
  }

  /**
   * @param challengeId challengeId or {@code null} for none
   */
  public Challenge setChallengeId(String challengeId) {
    this.challengeId = challengeId;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public Integer getChallengeSubType() {
    return challengeSubType;
  }

  /**
   * @param challengeSubType challengeSubType or {@code null} for none
   */
  public Challenge setChallengeSubType(Integer challengeSubType) {
    this.challengeSubType = challengeSubType;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public Integer getChallengeType() {
    return challengeType;
  }

  /**
   * @param challengeType challengeType or {@code null} for none
   */
  public Challenge setChallengeType(Integer challengeType) {
    this.challengeType = challengeType;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public GameClock getClock() {
    return clock;
  }

  /**
   * @param clock clock or {@code null} for none
   */
  public Challenge setClock(GameClock clock) {
    this.clock = clock;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public GameState getGameState() {
    return gameState;
  }

  /**
   * @param gameState gameState or {@code null} for none
   */
  public Challenge setGameState(GameState gameState) {
    this.gameState = gameState;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public Boolean getIsAicfbGame() {
    return isAicfbGame;
  }

  /**
   * @param isAicfbGame isAicfbGame or {@code null} for none
   */
  public Challenge setIsAicfbGame(Boolean isAicfbGame) {
    this.isAicfbGame = isAicfbGame;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public Integer getIsQuickGame() {
    return isQuickGame;
  }

  /**
   * @param isQuickGame isQuickGame or {@code null} for none
   */
  public Challenge setIsQuickGame(Integer isQuickGame) {
    this.isQuickGame = isQuickGame;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public Integer getIsWhite() {
    return isWhite;
  }

  /**
   * @param isWhite isWhite or {@code null} for none
   */
  public Challenge setIsWhite(Integer isWhite) {
    this.isWhite = isWhite;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public Long getLastModified() {
    return lastModified;
  }

  /**
   * @param lastModified lastModified or {@code null} for none
   */
  public Challenge setLastModified(Long lastModified) {
    this.lastModified = lastModified;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public Player getP1() {
    return p1;
  }

  /**
   * @param p1 p1 or {@code null} for none
   */
  public Challenge setP1(Player p1) {
    this.p1 = p1;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public Player getP2() {
    return p2;
  }

  /**
   * @param p2 p2 or {@code null} for none
   */
  public Challenge setP2(Player p2) {
    this.p2 = p2;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public String getPgn() {
    return pgn;
  }

  /**
   * @param pgn pgn or {@code null} for none
   */
  public Challenge setPgn(String pgn) {
    this.pgn = pgn;
    return this;
  }

  /**
   * Narrows the return type for chaining; the cast holds because super.set returns this same
   * object.
   */
  @Override
  public Challenge set(String fieldName, Object value) {
    return (Challenge) super.set(fieldName, value);
  }

  /**
   * Narrows the return type; the cast holds because the inherited clone keeps the runtime class.
   */
  @Override
  public Challenge clone() {
    return (Challenge) super.clone();
  }

}
