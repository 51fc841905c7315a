package com.dorvinex.cyraria.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

/**
 * Model definition for Stats.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into JSON.
 * </p>
 *
 */
@SuppressWarnings("javadoc")
public final class Stats extends GenericJson {

  /**
   * Counts are boxed, so a missing key reads as null, not 0.
   */
  @Key
  private Integer drew;

  @Key
  private Integer lost;

  /**
   * Stored as sent; nothing here derives it from won, lost and drew or keeps them consistent.
   */
  @Key
  private Double percentageWins;

  @Key
  private Integer won;

  /**
   * @return value or {@code null} for none
   */
  public Integer getDrew() {
    return drew;
  }

  /**
   * @param drew drew or {@code null} for none
   */
  public Stats setDrew(Integer drew) {
    this.drew = drew;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public Integer getLost() {
    return lost;
  }

  /**
   * @param lost lost or {@code null} for none
   */
  public Stats setLost(Integer lost) {
    this.lost = lost;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public Double getPercentageWins() {
    return percentageWins;
  }

  /**
   * @param percentageWins percentageWins or {@code null} for none
   */
  public Stats setPercentageWins(Double percentageWins) {
    this.percentageWins = percentageWins;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public Integer getWon() {
    return won;
  }

  /**
   * @param won won or {@code null} for none
   */
  public Stats setWon(Integer won) {
    this.won = won;
    return this;
  }

  /**
   * The cast holds because super.set returns this object.
   */
  @Override
  public Stats set(String fieldName, Object value) {
    return (Stats) super.set(fieldName, value);
  }

  /**
   * The cast holds because the inherited clone keeps the runtime class.
   */
  @Override
  public Stats clone() {
    return (Stats) super.clone();
  }

}
