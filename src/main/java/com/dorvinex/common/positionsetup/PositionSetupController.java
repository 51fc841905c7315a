package com.dorvinex.common.positionsetup;

import app.chess.core.R;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.dorvinex.common.util.BoardUtil;
import com.dorvinex.common.util.MoveAnnouncer;

import chess.position.Position;

import app.board.PgnNotation;

/**
 * Class to handle user actions for setting up a position.
 */
public class PositionSetupController {
  private final static String logTag = "c";
  /**
   * Piece codes: white 11–16 and black 21–26, where the units digit is the type and 0 is an empty
   * square.
   */
  private static final Integer[][] pieceDrawables = {
      {16, R.drawable.wking},
      {15, R.drawable.wqueen},
      {14, R.drawable.wrook},
      {13, R.drawable.wbishop},
      {12, R.drawable.wnight},
      {11, R.drawable.wpawn},
      {26, R.drawable.bking},
      {25, R.drawable.bqueen},
      {24, R.drawable.brook},
      {23, R.drawable.bbishop},
      {22, R.drawable.bnight},
      {21, R.drawable.bpawn}
  };


    private int moveNumber = 1;
    private int tapCount;
    private boolean hasChanges;
    private boolean cycleTapsEnabled; /* Cycles the piece type on repeated taps of a square instead of toggling a single piece */

    private byte[] boardState;

    private final Context context;
    private final BoardSetupListener view;

    public PositionSetupController(BoardSetupListener view, Context context) {
        this.view = view;
        this.context = context;
    }

    /**
     * Tapping a square with the same piece type flips its colour, e.g. 11 on 11 gives 21, then 11
     * again; once tapCount reaches 3 the square is cleared. Other types are placed as selected.
     */
    private byte nextPieceForSquare(byte selPiece, byte currPiece) {
        boolean isSamePieceType = selPiece % 10 == currPiece % 10;
        if (cycleTapsEnabled) {
            tapCount++;
        }

        Log.d(logTag, "is same piece type " + isSamePieceType + " selpiece "
                + selPiece + " currpiece " + currPiece + " sq tap count "
                + tapCount);

        if (isSamePieceType) { /* same type of piece being bombarded */
            if (tapCount == 3) { // reset piece if it hit third hit
                tapCount = 0;
                return 0;
            }
            if (BoardUtil.isWhite(currPiece)) { // white
                if (selPiece > 16) {
                    return selPiece;
                } else {
                    return (byte) (selPiece + 10);
                }
            } else { // black
                if (selPiece < 21) {
                    return selPiece;
                } else {
                    return (byte) (selPiece - 10);
                }
            }
        } else if (currPiece == 0) {
            // The first piece on an empty square starts the tap count at 1.
            tapCount = 1;
        }
        return selPiece;
    }

    /**
     * Maps bits (8 = K, 4 = Q, 2 = k, 1 = q) to box indices 8→0, 4→1, 2→2, 1→3, the order of the
     * fragment's castling boxes; e.g. 10 gives true,false,true,false.
     */
    public static boolean[] parseCastlingRights(Position pos) {
        int crights = pos.getCastles();
        boolean[] rights = new boolean[4];
        if ((crights & 8) != 0) {
            rights[0] = true;
        }
        if ((crights & 4) != 0) {
            rights[1] = true;
        }
        if ((crights & 2) != 0) {
            rights[2] = true;
        }
        if ((crights & 1) != 0) {
            rights[3] = true;
        }
        return rights;
    }

    private void notifyMoveNumber() {
        // Keeps the move number in 1–200; stepping below 1 or above 200 wraps to 1.
        if (moveNumber <= 0 || moveNumber > 200) {
            moveNumber = 1;
        }
        view.setSideToMove(moveNumber);
    }

    public void decrementMoveNumber() {
        this.moveNumber--;
        notifyMoveNumber();
    }

    public int getPieceDrawable(int pieceVal) {
        for (Integer[] mapping : pieceDrawables) {
            if (mapping[0] == pieceVal) {
                return mapping[1];
            }
        }
        // No mapping for pieceVal; callers keep the text instead.
        return -1;
    }

