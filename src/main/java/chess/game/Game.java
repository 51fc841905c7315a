/*
 * Keeps a game's tags and move tree (a shared GameModel) together with one cursor node and a
 * position kept in step with it: the position always equals the start position with the moves from
 * the root to the cursor played. Navigation moves the cursor and the position together one ply at
 * a time through forward and back, and longer jumps go through replayTo, which rewinds to the
 * start and replays the path. Moves played on getPosition() are routed into the tree by the inner
 * position class, so a caller can play moves there and have them recorded. Traversal, repetition
 * checks and node lookup move this cursor for a while and restore it afterwards.
 */
package chess.game;

import chess.annotation.PgnParseException;
import chess.annotation.PgnReader;
import chess.annotation.PgnWriter;
import chess.move.IllegalMoveException;
import chess.move.Move;
import chess.position.Position;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * A cursor over a game: tags, a move tree with variations, and the position
 * at the current node. Moves played on getPosition() are recorded as a new
 * child of the current node (or follow an existing child with the same move).
 */
public class Game
{
    /**
     * Indexed by status code: getStatus returns the index of a matching result and setResult maps
     * an index back, with "*" at 3 as the fallback.
     */
    private static final String[] RESULTS = {"1-0", "1/2-1/2", "0-1", "*"};

    /** Index of the game in its PGN reader, from 0. */
    public int gameNo;
    /** 1-based line where the game starts in its file. */
    public int startLine;
    /** Character offset of the game in its file. */
    public long mark;

    private final GameModel model;
    private final GamePosition position;
    /**
     * The node whose position getPosition() shows; the root at the start. Every change of cur is
     * paired with exactly one play or take-back on position, which keeps the two in step.
     */
    private MoveNode cur;


    /**
     * A position that records the moves played on it in the game.
     */
    private class GamePosition extends Position
    {
        /**
         * Non-strict, so a FEN tag with a missing king or with the side not to move in check is
         * still loaded.
         */
        GamePosition (String fen)
        {
            super(fen, false);
        }

        @Override
        public void doMove (char code) throws IllegalMoveException
        {
            // Legality is checked before anything changes, so an illegal code leaves the tree, the
            // cursor and the position untouched.
            if (!isLegal(code))
                throw new IllegalMoveException(code);
            // An existing continuation with the same code is followed instead of adding a
            // duplicate branch: playing e4 again from the start makes the existing e4 node the
            // cursor.
            MoveNode next = null;
            for (MoveNode child : cur.children)
                if (child.move.getCode() == code)
                    next = child;
            play(code);
            if (next == null)
            {
                // getLastMove is read after play because it builds the Move, with its SAN flags,
                // from the move just played. A new branch makes the stored node ids stale, so
                // numbered is cleared and the next id lookup renumbers the tree.
                next = new MoveNode(cur, getLastMove());
                cur.children.add(next);
                model.tree.numbered = false;
            }
            cur = next;
        }

        @Override
        public void undoMove ()
        {
            // Undoing on the position steps the game cursor back to the parent, which takes the
            // move back through back(); the node and any moves after it stay in the tree.
            goBack();
        }

        /**
         * Replays a move already stored in the tree without the legality check or the tree update
         * of doMove; back and reset are the matching raw take-back and reload used by the cursor.
         */
        private void forward (MoveNode node)
        {
            play(node.move.getCode());
        }

        private void back ()
        {
            takeBack();
        }

        private void reset (String fen)
        {
            load(fen);
        }
    }


    public Game ()
    {
        this(new GameModel());
    }


    /**
     * A second cursor over the same model, at the start of the game.
     */
    public Game (GameModel model)
    {
        // A FEN tag, when present, gives the start position, so a cursor over a set-up game begins
        // there rather than at the standard start.
        this.model = model;
        String fen = model.header.tags.get("FEN");
        position = new GamePosition(fen != null ? fen : Position.START_FEN);
        cur = model.tree.root;
    }


    /**
     * Parses the first game of a PGN text.
     *
     * @throws IllegalArgumentException when the text holds no valid game
     */
    public Game (String pgn)
    {
        this(readModel(pgn));
    }


