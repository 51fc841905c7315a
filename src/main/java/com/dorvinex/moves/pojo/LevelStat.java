/*
 * Groups three WDL tallies, one for black, one for white and one total; the class does no adding,
 * so callers must keep totalWDL in step with the other two.
 */
package com.dorvinex.moves.pojo;

public class LevelStat {

    public WDL blackWDL;
    public WDL whiteWDL;
    public WDL totalWDL;

    @Override
    public String toString() {
        return "LevelStat{" +
                "blackWDL=" + blackWDL +
                ", whiteWDL=" + whiteWDL +
                ", totalWDL=" + totalWDL +
                '}';
    }
}
