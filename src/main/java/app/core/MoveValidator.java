/*
 * Decides whether a piece may move between two squares of an 8x8 board held as a byte array
 * indexed x + y * 8, where a code's last digit gives the piece kind and its tens digit a group
 * that sameRank compares. isValidMove is the entry point: it refuses any move onto a kind-6
 * square, then dispatches on the mover's kind to a per-kind check. Those checks share sameRank,
 * which keeps a piece off its own group's squares, and two path walks that need the squares
 * strictly between the ends to be empty. Nothing is kept between calls.
 */
package app.core;

import android.util.Log;

import com.dorvinex.common.util.BoardUtil;

public class MoveValidator {

    public static boolean isAdjacent(int fromX, int fromY, int toX, int toY) {
        return Math.abs(toX - fromX) <= 1 && Math.abs(toY - fromY) <= 1;
    }

    /**
     * Recognizes the king's two-column sideways step on row 0 or 7. The rook code must be on the
     * corner in the direction of travel: 24 when BoardUtil.isWhite is false for the king, else 14.
     * Every square between the king and that corner must also be empty; for example (4,7) to (6,7)
     * reads board[63] and columns 5 and 6 of row 7.
     */
    private static boolean isCastlingMove(byte[] board, int fromX, int fromY, int toX, int toY) {
        int rookPosX = (toX > fromX) ? 7 : 0;
        int rookTile = (!BoardUtil.isWhite(board[fromX + fromY * 8])) ? 24 : 14;
        return (((fromY == 7 && toY == 7) || (fromY == 0 && toY == 0)) && (Math.abs(toX - fromX) == 2)) &&
                        (board[rookPosX + fromY * 8] == rookTile) &&
                        !isStraightPathBlocked(board, fromX, fromY, rookPosX, fromY);
    }

    /**
     * Walks back from the target toward the source one diagonal step at a time and returns true at
     * the first occupied square; reaching the square next to the source returns false, so neither
     * end is read. Example: (0,0) to (3,3) tests (2,2) then (1,1). The walk assumes a true
     * diagonal, so callers test isDiagonal first.
     */
    public static boolean isDiagonalPathBlocked(byte[] board, int fromX, int fromY, int toX, int toY) {

        if (toX > fromX && toY > fromY) {
            do {
                if (!(toX > fromX + 1 && toY > 0)) {
                    return false;
                }
                toX--;
                toY--;
            } while (board[toX + toY * 8] == 0);
            return true;
        } else if (toX > fromX && toY < fromY) {
            do {
                if (!(toX > fromX + 1 && toY < 6)) {
                    return false;
                }
                toX--;
                toY++;
            } while (board[toX + toY * 8] == 0);
            return true;
        } else if (toX < fromX && toY > fromY) {
            do {
                if (!(toX < fromX - 1 && toY > 0)) {
                    return false;
                }
                toX++;
                toY--;
            } while (board[toX + toY * 8] == 0);
            return true;
        } else if (toX < fromX && toY < fromY) {
            do {
                if (!(toX < fromX - 1 && toY < 6)) {
                    return false;
                }
                toX++;
                toY++;
            } while (board[toX + toY * 8] == 0);
            return true;
        }
        return false;
    }

    /**
     * Needs an occupied target whose code differs from the mover's; another code of the same tens
     * group still counts, so callers add a sameRank check.
     */
    public static boolean isCapture(byte[] board, int fromX, int fromY, int toX, int toY) {
        return ((board[toX + toY * 8] != 0)
                && (board[toX + toY * 8] != board[fromX + fromY * 8]));
    }

    /**
     * Compares tens digits: 14 and 16 both give 1, so true, while an empty square (0) never
     * matches a piece in group 1 or above.
     */
    public static boolean sameRank(int rank1, int rank2) {
        return (rank1 / 10 == rank2 / 10);
    }

    public static boolean isDiagonal(int fromX, int fromY, int toX, int toY) {
        return (Math.abs(toX - fromX) == Math.abs(toY - fromY));
    }

    /**
     * Checks only the squares strictly between the ends along a row or column. Points on neither a
     * shared row nor a shared column fall through to true, so a rook move off its line is refused;
     * equal points count as unblocked.
     */
    public static boolean isStraightPathBlocked(byte[] board, int fromX, int fromY, int toX, int toY) {
        if (fromX != toX) {
            if (fromY == toY) { // horizontal
                if (fromX > toX) {
                    for (int i = toX + 1; i < fromX; i++) {
                        if (board[i + fromY * 8] != 0) {
                            return true;
                        }
                    }
                    return false;
                } else {
                    for (int i = fromX + 1; i < toX; i++) {
                        if (board[i + fromY * 8] != 0) {
                            return true;
                        }
                    }
                    return false;
                }
            }
        } else { // vertical
            if (fromY > toY) {
                for (int i = toY + 1; i < fromY; i++) {
                    if (board[fromX + i * 8] != 0) {
                        return true;
                    }
                }
                return false;
            } else {
                for (int i = fromY + 1; i < toY; i++) {
                    if (board[fromX + i * 8] != 0) {
                        return true;
                    }
                }
                return false;
            }
        }
        return true;
    }

