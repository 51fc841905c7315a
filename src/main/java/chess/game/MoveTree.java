/*
 * Owns the root of a move tree and assigns node ids lazily: numbered is cleared when a move is
 * added, and renumber runs before an id is read or looked up. find searches depth-first for a
 * given id.
 */
package chess.game;

import java.io.PrintStream;

/**
 * The move tree of a game. Node ids follow the order in which the moves
 * appear in PGN text, the root being 0.
 */
public class MoveTree
{
    final MoveNode root = new MoveNode(null, null);
    /**
     * True at first because a new tree holds only the root, whose id is already 0.
     */
    boolean numbered = true;
    private int next;


    public MoveNode getRootNode ()
    {
        return root;
    }


    public void write (PrintStream out)
    {
        root.print(out);
    }


    void renumber ()
    {
        if (numbered)
            return;
        next = 1;
        number(root);
        numbered = true;
    }


    /**
     * Numbers the main move of a node, then each variation's first move followed by its whole
     * subtree, then continues down the main line. For a root with children e4 and d4 and a reply
     * e5 after e4, e4 gets 1, d4 gets 2 and e5 gets 3, the order of 1. e4 (1. d4) 1... e5.
     */
    private void number (MoveNode node)
    {
        while (!node.children.isEmpty())
        {
            MoveNode main = node.children.get(0);
            main.id = next++;
            for (int i = 1; i < node.children.size(); i++)
            {
                MoveNode line = node.children.get(i);
                line.id = next++;
                number(line);
            }
            node = main;
        }
    }


    MoveNode find (int id)
    {
        renumber();
        return find(root, id);
    }


    private static MoveNode find (MoveNode node, int id)
    {
        if (node.id == id)
            return node;
        // Stops at the first match; null when no node has the id.
        MoveNode found = null;
        for (int i = 0; i < node.children.size() && found == null; i++)
            found = find(node.children.get(i), id);
        return found;
    }
}
