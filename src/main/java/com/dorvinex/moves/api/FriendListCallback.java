/*
 * Listener that receives a list of Friend entries once loaded.
 */
package com.dorvinex.moves.api;

import com.dorvinex.cyraria.model.Friend;

import java.util.List;

public interface FriendListCallback {
    void onFriendsLoaded(List<Friend> items);
}
