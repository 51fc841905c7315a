/*
 * Loads one challenge by id in the background and passes it to the callback on the UI thread. The
 * callback also serves as the Context for the API call.
 */
package com.dorvinex.moves.sync;

import android.content.Context;
import android.os.AsyncTask;

import com.dorvinex.cyraria.model.Challenge;
import com.dorvinex.moves.api.ChallengeCallback;
import com.dorvinex.moves.api.MovesApi;

import java.io.IOException;

public class FetchChallengeTask extends AsyncTask<Object, Object, Challenge> {

    private String challengeId;
    private ChallengeCallback listener;

    public FetchChallengeTask(String challengeId, ChallengeCallback cb) {
        this.challengeId = challengeId;
        this.listener = cb;
    }

    @Override
    protected Challenge doInBackground(Object... params) {
        Challenge challenge = null;
        try {
            challenge = MovesApi.fetchChallenge(challengeId, (Context) listener);
        } catch (IOException e) {

        }
        // An IOException is swallowed, so the callback receives null on any network failure.
        return challenge;
    }

    @Override
    protected void onPostExecute(Challenge challenge) {
        listener.onChallenge(challenge);
    }
}
