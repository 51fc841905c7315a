package com.dorvinex.moves.speech;

import android.os.Bundle;

/**
 * SpeechManager casts its listener to this type, so listeners must implement both.
 */
public interface SpeechCallback {

    void onStatusChanged(int newState);

    /**
     * For return the final result
     */
    void onResultReady(Bundle data);

    void onDataReady(Bundle data);
}
