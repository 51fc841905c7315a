/*
 * Pulls one game at a time from a line reader: parseGame skips blank and % lines, reads tag lines,
 * then hands each movetext line to parseLine, which splits it into comments, variation brackets
 * and words. word plays moves on the Game, and comment, startLine and endLine attach text and
 * branch lines, all sharing the per-game fields reset at the top of parseGame. An error does not
 * stop reading: fail records the first one, the rest of the game is still consumed so the next
 * call starts at the following game, and only then is it thrown.
 */
package chess.annotation;

import chess.game.Game;
import chess.move.IllegalMoveException;
import chess.move.Move;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.nio.charset.Charset;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the games of a PGN text one by one: tags, moves (SAN), variations,
 * comments and NAGs. Each game gets gameNo, startLine and mark.
 */
public class PgnReader
{
    private static final Pattern TAG =
        Pattern.compile("\\[\\s*(\\w+)\\s+\"((?:[^\"\\\\]|\\\\.)*)\"\\s*\\]");
    private static final String[] SUFFIXES = {"!", "?", "!!", "??", "!?", "?!"};
    /**
     * Characters reader.mark may hold; a line longer than this makes the reset in unread throw
     * IOException.
     */
    private static final int PEEK_LIMIT = 1 << 20;

    private final LineNumberReader reader;
    /**
     * Characters consumed, counting each line ending as one; parseGame stores it in game.mark as
     * the game's start.
     */
    private long offset;
    private int gameCount;

    // state of the game being read
    private Game game;
    private PgnParseException error;
    private StringBuilder openComment;
    private String preComment;
    private boolean afterMove;
    private boolean done;
    /**
     * Open variations, innermost on top; each entry holds, as chars, the ply after the replaced
     * move and that move's code.
     */
    private final Deque<char[]> lines = new ArrayDeque<char[]>();


    public PgnReader (String path) throws IOException
    {
        this(new FileInputStream(path), path, Charset.defaultCharset());
    }


    public PgnReader (InputStream in, String name)
    {
        this(in, name, Charset.forName("UTF-8"));
    }


    public PgnReader (InputStream in, String name, Charset charset)
    {
        reader = new LineNumberReader(new InputStreamReader(in, charset));
    }


    /**
     * The underlying reader; PgnReader keeps no text of its own between games.
     */
    public LineNumberReader getLineReader ()
    {
        return reader;
    }


    /**
     * 1-based number of the next line to be read; after parseGame() the
     * line where the next game starts.
     */
    public int getLineNumber ()
    {
        return reader.getLineNumber() + 1;
    }


    public void close ()
    {
        try
        {
            reader.close();
        }
        catch (IOException e)
        {
            // nothing to do
        }
    }


    private String nextLine () throws IOException
    {
        // Marking before every read lets unread step back exactly one line, and the reset restores
        // the line number too.
        reader.mark(PEEK_LIMIT);
        String line = reader.readLine();
        if (line != null)
        {
            offset += line.length() + 1;
            // The byte-order mark is dropped after offset is counted, so offset still includes it.
            if (line.startsWith("\uFEFF"))
                line = line.substring(1);
        }
        return line;
    }


    private void unread (String line) throws IOException
    {
        reader.reset();
        offset -= line.length() + 1;
    }


    /**
     * Reads the next game, leaving it at the end of its main line.
     *
     * @return the game, or null at the end of the input
     */
    public Game parseGame () throws PgnParseException, IOException
    {
        long start = offset;
        String line = nextLine();
        while (line != null && (line.trim().length() == 0 || line.startsWith("%")))
        {
            start = offset;
            line = nextLine();
        }
        if (line == null)
            return null;

        game = new Game();
        game.gameNo = gameCount++;
        // Lines read so far, which is the 1-based number of the game's first line.
        game.startLine = reader.getLineNumber();
        game.mark = start;
        error = null;
        openComment = null;
        preComment = null;
        afterMove = false;
        done = false;
        lines.clear();

        while (line != null && line.trim().startsWith("["))
        {
            Matcher m = TAG.matcher(line);
            while (m.find())
            {
                String value = m.group(2).replace("\\\"", "\"").replace("\\\\", "\\");
                try
                {
                    game.setTag(m.group(1), value);
                }
                catch (IllegalArgumentException e)
                {
                    // A rejected tag is recorded, not thrown, so the tag lines are still read
                    // through.
                    fail("Bad tag " + m.group(1) + " \"" + value + "\"");
                }
            }
            line = nextLine();
        }

        while (line != null)
        {
            // A tag line outside a comment means the next game began without a result token; push
            // it back for the next call.
            if (openComment == null && line.trim().startsWith("["))
            {
                unread(line);
                break;
            }
            if (!line.startsWith("%"))
                parseLine(line);
            // done is set by a result token; anything after it on the same line is ignored.
            if (done)
                break;
            line = nextLine();
        }
        // consume blank lines, so the line number is where the next game starts
        while ((line = nextLine()) != null && line.trim().length() == 0)
            ;
        // The first non-blank line belongs to the next game, so it goes back and getLineNumber
        // then reports that game's start.
        if (line != null)
            unread(line);

        // Thrown only now, after the whole game was consumed, so the reader stays aligned for the
        // next call.
        if (error != null)
            throw error;
        game.goToEnd();
        return game;
    }