    /**
     * Only the first game of the text is read; the text is encoded and decoded as UTF-8. Parse and
     * I/O errors become IllegalArgumentException with the original as cause, and the reader is
     * closed in every case.
     */
    private static GameModel readModel (String pgn)
    {
        Charset utf8 = Charset.forName("UTF-8");
        PgnReader reader = new PgnReader(new ByteArrayInputStream(pgn.getBytes(utf8)), null, utf8);
        try
        {
            Game game = reader.parseGame();
            // A null result means the text held no game at all.
            if (game == null)
                throw new IllegalArgumentException("No game in PGN text");
            return game.model;
        }
        catch (PgnParseException e)
        {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
        catch (IOException e)
        {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
        finally
        {
            reader.close();
        }
    }


    public GameModel getModel ()
    {
        return model;
    }


    public MoveTree getTree ()
    {
        return model.tree;
    }


    /**
     * Writes the model, not the cursor, so the output does not depend on the current node.
     */
    public String getPgn ()
    {
        StringWriter out = new StringWriter();
        new PgnWriter(out).write(model);
        return out.toString();
    }


    public Position getPosition ()
    {
        return position;
    }


    /**
     * The move that led to the current node; null at the start.
     */
    public Move getLastMove ()
    {
        return cur.move;
    }


    public void refresh ()
    {
    }


    // ----------------------------------------------------------- navigation

    public int getCurNode ()
    {
        // Ids are assigned lazily; renumbering first makes cur.id valid after new branches were
        // added.
        model.tree.renumber();
        return cur.id;
    }


    /**
     * @throws IllegalArgumentException when no node has this id
     */
    public void gotoNode (int id)
    {
        // find renumbers before searching, so an id read from getCurNode stays valid until the
        // tree gains a move.
        MoveNode node = model.tree.find(id);
        if (node == null)
            throw new IllegalArgumentException("No node " + id);
        replayTo(node);
    }


    /**
     * Builds the path from just below the root down to node by prepending while walking up the
     * parents, then rewinds to the start and plays the path forward, so node may lie on any
     * branch. For a node two plies deep in a variation the path is its parent then node, and
     * exactly two moves are replayed after the rewind.
     */
    private void replayTo (MoveNode node)
    {
        List<MoveNode> path = new ArrayList<MoveNode>();
        for (MoveNode n = node; n.parent != null; n = n.parent)
            path.add(0, n);
        gotoStart();
        for (MoveNode n : path)
        {
            position.forward(n);
            cur = n;
        }
    }


    public void gotoStart ()
    {
        // goBack returns false only at the root, which ends the loop.
        while (goBack())
            ;
    }


    public void goToEnd ()
    {
        // Follows child 0 only, so this reaches the end of the main line below the cursor, not of
        // any variation.
        while (goForward(0))
            ;
    }


    /**
     * Steps to the parent node; false at the start. Nodes are kept.
     */
    public boolean goBack ()
    {
        // The root has no parent; nothing changes and the position is not touched.
        if (cur.parent == null)
            return false;
        position.back();
        cur = cur.parent;
        return true;
    }


    /**
     * Steps into continuation number lineIndex (0 = main line); false when
     * there is none.
     */
    public boolean goForward (int lineIndex)
    {
        // Out-of-range indexes, including any index at the end of a line, return false and change
        // nothing.
        if (lineIndex < 0 || lineIndex >= cur.children.size())
            return false;
        cur = cur.children.get(lineIndex);
        position.forward(cur);
        return true;
    }


    public boolean goForward ()
    {
        return goForward(0);
    }


    /**
     * Codes of the continuations; the index is the line index.
     */
    public char[] getNextMoves ()
    {
        // Index i holds the code of child i, so the index of a code can be passed straight to
        // goForward.
        char[] codes = new char[cur.children.size()];
        for (int i = 0; i < codes.length; i++)
            codes[i] = cur.children.get(i).move.getCode();
        return codes;
    }


    public char getNextShortMove ()
    {
        // 0 when the cursor is at the end of its line.
        return cur.children.isEmpty() ? 0 : cur.children.get(0).move.getCode();
    }


    public List<Move> getMoveHistory ()
    {
        List<Move> moves = new ArrayList<Move>();
        // Prepending while walking up gives the moves in playing order from the first ply to the
        // cursor; empty at the root.
        for (MoveNode n = cur; n.parent != null; n = n.parent)
            moves.add(0, n.move);
        return moves;
    }


    /**
     * Plies from the start of the game to the current node.
     */
    public int getPly ()
    {
        int ply = 0;
        for (MoveNode n = cur; n.parent != null; n = n.parent)
            ply++;
        return ply;
    }


    /**
     * Plies in the main line.
     */
    public int getPlyCount ()
    {
        int count = 0;
        for (MoveNode n = model.tree.root; !n.children.isEmpty(); n = n.children.get(0))
            count++;
        return count;
    }


    /**
     * Move number of the move that led to the current position.
     */
    public int getCurrentMoveNumber ()
    {
        // After 1. e4 the ply number is 1, giving (1 + 1) / 2 = 1; after 1... e5 it is 2, still
        // move 1; after 2. Nf3 it is 3, giving 2. A game from a FEN with a later move number
        // continues that count.
        return (position.getPlyNumber() + 1) / 2;
    }


    /**
     * Walks the moves in PGN order, moving this cursor: notifyMove comes
     * after each move is played, variations are wrapped in
     * notifyLineStart/notifyLineEnd with their depth. The cursor is restored
     * afterwards.
     */
    public void traverse (GameVisitor visitor, boolean withLines)
    {
        // The walk leaves the cursor wherever the last line ended, so the saved node is replayed
        // afterwards.
        MoveNode saved = cur;
        gotoStart();
        walk(visitor, withLines, 0);
        replayTo(saved);
    }


    /**
     * At each node the main move is played and reported first; when variations exist the cursor
     * steps back, and each alternative from index 1 is reported between notifyLineStart and
     * notifyLineEnd at level + 1 and walked recursively to its end. The main move is then replayed
     * and the loop continues along child 0. For 1. e4 (1. d4 d5) 1... e5 this reports e4, line
     * start, d4, d5, line end, e5.
     */
    private void walk (GameVisitor visitor, boolean withLines, int level)
    {
        while (!cur.children.isEmpty())
        {
            MoveNode node = cur;
            goForward(0);
            notify(visitor, level);
            if (withLines && node.children.size() > 1)
            {
                goBack();
                for (int i = 1; i < node.children.size(); i++)
                {
                    visitor.notifyLineStart(level + 1);
                    goForward(i);
                    notify(visitor, level + 1);
                    walk(visitor, true, level + 1);
                    // The recursive walk leaves the cursor at the end of the variation, so it is
                    // stepped back until it stands on node again.
                    while (cur != node)
                        goBack();
                    visitor.notifyLineEnd(level + 1);
                }
                goForward(0);
            }
        }
    }


    private void notify (GameVisitor visitor, int level)
    {
        // The ply is counted at the node just reached, so it includes the move itself: white's
        // first move reports 1.
        visitor.notifyMove(cur.move, cur.nags, cur.preComment, cur.postComment, level, getPly());
    }


    // ---------------------------------------------------------------- tags

    public String getTag (String name)
    {
        return model.header.tags.get(name);
    }


    /**
     * Sets a tag; a null value removes it. Setting FEN on a game without
     * moves sets its start position.
     */
    public void setTag (String name, String value)
    {
        if (value == null)
            model.header.tags.remove(name);
        else
            model.header.tags.put(name, value);
        // Only a game without moves takes a new start position, since stored moves were played
        // from the old one; with moves present only the tag changes. Removing FEN there returns to
        // the standard start.
        if (name.equals("FEN") && model.tree.root.children.isEmpty())
        {
            cur = model.tree.root;
            position.reset(value != null ? value : Position.START_FEN);
        }
    }


    /**
     * Names of the tags that are set.
     */
    public String[] getTags ()
    {
        // Names come in the order the tags were first added.
        return model.header.tags.keySet().toArray(new String[0]);
    }


    private String tag (String name, String absent)
    {
        String value = getTag(name);
        return value != null ? value : absent;
    }


    public Header getHeader ()
    {
        return model.header;
    }

    public String getEvent () { return tag("Event", "?"); }
    public String getSite () { return tag("Site", "?"); }
    public String getDate () { return tag("Date", "????.??.??"); }
    public String getRound () { return tag("Round", "?"); }
    public String getWhite () { return tag("White", "?"); }
    public String getBlack () { return tag("Black", "?"); }
    public String getResult () { return tag("Result", "*"); }
    public String getEco () { return getTag("ECO"); }

    public String getResultStr ()
    {
        return getResult();
    }

    public int getWhiteElo ()
    {
        return elo("WhiteElo");
    }

    public int getBlackElo ()
    {
        return elo("BlackElo");
    }

    private int elo (String name)
    {
        try
        {
            // A missing tag reads as "0"; "2650 " gives 2650 after trimming, and a non-number such
            // as "?" gives 0.
            return Integer.parseInt(tag(name, "0").trim());
        }
        catch (NumberFormatException e)
        {
            return 0;
        }
    }


    /**
     * Free text shown with the game in lists: the comment before the first move.
     */
    public String getExtra ()
    {
        return getIntroComment();
    }


    public String getTitle ()
    {
        return getWhite() + " - " + getBlack();
    }


    public String getSummary ()
    {
        return getEvent() + ", " + getSite() + ", " + getDate() + ", " + getResult();
    }


    /**
     * 0 white won, 1 draw, 2 black won, 3 not finished.
     */
    public int getStatus ()
    {
        String result = getResult();
        // Only the three decided results are matched, so "*" or any other text gives 3.
        for (int i = 0; i < 3; i++)
            if (RESULTS[i].equals(result))
                return i;
        return 3;
    }


    /**
     * 0 -> 1-0, 1 -> 1/2-1/2, 2 -> 0-1, anything else -> *.
     */
    public void setResult (int status)
    {
        // Out-of-range codes fall back to index 3: setResult(5) writes "*".
        setTag("Result", RESULTS[status >= 0 && status < 3 ? status : 3]);
    }


    // ---------------------------------------------------------- draw rules

    /**
     * The current position occurs at least three times on the path from the start.
     */
    public boolean isThreefoldRepetition ()
    {
        // Compares the current key with the key at every node on the path back to the root,
        // counting the current position itself, by stepping the cursor back one ply at a time;
        // replayTo then restores the cursor. Only positions reached in this game count, so a
        // position seen at plies 0, 4 and 8 gives a count of 3 at ply 8.
        long key = position.hashKey();
        MoveNode saved = cur;
        int count = 0;
        // n and cur move in step because goBack moves cur to its parent; n serves only to detect
        // the root.
        for (MoveNode n = saved; ; n = n.parent)
        {
            if (position.hashKey() == key)
                count++;
            if (n.parent == null)
                break;
            goBack();
        }
        replayTo(saved);
        return count >= 3;
    }


    public boolean isDrawByRule ()
    {
        return isThreefoldRepetition() || position.isDraw();
    }


    // ------------------------------------------------- comments and NAGs

    private static String text (String s)
    {
        // Turns an empty string into null, so emptying a comment removes it instead of storing "".
        return s == null || s.length() == 0 ? null : s;
    }


    public String getPreMoveComment ()
    {
        return cur.preComment;
    }


    /**
     * Sets the comment before the current move; null or "" removes it.
     */
    public void setPreMoveComment (String comment)
    {
        cur.preComment = text(comment);
    }


    public String getPostMoveComment ()
    {
        return cur.postComment;
    }


    /**
     * Sets the comment after the current move (the intro comment at the
     * start); null or "" removes it.
     */
    public void setPostMoveComment (String comment)
    {
        cur.postComment = text(comment);
    }


    public void clearPostMoveComment ()
    {
        cur.postComment = null;
    }


    public String getComment ()
    {
        return cur.postComment;
    }


    /**
     * Appends to the comment after the current move.
     */
    public void addComment (String comment)
    {
        // Non-empty text is joined to an existing comment with one space: "good" then "idea" gives
        // "good idea".
        if (text(comment) != null)
            cur.postComment = cur.postComment == null ? comment : cur.postComment + " " + comment;
    }


    /**
     * The comment before the first move.
     */
    public String getIntroComment ()
    {
        // The root's post comment, which setPostMoveComment writes while the cursor is at the
        // start.
        return model.tree.root.postComment;
    }


    /**
     * NAGs of the current move, as numbers.
     */
    public char[] getAnnotations ()
    {
        // A copy, so callers cannot change the node's array.
        return cur.nags.clone();
    }


    public void addAnnotation (char nag)
    {
        // A NAG already present is not added twice; new ones go at the end.
        for (char n : cur.nags)
            if (n == nag)
                return;
        cur.nags = java.util.Arrays.copyOf(cur.nags, cur.nags.length + 1);
        cur.nags[cur.nags.length - 1] = nag;
    }


    public void removeAnnotation (char nag)
    {
        // Removes every occurrence and keeps the order of the rest; a NAG that is absent leaves an
        // equal array.
        StringBuilder kept = new StringBuilder();
        for (char n : cur.nags)
            if (n != nag)
                kept.append(n);
        cur.nags = kept.toString().toCharArray();
    }
}
