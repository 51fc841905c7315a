/*
 * Listener receiving a Player together with an error string.
 */
package com.dorvinex.moves.api;

import com.dorvinex.cyraria.model.Player;

public interface PlayerResultCallback {
    void onPlayerResult(Player player, String error);
}
