package com.dorvinex.cyraria.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.json.JsonString;
import com.google.api.client.util.Key;

/**
 * Model definition for GameClock.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into JSON.
 * </p>
 *
 */
@SuppressWarnings("javadoc")
public final class GameClock extends GenericJson {

  /**
   * Integer, not Boolean, so the JSON holds a number for this value.
   */
  @Key
  private Integer clockReady;

  @Key
  private Integer clockType;

  /**
   * Written to JSON as a quoted string rather than a number, unlike the Integer fields beside it.
   */
  @JsonString
  @Key
  private Long gameStartTimestamp;

  /**
   * Kept as raw text; nothing here parses it or checks its format.
   */
  @Key
  private String time;

  /**
   * @return value or {@code null} for none
   */
  public Integer getClockReady() {
    return clockReady;
  }

  /**
   * @param clockReady clockReady or {@code null} for none
   */
  public GameClock setClockReady(Integer clockReady) {
    this.clockReady = clockReady;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public Integer getClockType() {
    return clockType;
  }

  /**
   * @param clockType clockType or {@code null} for none
   */
  public GameClock setClockType(Integer clockType) {
    this.clockType = clockType;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public Long getGameStartTimestamp() {
    return gameStartTimestamp;
  }

  /**
   * @param gameStartTimestamp gameStartTimestamp or {@code null} for none
   */
  public GameClock setGameStartTimestamp(Long gameStartTimestamp) {
    this.gameStartTimestamp = gameStartTimestamp;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public String getTime() {
    return time;
  }

  /**
   * @param time time or {@code null} for none
   */
  public GameClock setTime(String time) {
    this.time = time;
    return this;
  }

  /**
   * Narrows the return type; the cast holds because super.set returns this object.
   */
  @Override
  public GameClock set(String fieldName, Object value) {
    return (GameClock) super.set(fieldName, value);
  }

  @Override
  public GameClock clone() {
    return (GameClock) super.clone();
  }

}
