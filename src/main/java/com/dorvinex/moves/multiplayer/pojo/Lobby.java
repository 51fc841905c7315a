/*
 * Mutable record describing one lobby or seek entry: its key, the linked challenge and its
 * creation time, the colour choice, the first player and the clock settings. Its toString leaves
 * out seekIndex and lobbyType.
 */
package com.dorvinex.moves.multiplayer.pojo;

import com.dorvinex.cyraria.model.GameClock;
import com.dorvinex.cyraria.model.Player;

public class Lobby{
    public int seekIndex;
    public  int lobbyType;
    public String lobbyKey;
    public String challengeId;
    public long challengeCreateDate;
    public Boolean isWhite;
    public Player p1;
    public GameClock gameClock;

    @Override
    public String toString() {
        return "Lobby{" +
                "lobbyKey='" + lobbyKey + '\'' +
                ", challengeId='" + challengeId + '\'' +
                ", challengeCreateDate=" + challengeCreateDate +
                ", isWhite=" + isWhite +
                ", p1=" + p1 +
                ", gameClock=" + gameClock +
                '}';
    }
}
