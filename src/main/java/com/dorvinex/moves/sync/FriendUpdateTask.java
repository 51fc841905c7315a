/*
 * Adds a friend to, or removes one from, the stored player's favourites on the server, depending
 * on the add flag. The task has no callback and returns no result.
 */
package com.dorvinex.moves.sync;

import android.content.Context;
import android.os.AsyncTask;

import com.dorvinex.cyraria.model.Friend;
import com.dorvinex.cyraria.model.Player;
import com.dorvinex.moves.api.MovesApi;
import com.dorvinex.moves.prefs.MoveUtils;

import java.io.IOException;

public class FriendUpdateTask extends AsyncTask<Void, Void, Void> {
    Friend friend;
    /**
     * When true, the task calls addFavourite; when false, it calls removeFavourite.
     */
    boolean add;
    Context context;

    public FriendUpdateTask(Friend f, boolean add, Context ctx) {
        friend = f;
        this.add = add;
        context = ctx;
    }

    @Override
    protected Void doInBackground(Void... params) {
        Player player = MoveUtils.loadPlayer(context, null);
        try {
            if (add) {
                MovesApi.addFavourite(player.getPlayerId(), friend, context);
            } else {
                MovesApi.removeFavourite(player.getPlayerId(), friend, context);
            }
        } catch (IOException e) {
            // A failed request is only printed, and nothing reports the failure back to the
            // caller.
            e.printStackTrace();
        }
        return null;
    }
}
