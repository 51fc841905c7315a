/*
 * Sends a chat message for a game through MovesApi.sendChatMessage in the background, with no
 * result or callback. The status field is passed as the call's last argument.
 */
package com.dorvinex.moves.sync;

import android.content.Context;
import android.os.AsyncTask;

import com.dorvinex.moves.api.MovesApi;

import java.io.IOException;

public class UpdateProfileTask extends AsyncTask<Void, Void, Void> {
    String playerId, status;
    String deviceId;
    String pushToken;
    String gameId;
    Context context;

    public UpdateProfileTask(String playerId, String deviceId, String pushToken, Context ctx, String status, String gameId) {
        this.playerId = playerId;
        this.deviceId = deviceId;
        this.pushToken = pushToken;
        this.context = ctx;
        this.gameId = gameId;
        this.status = status;
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            // The arguments are passed in a different order from the constructor's, with gameId
            // first and status last, so callers must follow the constructor's order and not this
            // one.
            MovesApi.sendChatMessage(gameId, playerId, pushToken, deviceId, context, status);
        } catch (IOException e) {
            // ignore
        }
        return null;
    }
}
