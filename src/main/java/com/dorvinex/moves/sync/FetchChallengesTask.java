/*
 * Fetches a player's ongoing matches and reports one of three outcomes to a callback that must be
 * a Fragment. The API call uses that Fragment's Context.
 */
package com.dorvinex.moves.sync;

import android.content.Context;
import android.os.AsyncTask;

import androidx.fragment.app.Fragment;

import com.dorvinex.cyraria.model.Challenge;
import com.dorvinex.cyraria.model.ChallengeCollection;
import com.dorvinex.moves.api.ChallengeListCallback;
import com.dorvinex.moves.api.MovesApi;

import java.io.IOException;
import java.util.List;

public class FetchChallengesTask extends AsyncTask<Void, Void, ChallengeCollection> {
    String playerId;
    /**
     * This is set only after fetchOngoingMatches returns without an IOException. onPostExecute
     * reads it to tell a failed request apart from an empty result.
     */
    boolean success;
    ChallengeListCallback listener;

    public FetchChallengesTask(String aPlayerId, ChallengeListCallback callback) {
        playerId = aPlayerId;
        listener = callback;
    }

    @Override
    protected ChallengeCollection doInBackground(Void... params) {
        ChallengeCollection challenges = null;

        try {
            Context ctx = ((Fragment) listener).getContext();
            challenges = MovesApi.fetchOngoingMatches(playerId, ctx);
            success = true;
        } catch (IOException e) {
            e.printStackTrace();
        }

        return challenges;
    }

    @Override
    protected void onPostExecute(ChallengeCollection challengeCollection) {
        if (!success) {
            listener.onEmpty();
        } else if (challengeCollection == null || challengeCollection.getItems() == null || challengeCollection.getItems().size() <= 0) {
            listener.onChallengesLoaded(null);
        } else {
            List<Challenge> challenges = challengeCollection.getItems();
            listener.onChallengesLoaded(challenges);
        }
    }
}
