/*
 * Callback interface for Game.traverse: one call per move in PGN order, with each variation framed
 * by a start and an end call carrying its depth.
 */
package chess.game;

import chess.move.Move;

/**
 * Receives the moves of a game in PGN order (see Game.traverse).
 */
public interface GameVisitor
{
    /**
     * Called after the move is played on the traversing game.
     *
     * @param level variation depth, 0 on the main line
     * @param ply   plies from the start of the game to this move
     */
    public void notifyMove (Move move, char[] nags, String preComment,
                            String postComment, int level, int ply);

    /**
     * Level is the depth of the variation that begins, 1 for a variation of the main line; a
     * notifyLineEnd with the same level follows after its moves.
     */
    public void notifyLineStart (int level);

    public void notifyLineEnd (int level);
}
