/*
 * One node of a game's move tree, linked to its parent and holding its continuations in order,
 * plus comments, NAGs and an id given by the tree. print dumps the subtree depth-first, two more
 * spaces of indent per level.
 */
package chess.game;

import chess.move.Move;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A node of the move tree: the move that leads to it, its comments and
 * NAGs, and the continuations (the first child is the main line).
 */
public class MoveNode
{
    /**
     * Null only for the root, which also has a null move; walks toward the start stop at the node
     * whose parent is null.
     */
    final MoveNode parent;
    final Move move;
    final List<MoveNode> children = new ArrayList<MoveNode>();
    String preComment;
    String postComment;
    /**
     * Empty, never null, so callers loop over it without a check.
     */
    char[] nags = new char[0];
    /**
     * Set by MoveTree.renumber; the root is never numbered and keeps 0.
     */
    int id;


    MoveNode (MoveNode parent, Move move)
    {
        this.parent = parent;
        this.move = move;
    }


    /**
     * Debug dump of the subtree, one node per line.
     */
    public void print (PrintStream out)
    {
        print(out, "");
    }


    private void print (PrintStream out, String indent)
    {
        out.println(indent + id + " " + (move == null ? "root" : move.toString())
                    + (preComment != null ? " pre{" + preComment + "}" : "")
                    + (postComment != null ? " post{" + postComment + "}" : ""));
        for (MoveNode child : children)
            child.print(out, indent + "  ");
    }
}
