/*
 * Listener that receives one boolean result through onComplete.
 */
package com.dorvinex.moves.api;

public interface FlagCallback {
    void onComplete(boolean result);
}
