package com.dorvinex.cyraria.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Data;
import com.google.api.client.util.Key;

import java.util.List;

/**
 * Model definition for FriendCollection.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into JSON.
 * </p>
 *
 */
@SuppressWarnings("javadoc")
public final class FriendCollection extends GenericJson {

  static {
    // creates the null placeholder for the item class
    Data.nullOf(Friend.class);
  }

  /**
   * Each element is parsed as a Friend; the list is null, not empty, when the key is absent.
   */
  @Key
  private List<Friend> items;

  /**
   * @return value or {@code null} for none
   */
  public List<Friend> getItems() {
    return items;
  }

  /**
   * @param items items or {@code null} for none
   */
  public FriendCollection setItems(List<Friend> items) {
    // Stores the caller's list itself, so later changes to that list show up here.
    this.items = items;
    return this;
  }

  @Override
  public FriendCollection set(String fieldName, Object value) {
    return (FriendCollection) super.set(fieldName, value);
  }

  @Override
  public FriendCollection clone() {
    return (FriendCollection) super.clone();
  }

}
