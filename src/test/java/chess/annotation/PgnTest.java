/*
 * Feeds PGN text through PgnReader and PgnWriter and checks the parsed game tree, the header tags,
 * comments, annotations and the reader's line count. reader() wraps a string as a UTF-8 byte
 * stream and write() renders a game's model back to text. The tests chain the two: parse, write,
 * parse the written text and write it again. One reader serves several games in turn, so where it
 * stands between games is checked as well.
 */
package chess.annotation;

import static org.junit.Assert.*;

import chess.game.Game;
import chess.nag.Nag;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.nio.charset.Charset;

import org.junit.Test;

public class PgnTest
{
    /**
     * Starts with a byte order mark and holds two games. The first has escaped quotes in a tag, a
     * nested variation, a $1 annotation, a !? suffix, a ";" comment running to the end of the
     * line, and castling written with zeros.
     */
    static final String TWO_GAMES =
        "\uFEFF[Event \"Club \\\"A\\\"\"]\n[Site \"?\"]\n[Date \"2024.01.01\"]\n[Round \"1\"]\n"
        + "[White \"Alpha\"]\n[Black \"Beta\"]\n[Result \"1-0\"]\n[WhiteElo \"2100\"]\n\n"
        + "{Intro} 1. e4 e5 {main} (1... c5 $1 {sicilian} 2. Nf3 (2. c3 d5) 2... d6) 2. Nf3!? Nc6\n"
        + "3. Bb5 a6 ; to the end of the line\n4. Ba4 Nf6 5. 0-0 1-0\n\n\n"
        + "[Event \"Two\"]\n[White \"C\"]\n[Black \"D\"]\n[Result \"0-1\"]\n"
        + "[FEN \"4k3/8/8/8/8/8/4P3/4K3 w - - 0 1\"]\n\n1. e4 Kd7 0-1\n";

    private static PgnReader reader (String text)
    {
        Charset utf8 = Charset.forName("UTF-8");
        return new PgnReader(new ByteArrayInputStream(text.getBytes(utf8)), null, utf8);
    }

    private static String write (Game g)
    {
        StringWriter out = new StringWriter();
        new PgnWriter(out).write(g.getModel());
        return out.toString();
    }

    @Test
    public void readsTwoGamesWithLinesCommentsAndNags () throws Exception
    {
        PgnReader r = reader(TWO_GAMES);
        Game g = r.parseGame();
        assertEquals(0, g.gameNo);
        assertEquals(1, g.startLine);
        assertEquals(0, g.mark);
        assertEquals(15, r.getLineNumber());
        assertEquals("Club \"A\"", g.getEvent());
        assertEquals(2100, g.getWhiteElo());
        assertEquals(0, g.getStatus());
        assertEquals("O-O", g.getLastMove().toString());
        assertEquals(9, g.getPlyCount());
        assertEquals("Intro", g.getIntroComment());
        // Nodes are numbered in PGN order: 1 e4, 2 e5, 3 c5, 4 Nf3 and 5 c3 inside the variation,
        // 6 d5, 7 d6, then 8 the main-line Nf3, and 11 a6, which carries the ";" comment.
        g.gotoNode(3);
        assertEquals("c5", g.getLastMove().toString());
        assertEquals("sicilian", g.getPostMoveComment());
        assertEquals("!", Nag.toSymbol(g.getAnnotations()[0]));
        assertEquals(2, g.getNextMoves().length);
        g.gotoNode(8);
        assertEquals("Nf3", g.getLastMove().toString());
        assertArrayEquals(new char[] {5}, g.getAnnotations());
        g.gotoNode(11);
        assertEquals("to the end of the line", g.getComment());

        Game second = r.parseGame();
        assertEquals(1, second.gameNo);
        assertEquals(15, second.startLine);
        assertEquals("Kd7", second.getLastMove().toString());
        assertNull(r.parseGame());
    }

    @Test
    public void writtenPgnReadsBackTheSame () throws Exception
    {
        PgnReader r = reader(TWO_GAMES);
        Game first = r.parseGame(), second = r.parseGame();
        String text = write(first);
        assertTrue(text, text.startsWith("[Event \"Club \\\"A\\\"\"]\n[Site \"?\"]"));
        assertTrue(text, text.contains("[WhiteElo \"2100\"]\n\n{Intro} 1. e4 e5 {main} (1... c5 $1"
                                       + " {sicilian} 2. Nf3 (2. c3 d5) 2... d6) 2."));
        assertTrue(text, text.endsWith("5. O-O 1-0\n\n"));
        for (String line : text.split("\n"))
            assertTrue(line, line.length() <= 80);
        // Reading the written text and writing it again gives the same string, so one write
        // already settles the layout.
        assertEquals(text, write(reader(text).parseGame()));
        String setup = write(second);
        assertTrue(setup, setup.contains("[SetUp \"1\"]\n[FEN \"4k3/8/8/8/8/8/4P3/4K3 w - - 0 1\"]"));
        assertEquals(setup, new Game(setup).getPgn());
    }

    @Test
    public void illegalMoveIsAParseErrorAndReadingGoesOn () throws Exception
    {
        PgnReader r = reader("[White \"x\"]\n\n1. e4 e5 2. Ke3 *\n\n[White \"y\"]\n\n1. d4 *\n");
        try
        {
            r.parseGame();
            fail();
        }
        catch (PgnParseException expected)
        {
        }
        assertEquals(5, r.getLineNumber());
        assertEquals("y", r.parseGame().getWhite());
    }
}
