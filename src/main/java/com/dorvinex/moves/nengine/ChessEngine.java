/*
 * Minimal control surface for a chess engine: start, options, depth search, shutdown.
 */
package com.dorvinex.moves.nengine;

import java.io.IOException;

public interface ChessEngine {
    void analyze(String command, int depth, int unused);

    void shutdown();

    void start() throws IOException;

    void setOption(String name, Object value);
}
