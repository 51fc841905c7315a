/*
 * Listener that receives one boolean status through onStatus.
 */
package com.dorvinex.moves.api;

public interface StatusCallback {
    void onStatus(boolean status);
}
