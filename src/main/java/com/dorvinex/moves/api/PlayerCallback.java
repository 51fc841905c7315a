/*
 * Listener that receives one Player object through onPlayer.
 */
package com.dorvinex.moves.api;

import com.dorvinex.cyraria.model.Player;

public interface PlayerCallback {
    void onPlayer(Player player);
}
