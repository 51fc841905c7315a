package com.dorvinex.cyraria.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

/**
 * Model definition for MyBean.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into JSON.
 * </p>
 *
 */
@SuppressWarnings("javadoc")
public final class MyBean extends GenericJson {

  /**
   * Nested Player parsed from the same JSON object; null when the key is absent.
   */
  @Key
  private Player player;

  /**
   * Boxed, so a missing status reads as null, not 0.
   */
  @Key
  private Integer status;

  /**
   * @return value or {@code null} for none
   */
  public Player getPlayer() {
    return player;
  }

  /**
   * @param player player or {@code null} for none
   */
  public MyBean setPlayer(Player player) {
    this.player = player;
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
  public MyBean setStatus(Integer status) {
    this.status = status;
    return this;
  }

  /**
   * The cast holds because super.set returns this object.
   */
  @Override
  public MyBean set(String fieldName, Object value) {
    return (MyBean) super.set(fieldName, value);
  }

  @Override
  public MyBean clone() {
    return (MyBean) super.clone();
  }

}
