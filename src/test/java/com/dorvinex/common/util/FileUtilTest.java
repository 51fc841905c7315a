/*
 * Tests FileUtil.replacePgnLines on a three-game PGN file in a temporary folder. Each case writes
 * the file, replaces the lines from a game's first line up to the next game's first line, then
 * checks both the file text and the returned change in length.
 */
package com.dorvinex.common.util;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;

/** Replacing a game's lines in a PGN file: what deleting and re-saving a game rest on. */
@RunWith(RobolectricTestRunner.class)
public class FileUtilTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static final String ONE = "[White \"a\"]\n\n1. e4 *\n\n";
    private static final String TWO = "[White \"b\"]\n\n1. d4 *\n\n";
    private static final String THREE = "[White \"c\"]\n\n1. c4 *\n\n";

    private File file() throws Exception {
        File file = tmp.newFile("games.pgn");
        Files.write(file.toPath(), (ONE + TWO + THREE).getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void replacesTheLinesFromAGamesStartUpToTheNextGame() throws Exception {
        File file = file();
        String replacement = "[White \"x\"]\n\n1. Nf3 *\n\n";
        long change = FileUtil.replacePgnLines(replacement, 5, 9, file.getPath());
        assertEquals(ONE + replacement + THREE, read(file));
        assertEquals(replacement.length() - TWO.length(), change);
    }

    @Test
    public void withoutANextGameEverythingFromTheStartIsReplaced() throws Exception {
        File file = file();
        // An end of -1 runs to the end of the file. TWO and THREE, 22 characters each, are cut, so
        // -44 is returned.
        assertEquals(-(TWO + THREE).length(), FileUtil.replacePgnLines("", 5, -1, file.getPath()));
        assertEquals(ONE, read(file));
    }

    @Test
    public void theFirstGameCanBeRemoved() throws Exception {
        File file = file();
        FileUtil.replacePgnLines("", 1, 5, file.getPath());
        assertEquals(TWO + THREE, read(file));
    }

    @Test
    public void aMissingFileIsReportedAsNoChange() {
        // Long.MAX_VALUE, which no real length difference reaches, is the expected result for a
        // file that cannot be opened.
        assertEquals(Long.MAX_VALUE, FileUtil.replacePgnLines("", 1, 5, "/nowhere/games.pgn"));
    }
}
