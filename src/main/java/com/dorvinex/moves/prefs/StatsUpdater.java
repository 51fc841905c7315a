/*
 * Keeps win, draw and loss counts in the default SharedPreferences as Gson JSON, under one key for
 * mode 1 and another for mode 2. recordResult loads or creates the record and widens old ten-level
 * lists. It then bumps the per-level counter and the overall counter for the side picked by the
 * engine's active flag, recomputes each total from its white and black counts, and writes the
 * record back.
 */
package com.dorvinex.moves.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.dorvinex.moves.engine.GameEngine;
import com.dorvinex.moves.pojo.EnginePlayer;
import com.dorvinex.moves.pojo.GamePlay;
import com.dorvinex.moves.pojo.LevelStat;
import com.dorvinex.moves.pojo.Stat;
import com.dorvinex.moves.pojo.UserPlayer;
import com.dorvinex.moves.pojo.WDL;

import com.google.gson.Gson;

import java.util.ArrayList;

public class StatsUpdater {

    private static LevelStat newLevelStat() {
        LevelStat ls = new LevelStat();
        ls.blackWDL = new WDL(0, 0,0);
        ls.whiteWDL = new WDL(0, 0,0);
        ls.totalWDL = new WDL(0, 0,0);
        return ls;
    }

    /**
     * engine.active selects gamePlay.black, otherwise gamePlay.white. The chosen player must be an
     * EnginePlayer or the cast throws.
     */
    public static int getDifficulty(GameEngine engine, GamePlay gamePlay) {
        UserPlayer engineDetails = gamePlay.white;
        if(engine.active) {
            engineDetails = gamePlay.black;
        }
        return ((EnginePlayer) engineDetails).difficulty;
    }

    /**
     * A record that was never stored gets nLevels zeroed levels. A stored one is returned as
     * parsed, whatever its level count.
     */
    private static Stat loadStat(String statKey, int nLevels, SharedPreferences prefs, Gson jsonConverter) {
        Stat statistic;
        String statJson = prefs.getString(statKey, null);
        if(statJson != null) {
            statistic = jsonConverter.fromJson(statJson, Stat.class);
        } else {
            statistic = new Stat();
            initLevels(statistic, nLevels);
        }
        return statistic;
    }

    private static void initLevels(Stat statistic, int nLevels) {
        statistic.levelStatList = new ArrayList<>();
        for(int i = 0; i < nLevels; i++) {
            LevelStat lst = new LevelStat();
            lst.blackWDL =  new WDL(0, 0,0);
            lst.whiteWDL =  new WDL(0, 0,0);
            lst.totalWDL =  new WDL(0, 0,0);
            statistic.levelStatList.add(lst);
        }
    }

    /**
     * Adds a finished game to the stored statistics.
     *
     * @param result 1 counts as a win, -1 as a loss, anything else as a draw
     */
    public static void recordResult(int result, GameEngine engine, GamePlay gamePlay, Context context) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        Gson jsonConverter = new Gson();
        int difficulty = 0;
        int nLevels = 0;
        String statKey;
        // Mode 1 keeps 15 levels indexed by difficulty minus one, so difficulty 1 lands at index 0
        // and difficulty 15 at index 14. Mode 2 keeps a single level at index 0. Any other mode
        // records nothing.
        if (gamePlay.mode == 1) {
            nLevels = 15;
            difficulty = getDifficulty(engine, gamePlay) - 1;
            statKey = "u_e_s";
        } else if(gamePlay.mode == 2) {
            statKey = "u_o_p_s";
            difficulty = 0;
            nLevels = 1;
        } else {
            return;
        }

        Stat statistic = loadStat(statKey, nLevels, prefs, jsonConverter);

        // older stored stats hold only 10 levels
        if(statistic.levelStatList.size() == 10) {
            // Appending five zeroed levels lifts such a list to 15, so index 14 exists before the
            // get below. Lists of any other size are left alone.
            for(int i = 0; i < 5;i++) {
                LevelStat stat = newLevelStat();
                statistic.levelStatList.add(stat);
            }
        }

        // Level first, then total. Each call recomputes only its own totals on separate objects,
        // so their order does not matter.
        updateLevel(statistic.levelStatList.get(difficulty), result, engine.active);
        updateTotal(statistic, result, engine.active);
        String json = jsonConverter.toJson(statistic);
        // apply updates memory at once and writes to disk in the background, so the new JSON is
        // visible to the next read right away.
        prefs.edit().putString(statKey, json).apply();
    }

    private static void addResult(WDL wdl, int result) {
        if(result==1) {
            wdl.w++;
        } else if(result == -1) {
            wdl.l++;
        } else {
            wdl.d++;
        }
    }

    //for the total, we just add white and black results
    private static void sumTotals(LevelStat levelStat) {
        // Totals are overwritten, not incremented, so they always equal white plus black. For
        // example, white 2-0-1 and black 1-1-0 give a total of 3-1-1.
        WDL total = levelStat.totalWDL;
        total.w = levelStat.blackWDL.w + levelStat.whiteWDL.w;
        total.l = levelStat.blackWDL.l + levelStat.whiteWDL.l;
        total.d = levelStat.blackWDL.d + levelStat.whiteWDL.d;
    }

    private static void updateTotal(Stat statistic, int result, boolean whiteWins) {
        // A fresh record from loadStat has no totalStat, so it is created here on first use.
        if (statistic.totalStat == null) {
            statistic.totalStat = newLevelStat();
        }
        WDL wdl;
        // true counts into the white bucket and false into black; recordResult passes
        // engine.active.
        if (whiteWins) {
            wdl = statistic.totalStat.whiteWDL;
        } else {
            wdl = statistic.totalStat.blackWDL;
        }

        // Same rule as addResult: 1 is a win, -1 a loss, and anything else a draw.
        if(result == 1) {
            wdl.w++;
        } else if(result == -1) {
            wdl.l++;
        } else {
            wdl.d++;
        }
        sumTotals(statistic.totalStat);
    }

    private static void updateLevel(LevelStat levelStat, int result, boolean whiteWins) {
        WDL wdl;
        if (whiteWins) {
            wdl = levelStat.whiteWDL;
        } else {
            wdl = levelStat.blackWDL;
        }
        addResult(wdl, result);
        sumTotals(levelStat);
    }
}
