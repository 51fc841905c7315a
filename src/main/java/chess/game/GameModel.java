/*
 * Holds one game's tags and move tree in package-visible fields, so every Game cursor in this
 * package built over it reads and changes the same data.
 */
package chess.game;

/**
 * Tags and move tree of a game; several Game cursors may share one model.
 */
public class GameModel
{
    final Header header = new Header();
    final MoveTree tree = new MoveTree();


    public MoveTree getMoveModel ()
    {
        return tree;
    }
}
