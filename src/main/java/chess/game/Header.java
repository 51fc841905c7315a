/*
 * Stores a game's PGN tags in a map that keeps the order in which tags were first added, with read
 * helpers that give defaults for missing tags.
 */
package chess.game;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The PGN tags of a game, in the order they were set.
 */
public class Header
{
    /**
     * Setting an existing tag again keeps its place in the order.
     */
    final Map<String, String> tags = new LinkedHashMap<String, String>();


    public String getEvent ()
    {
        String event = tags.get("Event");
        return event != null ? event : "?";
    }


    /**
     * 1 while the game is in progress (Result "*"), otherwise 0.
     */
    public int getStatus ()
    {
        // A missing Result tag also counts as in progress.
        String result = tags.get("Result");
        return result == null || result.equals("*") ? 1 : 0;
    }
}