    public static boolean isValidMove(byte[] board, int fromX, int fromY, int toX,
            int toY, boolean isOnTop) {
        // The last digit selects the check below, for example code 15 gives 5 and so the queen
        // check.
        byte pieceTile = board[fromX + fromY * 8];
        int pieceType = pieceTile % 10;
        boolean isValid = false;
        // A move onto any square whose last digit is 6 is refused before dispatch, whichever group
        // holds it.
        if ((board[toX + toY * 8] % 10) == 6) {
            return false;
        }
        switch (pieceType) {
        case 6:
            isValid=isKingMove(board, fromX, fromY, toX, toY);
            break;
        case 5:
            isValid=isQueenMove(board, fromX, fromY, toX, toY);
            break;
        case 4:
            isValid=isRookMove(board, fromX, fromY, toX, toY);
            break;
        case 3:
           isValid= isBishopMove(board, fromX, fromY, toX, toY);
            break;
        case 2:
            isValid=isKnightMove(board, fromX, fromY, toX, toY);
            break;
        case 1:
            isValid=isPawnMove(board, fromX, fromY, toX, toY, isOnTop);
            break;
        default:
            break;
        }
        Log.i(MoveValidator.class.getSimpleName(), "isValid move? " + isValid);
        return isValid;
    }

    private static boolean isBishopMove(byte[] board, int fromX, int fromY, int toX, int toY) {
        if (sameRank(board[fromX + fromY * 8], board[toX + toY * 8])) {
            return false;
        }
        return isDiagonal(fromX, fromY, toX, toY) && !isDiagonalPathBlocked(board, fromX, fromY, toX, toY);
    }

    private static boolean isKingMove(byte[] board, int fromX, int fromY, int toX, int toY) {
        boolean isValid = false;
        if (isAdjacent(fromX, fromY, toX, toY) || isCastlingMove(board, fromX, fromY, toX, toY)) {
            isValid = true;
        }
        // Distance alone is not enough: the bishop or rook check must also pass, which refuses a
        // target of the king's own group and, when castling, needs the squares between king and
        // target to be empty.
        return isValid && (isBishopMove(board, fromX, fromY, toX, toY) || isRookMove(board, fromX, fromY, toX, toY));
    }

    private static boolean isKnightMove(byte[] board, int fromX, int fromY, int toX, int toY) {
        return !sameRank(board[fromX + fromY * 8], board[toX + toY * 8]) && MainUtil.isKnightMove(fromX, fromY, toX, toY);
    }

    private static boolean isPawnMove(byte[] board, int fromX, int fromY, int toX, int toY, boolean isOnTop) {
        Log.d(MoveValidator.class.getSimpleName(), "isValidPawnMove " + fromX + "" + fromY + "" + toX + "" + toY + " flipped " + isOnTop);
        boolean isValid = false;
        // Whether forward means rising or falling y depends on BoardUtil.isWhite for the pawn and
        // on isOnTop; with isWhite true and isOnTop false, only fromY > toY passes.
        boolean correctDirection = BoardUtil.isWhite(board[fromX + fromY * 8]) ? isOnTop ? (toY > fromY) : fromY > toY : isOnTop ? (toY < fromY) : (fromY < toY);
        System.out.println("correctDirection " + correctDirection);
        boolean isNearbySquare = Math.abs(toX - fromX) <= 1;
        boolean isMoveFoward = ((fromY == 6 || fromY == 1) && Math.abs(toY - fromY) == 2) || Math.abs(toY - fromY) == 1;
        boolean isUnoccupied = toX == fromX && board[toX + toY * 8] == 0;
        // En passant reads the square beside the pawn on its starting row, (toX, fromY), which
        // must hold another group's piece, and the pawn must go from row 3 to 2 or from row 4 to
        // 5; when toX equals fromX that square is the pawn itself, so isCapture fails.
        boolean isEnpass = isCapture(board, fromX, fromY, toX, fromY) && !sameRank(board[fromX + fromY * 8], board[toX + fromY * 8]) && (((fromY == 3 && toY == 2) || (fromY == 4 && toY == 5)));
        boolean iscorrectcapture = (Math.abs(toX - fromX) == 1 && isCapture(board, fromX, fromY, toX, toY) && !sameRank(board[fromX + fromY * 8], board[toX + toY * 8]) && Math.abs(toY - fromY) == 1) || isEnpass;
        System.out.println("isEnpass " + isEnpass + " isNearbySquare "
                + isNearbySquare + " isMoveFoward " + isMoveFoward + " isUnoccupied " + isUnoccupied + " isEnpass " + isEnpass + " iscorrectcapture " + iscorrectcapture);
        // Passes when the move goes the right way within one column and is either a capture or a
        // straight advance onto an empty square with nothing in between.
        if (correctDirection && isNearbySquare && (iscorrectcapture || (isMoveFoward && isUnoccupied && !isStraightPathBlocked(board, fromX, fromY, toX, toY)))) {
            isValid = true;
        }
        return isValid;
    }

    private static boolean isQueenMove(byte[] board, int fromX, int fromY, int toX, int toY) {
        return isBishopMove(board, fromX, fromY, toX, toY) || isRookMove(board, fromX, fromY, toX, toY);
    }

    private static boolean isRookMove(byte[] board, int fromX, int fromY, int toX, int toY) {
        return !sameRank(board[fromX + fromY * 8], board[toX + toY * 8]) && !isStraightPathBlocked(board, fromX, fromY, toX, toY);
    }

}
