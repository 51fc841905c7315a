package com.dorvinex.cyraria.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

/**
 * Model definition for Friend.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into JSON.
 * </p>
 *
 */
@SuppressWarnings("javadoc")
public final class Friend extends GenericJson {

  @Key
  private String displayName;

  /**
   * Boolean, so a missing key gives null; unboxing it in a condition throws NullPointerException.
   */
  @Key
  private Boolean isFavourite;

  /**
   * Strings are kept exactly as received; nothing here checks their format or emptiness.
   */
  @Key
  private String playerId;

  @Key
  private String profilePic;

  @Key
  private String userName;

  /**
   * @return value or {@code null} for none
   */
  public String getDisplayName() {
    return displayName;
  }

  /**
   * @param displayName displayName or {@code null} for none
   */
  public Friend setDisplayName(String displayName) {
    this.displayName = displayName;
    // Returns this for chaining, as every setter here does.
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public Boolean getIsFavourite() {
    return isFavourite;
  }

  /**
   * @param isFavourite isFavourite or {@code null} for none
   */
  public Friend setIsFavourite(Boolean isFavourite) {
    this.isFavourite = isFavourite;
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
  public Friend setPlayerId(String playerId) {
    this.playerId = playerId;
    return this;
  }

  /**
   * @return value or {@code null} for none
   */
  public String getProfilePic() {
    return profilePic;
  }

  /**
   * @param profilePic profilePic or {@code null} for none
   */
  public Friend setProfilePic(String profilePic) {
    this.profilePic = profilePic;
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
  public Friend setUserName(String userName) {
    this.userName = userName;
    return this;
  }

  /**
   * Returns Friend instead of the base type so set calls can be chained.
   */
  @Override
  public Friend set(String fieldName, Object value) {
    return (Friend) super.set(fieldName, value);
  }

  /**
   * The cast holds because the inherited clone keeps the runtime class.
   */
  @Override
  public Friend clone() {
    return (Friend) super.clone();
  }

}
