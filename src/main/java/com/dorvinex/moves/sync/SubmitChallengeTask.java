/*
 * Starts a challenge on the server. If the request throws an IOException, it shows a network error
 * toast once the task finishes; a success shows nothing.
 */
package com.dorvinex.moves.sync;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.dorvinex.cyraria.model.Challenge;
import com.dorvinex.moves.R;
import com.dorvinex.moves.api.MovesApi;

import java.io.IOException;

public class SubmitChallengeTask extends AsyncTask<Object, Object, Boolean> {

    Challenge challenge;
    Context context;

    public SubmitChallengeTask(Challenge challenge, Context context) {
        this.challenge = challenge;
        this.context = context;
    }

    @Override
    protected Boolean doInBackground(Object... params) {
        boolean b = false;

        try {
            MovesApi.startChallenge(challenge, context);
            // b starts as false and becomes true only once startChallenge returns, so the toast
            // appears only after an IOException.
            b = true;
        } catch (IOException e) {
            e.printStackTrace();
        }

        return b;
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        super.onPostExecute(aBoolean);
        if (!aBoolean) {
            Toast.makeText(context, R.string.msg_network_error, Toast.LENGTH_LONG).show();
        }
    }
}
