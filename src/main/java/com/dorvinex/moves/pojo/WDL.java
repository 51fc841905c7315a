/*
 * Holds three int counters, w, d and l, which LevelStat groups by side. The no-argument
 * constructor leaves all three at 0, and the three-argument form sets them in w, d, l order, as in
 * new WDL(3, 1, 2).
 */
package com.dorvinex.moves.pojo;

public class WDL {

    public int w;
    public int d;
    public int l;

    public WDL() {
    }

    @Override
    public String toString() {
        return "WDL{" +
                "w=" + w +
                ", d=" + d +
                ", l=" + l +
                '}';
    }

    public WDL(int w, int d, int l) {
        this.w = w;
        this.d = d;
        this.l = l;
    }
}
