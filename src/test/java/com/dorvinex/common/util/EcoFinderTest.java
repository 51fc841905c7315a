/*
 * Keeps the serialized opening table in step with the plain opening list and checks lookups
 * through EcoFinder. buildTable replays every listed line on a Position and keys each opening by
 * that position's hashCode as a string. regenerateIfStale compares that table with the stored one
 * and rewrites the file when they differ; the test then fails so the new file gets committed. The
 * last test looks up the openings of whole games.
 */
package com.dorvinex.common.util;

import static org.junit.Assert.*;

import chess.app.eco.Opening;
import chess.game.Game;
import chess.move.Move;
import chess.position.Position;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.Map;
import java.util.TreeMap;

/**
 * The ECO table res/raw/eco is generated from the plain list src/main/eco/eco.txt: tableMatchesTheOpeningList
 * rewrites it when it is stale (and then fails, so the new file gets committed).
 */
@RunWith(RobolectricTestRunner.class)
public class EcoFinderTest
{
    /**
     * Both paths are resolved against the working directory, so the tests expect to run from the
     * module directory.
     */
    static final File LIST = new File("src/main/eco/eco.txt");
    static final File TABLE = new File("src/main/res/raw/eco");

    /**
     * Plays each line of the list on the project's Position; the key is the one EcoFinder looks up.
     */
    static Hashtable<String, Opening> buildTable () throws Exception
    {
        Hashtable<String, Opening> table = new Hashtable<String, Opening>();
        for (String line : Files.readAllLines(LIST.toPath(), StandardCharsets.UTF_8))
        {
            // Blank lines and lines starting with "#" are skipped.
            if (line.trim().isEmpty() || line.startsWith("#"))
                continue;
            // Each line holds the ECO code, the name and the moves, separated by "|".
            String[] field = line.split("\\|");
            Position position = new Position(Position.START_FEN);
            for (String san : field[2].trim().split("\\s+"))
            {
                // Move numbers such as "1." are skipped, so only SAN moves reach parseMove.
                if (san.matches("\\d+\\."))
                    continue;
                char code = position.parseMove(san);
                // A move the position cannot parse fails the test and names the offending line.
                assertTrue(line, Move.isValid(code));
                position.doMove(code);
            }
            // Openings are keyed by the final position, not by the move text, so lines that
            // transpose to the same position collide here.
            Opening old = table.put(String.valueOf(position.hashCode()),
                                    new Opening(field[0].trim(), field[1].trim()));
            // A second line reaching an already listed position fails the test instead of silently
            // replacing the first opening.
            assertNull("position listed twice: " + line, old);
        }
        return table;
    }

    private static Map<String, String> contents (Map<String, Opening> table)
    {
        // A TreeMap of key to "eco name" compares tables by their fields, independent of Hashtable
        // order and of Opening's own equality.
        Map<String, String> map = new TreeMap<String, String>();
        for (Map.Entry<String, Opening> e : table.entrySet())
            map.put(e.getKey(), e.getValue().eco + " " + e.getValue().name);
        return map;
    }

    @SuppressWarnings("unchecked")
    static boolean regenerateIfStale () throws Exception
    {
        Hashtable<String, Opening> table = buildTable();
        if (TABLE.exists())
        {
            // The stored table is deserialized only to compare it; a missing file skips straight
            // to writing.
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(TABLE)))
            {
                if (contents((Hashtable<String, Opening>) in.readObject()).equals(contents(table)))
                    return false;
            }
        }
        // Writes the freshly built table whenever the stored one is missing or differs.
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(TABLE)))
        {
            out.writeObject(table);
        }
        return true;
    }

    @Test
    public void tableMatchesTheOpeningList () throws Exception
    {
        // Fails after a rewrite, so the updated table is noticed and committed.
        assertFalse(TABLE + " was stale and has been regenerated from " + LIST + ": commit it",
                    regenerateIfStale());
    }

    /**
     * Plays the SAN moves from the starting position of a new Game.
     */
    private static Game play (String... moves) throws Exception
    {
        Game game = new Game();
        for (String san : moves)
            game.getPosition().doMove(game.getPosition().parseMove(san));
        return game;
    }

    @Test
    public void findsTheDeepestKnownOpeningOfAGame () throws Exception
    {
        EcoFinder finder = EcoFinder.getInstance(RuntimeEnvironment.getApplication());
        // After these twelve plies the lookup has to report the most specific listed opening, not
        // an earlier one the game also passed through.
        Opening najdorf = finder.findOpening(
            play("e4", "c5", "Nf3", "d6", "d4", "cxd4", "Nxd4", "Nf6", "Nc3", "a6", "Be3", "e5"));
        assertEquals("B90", najdorf.eco);
        assertEquals("Sicilian Defense: Najdorf Variation", najdorf.name);
        // reached by another move order
        assertEquals("D02", finder.findOpening(play("Nf3", "d5", "d4", "c6")).eco);
    }
}
