/*
 * Callbacks reporting edits to a position being set up: squares, orientation, side to move,
 * castling rights and resets.
 */
package com.dorvinex.common.positionsetup;

public interface BoardSetupListener {

    void onReset();

    void onSquareChanged(int mSquare, int piece);

    void setFlipped(boolean flipped);

    void setSideToMove(int color);

    void setCastlingRights(boolean[] castlingRights);

    void setBoardSquares(byte[] boardSquares);



}
