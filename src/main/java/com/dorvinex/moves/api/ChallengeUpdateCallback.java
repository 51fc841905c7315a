package com.dorvinex.moves.api;

import com.dorvinex.cyraria.model.Challenge;

public interface ChallengeUpdateCallback {
    /**
     * Delivers the challenge together with the int weChange value.
     */
    void onChallengeUpdate(int weChange, Challenge challenge);
}
