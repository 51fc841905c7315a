/*
 * Asks the server to delete the game for the given id, then reports whether the call went through.
 * The result goes to a callback that must be a Fragment, and that Fragment's Context is used for
 * the request.
 */
package com.dorvinex.moves.sync;

import android.content.Context;
import android.os.AsyncTask;

import androidx.fragment.app.Fragment;

import com.dorvinex.moves.api.FlagCallback;
import com.dorvinex.moves.api.MovesApi;

import java.io.IOException;

public class SendBooleanTask extends AsyncTask<Void, Void, Void> {
    String playerId;
    boolean success;
    FlagCallback callback;

    public SendBooleanTask(String id, FlagCallback callback) {
        playerId = id;
        this.callback = callback;
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            Context ctx = ((Fragment) callback).getContext();
            MovesApi.deleteGame(playerId, ctx);
            // success stays false after an IOException, which is swallowed; onComplete receives
            // this flag.
            success = true;
        } catch (IOException e) {

        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        callback.onComplete(success);
    }
}