    /**
     * @return boolean indicating whether the board has been changed
     */
    public boolean hasChanges() {
        return hasChanges;
    }

    public void incrementMoveNumber() {
        this.moveNumber++;
        notifyMoveNumber();
    }

    private boolean isAccessibilityEnabled() {
        return MoveAnnouncer.supportsScreenReader(context);
    }

    /**
     * Loads a fen
     *
     * @param fen fen string
     */
    public void loadFen(String fen, boolean flipped) {
        // 64 squares indexed row * 8 + column, as placePiece reads them.
        boardState = PgnNotation.parseSquareBits(fen);
        if (flipped) {
            boardState = BoardUtil.flipRows(boardState);
        }
        view.setBoardSquares(boardState);
        // Defaults are reset first so the values below overwrite them.
        view.onReset();
        Position pos = new Position(fen, false);

        // e.g. q() 0 or 1 gives move 1, 2 or 3 gives move 2.
        int moveNum = (int) Math.round(((pos.getPlyNumber() + 1) / 2d));
        view.setSideToMove(moveNum);
        this.moveNumber = moveNum;

        view.setFlipped(pos.getToPlay() == 0);
        boolean[] rights = parseCastlingRights(pos);
        view.setCastlingRights(rights);
    }

    /**
     * Shows the current board again and marks it as changed
     */
    public void restoreBoard() {
        view.setBoardSquares(boardState);
        this.hasChanges = true;
    }

    /**
     * Inverts the pieces on the board
     */
    public void invertPieces(boolean flipped) {
        // The new state replaces boardState, so further edits apply to the inverted board.
        // Reversing the rows of the shown board inverts it in either orientation.
        byte[] kings = BoardUtil.mirrorBoard(boardState);
        view.setBoardSquares(kings);
        this.hasChanges = true;
        boardState = kings;
    }

    /**
     * Clears board to empty state
     */
    public void clearBoard(boolean flipped) {
        loadFen("8/8/8/8/8/8/8/8 w KQkq - 0 1", flipped);
        // Set after loadFen, which leaves the flag unchanged.
        this.hasChanges = true;
    }

    /**
     * Loads board to new state
     */
    public void newBoard(boolean flipped) {
        loadFen("rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1", flipped);
        this.hasChanges = true;
    }

    public void selectPieceFromTray(int value) {
        Log.d(logTag, "piece selected in tray: " + value);
        // A new tray selection restarts the tap counter for square cycling.
        tapCount = 0;
    }

    /**
     * Handler method for placement of piece from tray to a square on board
     *
     * @param colIdx     column index on board
     * @param rowIdx     row index on board
     * @param pieceValue value of selected piece
     */
    public void placePiece(int colIdx, int rowIdx, String pieceValue) {
        // Empty tags are ignored; a non-numeric tag makes Byte.parseByte throw.
        if (!TextUtils.isEmpty(pieceValue)) {
            byte piece = Byte.parseByte(pieceValue);
            byte currpiece = boardState[rowIdx * 8 + colIdx];
            Log.d(logTag, "sel piece " + piece + " curr piece on board "
                    + currpiece + " sqtap count " + tapCount);
            if (cycleTapsEnabled) {
                piece = nextPieceForSquare(piece, currpiece);
            }
            else if (piece == boardState[rowIdx * 8 + colIdx]) {
                // Tapping a square with the piece already on it clears the square.
                piece = 0;
            }
            if (isAccessibilityEnabled()) {
                if (piece == 0) {
                    MoveAnnouncer.announce(context,
                            context.getString(R.string.acc_piece_cleared));
                } else {
                    MoveAnnouncer.announce(context, context.getString(R.string.acc_piece_placed,
                            MoveAnnouncer.describePiece(context, piece)));
                }
            }
            boardState[rowIdx * 8 + colIdx] = piece;
            Log.d(logTag, "cursor setTouch xy " + colIdx + rowIdx + " piece " + piece);
            view.onSquareChanged(colIdx, rowIdx);
            this.hasChanges = true;
        }

    }

    public void setMoveNumber(int num) {
        // No range check here; only the increment and decrement paths wrap to 1.
        this.moveNumber = num;
    }
}
