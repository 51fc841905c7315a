/*
 * Receives the game after a move is made and after one is undone.
 */
package chess.annotation;

import chess.game.Game;

public interface MoveListener
{
    public void onMoveMade (Game game);

    public void onMoveUndone (Game game);
}
