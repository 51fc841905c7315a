/*
 * Sends a draw offer for one game of a challenge, along with the player's id and token. If the
 * request fails, it shows a network error toast on the UI thread.
 */
package com.dorvinex.moves.sync;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.dorvinex.moves.R;
import com.dorvinex.moves.api.MovesApi;
import com.dorvinex.moves.pojo.LocalChallenge;

import java.io.IOException;

public class SaveChallengeTask extends AsyncTask<Object, Object, Boolean> {

    LocalChallenge challenge;
    /**
     * Passed unchanged to offerDraw together with the challenge.
     */
    int gameIndex;
    private final String playerId, token;
    Context context;

    public SaveChallengeTask(LocalChallenge challenge, int gameIndex, String playerId, String token, Context context) {
        this.challenge = challenge;
        this.gameIndex = gameIndex;
        this.playerId = playerId;
        this.token = token;
        this.context = context;
    }

    @Override
    protected Boolean doInBackground(Object... params) {
        boolean b = false;

        try {
            MovesApi.offerDraw(challenge, gameIndex, playerId, token, context);
            // This line runs only when offerDraw returns without an IOException.
            b = true;
        } catch (IOException e) {
            e.printStackTrace();
        }

        return b;
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        super.onPostExecute(aBoolean);
        // The toast is shown only when a Context is present and the request failed; a success
        // shows nothing.
        if (context != null && !aBoolean) {
            Toast.makeText(context, R.string.msg_network_error, Toast.LENGTH_LONG).show();
        }
    }
}
