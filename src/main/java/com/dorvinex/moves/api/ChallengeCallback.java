/*
 * Listener interface that receives a single Challenge through onChallenge.
 */
package com.dorvinex.moves.api;

import com.dorvinex.cyraria.model.Challenge;

public interface ChallengeCallback {
    void onChallenge(Challenge challenge);
}
