package com.dorvinex.cyraria.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Data;
import com.google.api.client.util.Key;

import java.util.List;

/**
 * Model definition for ChallengeCollection.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into JSON.
 * </p>
 *
 */
@SuppressWarnings("javadoc")
public final class ChallengeCollection extends GenericJson {

  static {
    // creates the null placeholder for the item class
    Data.nullOf(Challenge.class);
  }

  /**
   * Each element is parsed as a Challenge; the list is null, not empty, when the key is absent.
   */
  @Key
  private List<Challenge> items;

  /**
   * @return value or {@code null} for none
   */
  public List<Challenge> getItems() {
    return items;
  }

  /**
   * @param items items or {@code null} for none
   */
  public ChallengeCollection setItems(List<Challenge> items) {
    // Stores the caller's list itself, so later changes to that list show up here.
    this.items = items;
    return this;
  }

  @Override
  public ChallengeCollection set(String fieldName, Object value) {
    return (ChallengeCollection) super.set(fieldName, value);
  }

  @Override
  public ChallengeCollection clone() {
    return (ChallengeCollection) super.clone();
  }

}
