/*
 * Drives StatsUpdater.recordResult with engine games and reads back, through Gson, the JSON it
 * keeps under "u_e_s". Each recorded game puts the user on one side and an EnginePlayer of a given
 * difficulty on the other. An EngineGameController's active flag is set to match the user's
 * colour. The tests check where each result lands in the Stat tree and that a list stored with ten
 * levels is widened to fifteen without losing its counts.
 */
package com.dorvinex.moves.prefs;

import android.content.Context;
import android.preference.PreferenceManager;

import com.dorvinex.moves.engine.EngineGameController;
import com.dorvinex.moves.pojo.EnginePlayer;
import com.dorvinex.moves.pojo.GamePlay;
import com.dorvinex.moves.pojo.LevelStat;
import com.dorvinex.moves.pojo.Stat;
import com.dorvinex.moves.pojo.UserPlayer;
import com.dorvinex.moves.pojo.WDL;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

/**
 * Engine-game results are kept per level (u_e_s), by the side the user played, and as an overall total.
 */
@RunWith(RobolectricTestRunner.class)
public class StatsUpdaterTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * result is 1 for a win, 0 for a draw and -1 for a loss, as the growing counters below show,
     * and level is the 1-based difficulty.
     */
    private void record(int result, boolean userWhite, int level) {
        GamePlay gamePlay = new GamePlay();
        gamePlay.mode = GamePlay.MODE_USER_VS_ENGINE;
        EnginePlayer engine = new EnginePlayer();
        engine.difficulty = level;
        gamePlay.white = userWhite ? new UserPlayer() : engine;
        gamePlay.black = userWhite ? engine : new UserPlayer();
        gamePlay.isUserWhite = userWhite;
        EngineGameController controller = new EngineGameController(null);
        // Only the active flag is set on the controller, matching isUserWhite.
        controller.active = userWhite;
        StatsUpdater.recordResult(result, controller, gamePlay, context);
    }

    private Stat stored() {
        return new Gson().fromJson(PreferenceManager.getDefaultSharedPreferences(context).getString("u_e_s", null), Stat.class);
    }

    private static void assertWdl(int w, int d, int l, WDL wdl) {
        assertEquals("won", w, wdl.w);
        assertEquals("drawn", d, wdl.d);
        assertEquals("lost", l, wdl.l);
    }

    @Test
    public void resultsAreCountedPerLevelAndSideAndInTheTotal() {
        record(1, true, 1);
        record(-1, false, 1);
        record(0, true, 15);
        record(1, false, 15);

        Stat stat = stored();
        // The list always holds fifteen entries even though only levels 1 and 15 were played, with
        // level n at index n-1. Worked totals: the two White games give one win (level 1) and one
        // draw (level 15), and all four give two wins, one draw and one loss.
        assertEquals(15, stat.levelStatList.size());
        LevelStat level1 = stat.levelStatList.get(0);
        assertWdl(1, 0, 0, level1.whiteWDL);
        assertWdl(0, 0, 1, level1.blackWDL);
        assertWdl(1, 0, 1, level1.totalWDL);
        assertWdl(1, 1, 0, stat.levelStatList.get(14).totalWDL);
        // An unplayed level in the middle still has a WDL object with zero counts.
        assertWdl(0, 0, 0, stat.levelStatList.get(7).totalWDL);
        assertWdl(1, 1, 0, stat.totalStat.whiteWDL);
        assertWdl(2, 1, 1, stat.totalStat.totalWDL);
    }

    @Test
    public void statsStoredWithTenLevelsGrowToFifteen() {
        Stat old = new Stat();
        old.levelStatList = new java.util.ArrayList<>();
        for (int i = 0; i < 10; i++) {
            LevelStat level = new LevelStat();
            level.whiteWDL = new WDL(i == 0 ? 3 : 0, 0, 0);
            level.blackWDL = new WDL();
            level.totalWDL = new WDL(i == 0 ? 3 : 0, 0, 0);
            old.levelStatList.add(level);
        }
        // commit writes the ten-level JSON synchronously, so it is already stored when
        // recordResult reads the old stats.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("u_e_s", new Gson().toJson(old)).commit();

        record(-1, true, 12);

        Stat stat = stored();
        assertEquals(15, stat.levelStatList.size());
        // The three old wins at index 0 survive the widening, and the level 12 loss as White lands
        // at index 11, a slot the old list did not have.
        assertWdl(3, 0, 0, stat.levelStatList.get(0).totalWDL);
        assertWdl(0, 0, 1, stat.levelStatList.get(11).whiteWDL);
    }
}
