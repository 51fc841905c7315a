package com.dorvinex.cyraria.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.json.JsonString;
import com.google.api.client.util.Key;

/**
 * Model definition for GameState.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into JSON.
 * </p>
 *
 */
@SuppressWarnings("javadoc")
public final class GameState extends GenericJson {

  /**
   * ack and drawOfferedBy are nullable Integers; a missing key gives null, not 0.
   */
  @Key
  private Integer ack;

  @Key
  private Integer drawOfferedBy;

  /**
   * Kept as raw text; nothing here parses it or checks it.
   */
  @Key
  private String fen;

  /**
   * Integer, not Boolean, so the JSON holds a number here; null when absent.
   */
  @Key
  private Integer isMoveOfP1;

  @Key
  private String lm;

  @Key
  private Integer lp;

  /**
   * Both move-time fields are written to JSON as quoted strings, not numbers, and are null when
   * absent.
   */
  @JsonString
  @Key
  private Long p1MoveTimeLeft;

  @JsonString
  @Key
  private Long p2MoveTimeLeft;

  /**
   * Plain Integer codes with no allowed range enforced here; result, status and their sub-values
   * can each be set independently.
   */
  @Key
  private Integer result;

  @Key
  private Integer status;

  @Key
  private Integer subResult;

  @Key
  private Integer subStatus;

  /**
   * @return value or {@code null} for none
   */
  public Integer getAck() {
    return ack;
  }

  /**
   * @param ack ack or {@code null} for none
   */
  public GameState setAck(Integer ack) {
    this.ack = ack;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public Integer getDrawOfferedBy() {
    return drawOfferedBy;
  }

  /**
   * @param drawOfferedBy drawOfferedBy or {@code null} for none
   */
  public GameState setDrawOfferedBy(Integer drawOfferedBy) {
    this.drawOfferedBy = drawOfferedBy;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public String getFen() {
    return fen;
  }

  /**
   * @param fen fen or {@code null} for none
   */
  public GameState setFen(String fen) {
    this.fen = fen;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public Integer getIsMoveOfP1() {
    return isMoveOfP1;
  }

  /**
   * @param isMoveOfP1 isMoveOfP1 or {@code null} for none
   */
  public GameState setIsMoveOfP1(Integer isMoveOfP1) {
    this.isMoveOfP1 = isMoveOfP1;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public String getLm() {
    return lm;
  }

  /**
   * @param lm lm or {@code null} for none
   */
  public GameState setLm(String lm) {
    this.lm = lm;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public Integer getLp() {
    return lp;
  }

  /**
   * @param lp lp or {@code null} for none
   */
  public GameState setLp(Integer lp) {
    this.lp = lp;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public Long getP1MoveTimeLeft() {
    return p1MoveTimeLeft;
  }

  /**
   * @param p1MoveTimeLeft p1MoveTimeLeft or {@code null} for none
   */
  public GameState setP1MoveTimeLeft(Long p1MoveTimeLeft) {
    // Any Long is accepted, including negative values; no bound is checked.
    this.p1MoveTimeLeft = p1MoveTimeLeft;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public Long getP2MoveTimeLeft() {
    return p2MoveTimeLeft;
  }

  /**
   * @param p2MoveTimeLeft p2MoveTimeLeft or {@code null} for none
   */
  public GameState setP2MoveTimeLeft(Long p2MoveTimeLeft) {
    this.p2MoveTimeLeft = p2MoveTimeLeft;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public Integer getResult() {
    return result;
  }

  /**
   * @param result result or {@code null} for none
   */
  public GameState setResult(Integer result) {
    this.result = result;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public Integer getStatus() {
    return status;
  }

  /**
   * @param status status or {@code null} for none
   */
  public GameState setStatus(Integer status) {
    this.status = status;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public Integer getSubResult() {
    return subResult;
  }

  /**
   * @param subResult subResult or {@code null} for none
   */
  public GameState setSubResult(Integer subResult) {
    this.subResult = subResult;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public Integer getSubStatus() {
    return subStatus;
  }

  /**
   * @param subStatus subStatus or {@code null} for none
   */
  public GameState setSubStatus(Integer subStatus) {
    this.subStatus = subStatus;
    return this;
  }

  /**
   * Narrows the return type; the cast holds because super.set returns this object.
   */
  @Override
  public GameState set(String fieldName, Object value) {
    return (GameState) super.set(fieldName, value);
  }

  /**
   * The cast holds because the inherited clone keeps the runtime class.
   */
  @Override
  public GameState clone() {
    return (GameState) super.clone();
  }

}
