/*
 * Loads statistics for the locally stored player and hands them to a callback that must be a
 * Fragment. The Fragment's Context is used both for the local player lookup and for the API call.
 */
package com.dorvinex.moves.sync;

import android.os.AsyncTask;

import androidx.fragment.app.Fragment;

import com.dorvinex.cyraria.model.Player;
import com.dorvinex.cyraria.model.Stats;
import com.dorvinex.moves.api.MovesApi;
import com.dorvinex.moves.api.StatsCallback;
import com.dorvinex.moves.prefs.MoveUtils;

import java.io.IOException;

public class FetchStatsTask extends AsyncTask<Object, Object, Stats> {

    StatsCallback listener;

    public FetchStatsTask(StatsCallback cb) {
        listener = cb;
    }

    @Override
    protected Stats doInBackground(Object... params) {
        Player player = MoveUtils.loadPlayer(((Fragment) listener).getContext(), null);

        Stats s = null;
        // If no player is stored, no request is made and the callback receives null, just as it
        // does after an IOException.
        if (player != null) {
            String playerId = player.getPlayerId();
            try {
                s = MovesApi.fetchStats(playerId, ((Fragment) listener).getContext());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return s;
    }

    @Override
    protected void onPostExecute(Stats stats) {
        listener.onStatsLoaded(stats);
    }
}
