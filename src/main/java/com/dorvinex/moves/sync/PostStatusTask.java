/*
 * Sends a yes or no reply to an invite from the given friend through MovesApi.respondToInvite,
 * with no result or callback.
 */
package com.dorvinex.moves.sync;

import android.content.Context;
import android.os.AsyncTask;

import com.dorvinex.moves.api.MovesApi;

import java.io.IOException;

public class PostStatusTask extends AsyncTask<Void, Void, Void> {
    boolean flag;
    String playerId;
    Context context;

    public PostStatusTask(String friendId, boolean status, Context ctx) {
        // The friend id is stored in playerId and is the first argument the API receives.
        playerId = friendId;
        flag = status;
        context = ctx;
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            MovesApi.respondToInvite(playerId, flag, context);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
}
