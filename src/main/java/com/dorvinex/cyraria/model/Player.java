package com.dorvinex.cyraria.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

import java.util.List;

/**
 * Model definition for Player.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into JSON.
 * </p>
 *
 */
@SuppressWarnings("javadoc")
public final class Player extends GenericJson {

  @Key
  private String aicfbUserId;

  @Key
  private String displayName;

  /**
   * Strings are kept exactly as received; nothing here checks their format or emptiness.
   */
  @Key
  private String email;

  @Key
  private String photoUrl;

  @Key
  private String playerId;

  @Key
  private String regToken;

  /**
   * Independent of regToken; setting one never updates the other, so the two can disagree.
   */
  @Key
  private List<String> regTokens;

  @Key
  private String userName;

  /**
   * @return value or {@code null} for none
   */
  public String getAicfbUserId() {
    return aicfbUserId;
  }

  /**
   * @param aicfbUserId aicfbUserId or {@code null} for none
   */
  public Player setAicfbUserId(String aicfbUserId) {
    this.aicfbUserId = aicfbUserId;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public String getDisplayName() {
    return displayName;
  }

  /**
   * @param displayName displayName or {@code null} for none
   */
  public Player setDisplayName(String displayName) {
    this.displayName = displayName;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public String getEmail() {
    return email;
  }

  /**
   * @param email email or {@code null} for none
   */
  public Player setEmail(String email) {
    this.email = email;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public String getPhotoUrl() {
    return photoUrl;
  }

  /**
   * @param photoUrl photoUrl or {@code null} for none
   */
  public Player setPhotoUrl(String photoUrl) {
    this.photoUrl = photoUrl;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public String getPlayerId() {
    return playerId;
  }

  /**
   * @param playerId playerId or {@code null} for none
   */
  public Player setPlayerId(String playerId) {
    this.playerId = playerId;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public String getRegToken() {
    return regToken;
  }

  /**
   * @param regToken regToken or {@code null} for none
   */
  public Player setRegToken(String regToken) {
    this.regToken = regToken;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public List<String> getRegTokens() {
    return regTokens;
  }

  /**
   * @param regTokens regTokens or {@code null} for none
   */
  public Player setRegTokens(List<String> regTokens) {
    // Stores the caller's list itself, so later changes to that list show up here.
    this.regTokens = regTokens;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public String getUserName() {
    return userName;
  }

  /**
   * @param userName userName or {@code null} for none
   */
  public Player setUserName(String userName) {
    this.userName = userName;
    return this;
  }

  /**
   * Returns Player so set calls can be chained; the cast holds because super.set returns this.
   */
  @Override
  public Player set(String fieldName, Object value) {
    return (Player) super.set(fieldName, value);
  }

  /**
   * The cast holds because the inherited clone keeps the runtime class.
   */
  @Override
  public Player clone() {
    return (Player) super.clone();
  }

}
