/*
 * Collects a list of LevelStat entries plus one overall LevelStat; it only holds them, computes
 * nothing, and is not Parcelable.
 */
package com.dorvinex.moves.pojo;

import java.util.List;

public class Stat {
    public List<LevelStat> levelStatList;
    public LevelStat totalStat;

    @Override
    public String toString() {
        return "Stat{" +
                "levelStatList=" + levelStatList +
                ", totalStat=" + totalStat +
                '}';
    }
}
