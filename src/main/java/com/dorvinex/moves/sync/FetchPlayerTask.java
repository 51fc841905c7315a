/*
 * Fetches a player record by id and returns it to the callback. The callback must also be a
 * Context, because it is cast to one for the API call.
 */
package com.dorvinex.moves.sync;

import android.content.Context;
import android.os.AsyncTask;

import com.dorvinex.cyraria.model.Player;
import com.dorvinex.moves.api.MovesApi;
import com.dorvinex.moves.api.PlayerResultCallback;

import java.io.IOException;

public class FetchPlayerTask extends AsyncTask<Void, Void, Player> {
    PlayerResultCallback listener;
    String playerId;

    public FetchPlayerTask(PlayerResultCallback callback, String aPlayerId) {
        listener = callback;
        playerId = aPlayerId;
    }

    @Override
    protected Player doInBackground(Void... params) {
        Player player = null;
        try {
            player = MovesApi.fetchPlayer(playerId, (Context) listener);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return player;
    }

    @Override
    protected void onPostExecute(Player player) {
        // The requested id is passed back with the result, so the callback can match the reply
        // even when player is null after an IOException.
        listener.onPlayerResult(player, playerId);
    }
}
