/*
 * Events a puzzle session reports to its screen: lives, move results, board loading and
 * orientation.
 */
package com.dorvinex.common.puzzles;

public interface PuzzleCallback {

    void updateLives(int lives);

    void onMoveRejected(boolean isComputerMove);

    void onPuzzleSolved();

    void onBoardLoaded(byte[] squares);

    void hideLifeLayout();

    void setBoardFlipped(boolean flip);
}
