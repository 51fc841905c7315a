/*
 * Builds each game's full PGN text in one StringBuilder and writes it to out in a single call,
 * then flushes. Tags come first; the movetext comes from traversing the game with a GameVisitor,
 * and every piece of it goes through token, which chooses between a space, a line break and no
 * separator. lineStart and joinNext carry that layout state between token calls.
 */
package chess.annotation;

import chess.game.Game;
import chess.game.GameModel;
import chess.game.GameVisitor;
import chess.move.Move;

import java.io.IOException;
import java.io.Writer;

/**
 * Writes games as PGN: the seven-tag roster, the other tags, then the
 * movetext with variations, comments and NAGs, wrapped at 80 characters.
 */
public class PgnWriter
{
    private static final String[][] ROSTER = {
        {"Event", "?"}, {"Site", "?"}, {"Date", "????.??.??"}, {"Round", "?"},
        {"White", "?"}, {"Black", "?"}, {"Result", "*"}};

    private final Writer out;
    private final StringBuilder text = new StringBuilder();
    private int lineStart;
    private boolean joinNext;


    public PgnWriter (Writer out)
    {
        this.out = out;
    }


    public void write (GameModel model)
    {
        final Game game = new Game(model);
        text.setLength(0);
        for (String[] tag : ROSTER)
        {
            String value = game.getTag(tag[0]);
            writeTag(tag[0], value != null ? value : tag[1]);
        }
        for (String name : game.getTags())
        {
            // When a FEN tag exists, any stored SetUp is skipped and SetUp "1" is written just
            // before FEN, so it appears exactly once.
            if (isRoster(name) || (name.equals("SetUp") && game.getTag("FEN") != null))
                continue;
            if (name.equals("FEN"))
                writeTag("SetUp", "1");
            writeTag(name, game.getTag(name));
        }
        text.append('\n');
        // Marks the start of the first movetext line; joinNext true keeps token from putting a
        // space before the first token.
        lineStart = text.length();
        joinNext = true;
        if (game.getIntroComment() != null)
            token("{" + game.getIntroComment() + "}");
        game.traverse(new GameVisitor()
        {
            private boolean needNumber = true;

            @Override
            public void notifyMove (Move move, char[] nags, String preComment,
                                    String postComment, int level, int ply)
            {
                if (preComment != null)
                {
                    token("{" + preComment + "}");
                    // A comment breaks the move pair, so a following black move is written with
                    // its number, as "12...".
                    needNumber = true;
                }
                if (move.isWhiteMove())
                    token(game.getCurrentMoveNumber() + ".");
                else if (needNumber)
                    token(game.getCurrentMoveNumber() + "...");
                token(move.toString());
                for (char nag : nags)
                    token("$" + (int) nag);
                // Without a comment, a black move right after its white move stays unnumbered, as
                // in "12. e4 e5".
                needNumber = postComment != null;
                if (postComment != null)
                    token("{" + postComment + "}");
            }

            @Override
            public void notifyLineStart (int level)
            {
                token("(");
                joinNext = true;
                needNumber = true;
            }

            @Override
            public void notifyLineEnd (int level)
            {
                // Set before token(")") so the bracket sits right after the last move, as in
                // "(1... c5)".
                joinNext = true;
                token(")");
                needNumber = true;
            }
        }, true);
        token(game.getResultStr());
        text.append("\n\n");
        try
        {
            out.write(text.toString());
            out.flush();
        }
        catch (IOException e)
        {
            // Write failures reach callers as an unchecked IllegalArgumentException carrying the
            // IOException.
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }


    private static boolean isRoster (String name)
    {
        for (String[] tag : ROSTER)
            if (tag[0].equals(name))
                return true;
        return false;
    }


    private void writeTag (String name, String value)
    {
        // Backslashes are escaped before quotes, so the backslash added for a quote is not
        // doubled.
        text.append('[').append(name).append(" \"")
            .append(value.replace("\\", "\\\\").replace("\"", "\\\""))
            .append("\"]\n");
    }


    /**
     * Appends a movetext token, separated by a space or a line break.
     */
    private void token (String token)
    {
        boolean join = joinNext;
        joinNext = token.equals("(");
        if (!join)
        {
            // Line length + space + token must stay within 79: with 75 characters written, "Nf3"
            // fits at 79 but "Nxf3" at 80 starts a new line. Joined tokens skip this check.
            if (text.length() - lineStart + 1 + token.length() > 79)
            {
                text.append('\n');
                lineStart = text.length();
            }
            else
                text.append(' ');
        }
        text.append(token);
    }
}