    private void fail (String message)
    {
        if (error == null)
            error = new PgnParseException(message + " (line " + reader.getLineNumber() + ")");
    }


    private void parseLine (String line)
    {
        int i = 0, n = line.length();
        while (i < n && !done)
        {
            if (openComment != null)
            {
                // Inside an open comment: without a closing brace, the rest of the line joins it
                // with a newline and the next line continues it.
                int close = line.indexOf('}', i);
                if (close < 0)
                {
                    openComment.append(line.substring(i)).append('\n');
                    return;
                }
                openComment.append(line, i, close);
                comment(openComment.toString().trim());
                openComment = null;
                i = close + 1;
                continue;
            }
            char c = line.charAt(i);
            if (Character.isWhitespace(c))
                i++;
            else if (c == '{')
            {
                openComment = new StringBuilder();
                i++;
            }
            else if (c == ';')
            {
                comment(line.substring(i + 1).trim());
                return;
            }
            else if (c == '(')
            {
                startLine();
                i++;
            }
            else if (c == ')')
            {
                endLine();
                i++;
            }
            else
            {
                // A word ends at whitespace or at any of {}();$, so "e4$1" splits into "e4" and
                // "$1", and "e4{good}" into the move and a comment.
                int end = i + 1;
                while (end < n && !Character.isWhitespace(line.charAt(end))
                       && "{}();$".indexOf(line.charAt(end)) < 0)
                    end++;
                word(line.substring(i, end));
                i = end;
            }
        }
    }


    private void word (String word)
    {
        // Result tokens end the game even after an error, and set Result only when the tags had
        // none.
        if (word.equals("1-0") || word.equals("0-1") || word.equals("1/2-1/2") || word.equals("*"))
        {
            if (game.getTag("Result") == null)
                game.setTag("Result", word);
            done = true;
            return;
        }
        if (error != null)
            return;
        if (word.startsWith("$"))
        {
            try
            {
                game.addAnnotation((char) Integer.parseInt(word.substring(1)));
            }
            catch (NumberFormatException e)
            {
                fail("Bad NAG " + word);
            }
            return;
        }
        // Strips move numbers: "12.e4" gives "e4", "12...Nf6" gives "Nf6", and "12.", "12" or
        // "..." alone give an empty word, which is ignored.
        String san = word.replaceFirst("^\\d+(\\.+|$)", "").replaceFirst("^\\.+", "");
        if (san.length() == 0)
            return;
        int nag = 0;
        // Splits off trailing ! and ? marks; an exact listed suffix sets nag to its index + 1, so
        // "Nf3!?" plays Nf3 with nag 5, while an unlisted mix like "!!!" adds no annotation.
        String plain = san.replaceFirst("[!?]+$", "");
        for (int k = 0; k < SUFFIXES.length; k++)
            if (san.substring(plain.length()).equals(SUFFIXES[k]))
                nag = k + 1;
        char code = game.getPosition().parseMove(plain);
        if (code == 0)
        {
            fail("Illegal move " + word);
            return;
        }
        try
        {
            game.getPosition().doMove(code);
        }
        catch (IllegalMoveException e)
        {
            fail(e.getMessage());
            return;
        }
        if (preComment != null)
            game.setPreMoveComment(preComment);
        preComment = null;
        if (nag != 0)
            game.addAnnotation((char) nag);
        afterMove = true;
    }


    private void comment (String text)
    {
        if (error != null || text.length() == 0)
            return;
        // Attached with addComment right after a move, or when no move has been played and no
        // variation is open; otherwise it is held, joined with a space, and placed before the next
        // move.
        if (afterMove || (game.getLastMove() == null && lines.isEmpty()))
            game.addComment(text);
        else
            preComment = preComment == null ? text : preComment + " " + text;
    }


    /**
     * A variation replaces the last move: step back before it and remember
     * where to return.
     */
    private void startLine ()
    {
        if (error != null)
            return;
        Move last = game.getLastMove();
        if (last == null)
        {
            fail("Variation before the first move");
            return;
        }
        // Saves the ply reached and the code of the last move, which the variation replaces, then
        // steps back before that move so the variation's moves become alternatives to it.
        lines.push(new char[] {(char) game.getPly(), last.getCode()});
        game.goBack();
        afterMove = false;
    }


    private void endLine ()
    {
        if (error != null)
            return;
        if (lines.isEmpty())
        {
            fail("Unmatched )");
            return;
        }
        char[] back = lines.pop();
        // Example "1. e4 e5 (1... c5 2. Nf3) 2. Nf3": after e5 the saved ply is 2 and the game
        // steps back to ply 1; c5 and Nf3 reach ply 3; goBack then repeats until ply is 1, and
        // goForward takes the next move whose code is e5, so 2. Nf3 continues the main line.
        while (game.getPly() >= back[0])
            game.goBack();
        char[] next = game.getNextMoves();
        for (int k = 0; k < next.length; k++)
            if (next[k] == back[1])
                game.goForward(k);
        preComment = null;
        afterMove = false;
    }
}
