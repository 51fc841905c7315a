/*
 * Reports a finished match to the server from a locally held challenge, and retries after network
 * failures with growing pauses. The retry count and the delay are instance fields shared by the
 * recursive calls, so they carry over from one attempt to the next.
 */
package com.dorvinex.moves.sync;

import android.content.Context;
import android.os.AsyncTask;

import com.dorvinex.moves.api.ChallengeUtils;
import com.dorvinex.moves.api.MovesApi;
import com.dorvinex.moves.pojo.LocalChallenge;

import java.io.IOException;

public class RetryChallengeUploadTask extends AsyncTask<Void, Void, Void> {
    Context context;
    LocalChallenge challenge;
    /**
     * Counts failed attempts across the recursive calls; the check against 3 stops retrying after
     * the third failure.
     */
    int retryCount;
    int retryDelay = 1000;

    public RetryChallengeUploadTask(LocalChallenge challenge, Context ctx) {
        this.challenge = challenge;
        this.context = ctx;
    }

    // Retries up to 3 times in total, doubling the delay after each retry
    private void retryUpload() {
        try {
            if (context != null) {
                // With a null context, nothing is sent and no retry happens.
                MovesApi.reportMatchOver(ChallengeUtils.toChallenge(challenge), context);
            }
        } catch (IOException ioe) {
            retryCount++;
            if (retryCount < 3) {
                // Each level sleeps before its nested attempt. Doubling from 1000 gives 2000 ms,
                // then 4000 ms.
                try {
                    retryDelay *= 2;
                    // An interrupt cuts the pause short, and the next attempt then runs at once.
                    Thread.sleep(retryDelay);
                } catch (InterruptedException e) {

                }
                retryUpload();
            }
        }
    }

    @Override
    protected Void doInBackground(Void... params) {
        retryUpload();
        return null;
    }
}
