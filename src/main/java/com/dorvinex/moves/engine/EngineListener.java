/*
 * Callbacks through which engines report progress, output lines and status changes.
 */
package com.dorvinex.moves.engine;

public interface EngineListener {
    void onProgress(Integer progress,Integer intType);
    void onOutput(String line);
    void onStatusChanged(boolean ok,boolean terminated);
}
