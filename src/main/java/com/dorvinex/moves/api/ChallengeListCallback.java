/*
 * Listener with two outcomes: no challenges, or a loaded list.
 */
package com.dorvinex.moves.api;

import com.dorvinex.cyraria.model.Challenge;

import java.util.List;

public interface ChallengeListCallback {
    void onEmpty();

    void onChallengesLoaded(List<Challenge> items);
}
