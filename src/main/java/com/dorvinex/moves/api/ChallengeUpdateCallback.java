package com.dorvinex.moves.api;

import com.dorvinex.cyraria.model.Challenge;

public interface ChallengeUpdateCallback {
    /**
     * Delivers the challenge together with the id of the clicked view.
     */
    void onChallengeUpdate(int viewId, Challenge challenge);
}
