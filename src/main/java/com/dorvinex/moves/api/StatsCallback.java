/*
 * Listener that receives a loaded Stats object through onStatsLoaded.
 */
package com.dorvinex.moves.api;

import com.dorvinex.cyraria.model.Stats;

public interface StatsCallback {
    void onStatsLoaded(Stats stats);
}
