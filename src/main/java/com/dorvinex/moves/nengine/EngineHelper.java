/*
 * Helpers for the engine code: a factory that always returns a new UciEngine whatever its boolean
 * argument, and a parser for key-value tokens in engine output lines.
 */
package com.dorvinex.moves.nengine;

import android.content.Context;

public class EngineHelper {
    public static ChessEngine createEngine(boolean ignored, Context context, UciEngine.EngineListener engineListener) {
        return new UciEngine(context, engineListener);
    }

    // Returns the token following the key, up to the next space, or null if the key is absent.
    public static String extractValue(String line, String key) {
        String value = null;
        int start = line.indexOf(key);
        if (start != -1) {
            // 32 is the space character, searched for only after the key. For example, key
            // 'bestmove ' in 'bestmove e2e4 ponder e7e5' yields 'e2e4'.
            int end = line.indexOf(32, start + key.length());
            if (end != -1) {
                value = line.substring(key.length() + start, end);
            } else {
                value = line.substring(key.length() + start);
            }
        }
        return value;
    }
}
