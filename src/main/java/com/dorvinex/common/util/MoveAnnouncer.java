/*
 * Turns chess state into text for screen readers and sends it as accessibility announcements when
 * accessibility is on. Moves, piece lists, squares and results are spelled through string
 * resources. announce is the one sending path, and logAnnouncement copies text to ServerLogger
 * only after enableFenLogging. Piece codes differ by method: describePieces passes -6…-1 for white
 * and 6…1 for black, with 5 as pawn; pieceName reads 1 knight, 2 bishop, 3 rook, 4 queen, 6 king;
 * describePiece uses the last decimal digit, with 1 as pawn.
 */
package com.dorvinex.common.util;

import app.core.R;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;

import app.core.AppConstants;
import chess.Notation;
import chess.game.Game;
import chess.move.Move;
import chess.position.Position;

public class MoveAnnouncer {

    private static final String logTag = "a";

    /**
     * Set only by enableFenLogging and never cleared here. It gates the ServerLogger copy, not the
     * Log.d line.
     */
    private static boolean debugLogEnabled;

    /**
     * Lists only black's pieces, via describePieces with white false.
     */
    public static void announceBlackPieces(Context context, Position pos) {
        String s = describePieces(context, pos, false, true);
        announce(context, s);
    }

    /**
     * The logged copy adds the current FEN from getFen.
     */
    public static void announceLastMove(Context context, Game game) {
        String lastMoveSpell = describeMove(context, game.getLastMove());
        String s = context.getString(R.string.acc_last_move) + " " + lastMoveSpell;
        announce(context, s);
        logAnnouncement(s + " fen: " + getFen(game));
    }

    public static void announceResource(Context context, int resourceId) {
        announce(context, context.getString(resourceId));
    }

    /**
     * Does nothing without an enabled AccessibilityManager. Before API 16 TYPE_ANNOUNCEMENT did
     * not exist, so a focus event carries the text there.
     */
    public static void announce(Context context, String s) {
        AccessibilityManager accessibilityManager =
                (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);

        if (accessibilityManager != null && accessibilityManager.isEnabled()) {
            AccessibilityEvent e = AccessibilityEvent.obtain(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN ?
                    AccessibilityEvent.TYPE_VIEW_FOCUSED :
                    AccessibilityEvent.TYPE_ANNOUNCEMENT);
            e.getText().add(s);
            e.setEnabled(accessibilityManager.isEnabled());
            e.setClassName(context.getClass().getName());
            e.setPackageName(context.getPackageName());
            accessibilityManager.sendAccessibilityEvent(e);
            Log.d(logTag, "announcing " + s);
        }
    }

    public static void announceWhitePieces(Context context, Position pos) {
        String s = describePieces(context, pos, true, false);
        announce(context, s);
    }


    /**
     * Writes the piece word if any, an optional takes word, then the uppercased square label and
     * ". ". For example, "<knight> <takes> L. " where L is the square label.
     */
    private static void appendPiece(Context ctx, int piece, StringBuilder sb, int bt, boolean appendTakes) {
        String pieceStr = pieceName(ctx, piece);
        if (!TextUtils.isEmpty(pieceStr)) {
            sb.append(pieceStr).append(' ');
        }

        if (appendTakes) {
            sb.append(ctx.getString(R.string.acc_takes)).append(' ');
        }

        sb.append(squareLabel(bt)).append('.').append(' ');
    }

    /**
     * The order is piece word, disambiguating file (skipped when disamb is -1), takes, square
     * label, check word, then ". ". describeMove later trims the trailing space.
     */
    private static void appendMove(Context ctx, int piece, StringBuilder sb, int bt, boolean capture, boolean check, int disamb) {
        String pieceStr = pieceName(ctx, piece);
        if (!TextUtils.isEmpty(pieceStr)) {
            sb.append(pieceStr).append(' ');
        }

        if (disamb != -1) {
            sb.append(Notation.fileName(disamb)).append(' ');
        }

        if (capture) {
            sb.append(ctx.getString(R.string.acc_takes)).append(' ');
        }

        sb.append(squareLabel(bt));

        if (check) {
            sb.append(' ').append(ctx.getString(R.string.acc_check));
        }

        sb.append('.').append(' ');
    }

    public static void enableFenLogging() {
        debugLogEnabled = true;
    }

    private static String getFen(Game game) {
        return game != null && game.getPosition() != null ? game.getPosition().getFen() : null;
    }

    /**
     * Codes other than 1, 2, 3, 4 and 6, including 5, give null, which callers take as no piece
     * word.
     */
    private static String pieceName(Context context, int piece) {
        String pieceName = null;
        switch (piece) {
            case 1:
                pieceName = context.getString(R.string.knight);
                break;
            case 2:
                pieceName = context.getString(R.string.bishop);
                break;
            case 3:
                pieceName = context.getString(R.string.rook);
                break;
            case 4:
                pieceName = context.getString(R.string.queen);
                break;
            case 6:
                pieceName = context.getString(R.string.king);
                break;
        }
        return pieceName;
    }

    /**
     * The table index is row * 8 + col, so both must be 0–7. With nameOnly true only the square name
     * is returned.
     */
    public static String squareName(Context ctx, int piece, int col, int row, boolean isFlipped, boolean nameOnly) {
        String square = null;
        if (isFlipped) {
            // Both tables use the same row * 8 + col index; isFlipped only picks which table.
            square = AppConstants.squareNamesLong[row * 8 + col];
        } else {
            square = AppConstants.squareNames[row * 8 + col];
        }

        if (!nameOnly) {
            // With nameOnly false the result reads "<square>. <describePiece text>".
            square += ". " + describePiece(ctx, piece);
        }
        return square;
    }

    public static String describeAllPieces(Context context, Position pos) {
        return describePieces(context, pos, true, true);
    }

    /**
     * Each side starts with its color word and ". ", then lists codes 6, 4, 3, 2 and 1 in that
     * order, negated for white. Pawns get one "pawn. " heading, written only when that side has
     * any, followed by their squares.
     */
    public static String describePieces(Context context, Position pos, boolean white, boolean shouldAppendBlackPieces) {
        StringBuilder sb = new StringBuilder();
        if (white) {
            sb.append(context.getString(R.string.tag_white)).append('.').append(' ');

            appendPiecesOfType(context, pos, -6, sb);
            appendPiecesOfType(context, pos, -4, sb);
            appendPiecesOfType(context, pos, -3, sb);
            appendPiecesOfType(context, pos, -2, sb);
            appendPiecesOfType(context, pos, -1, sb);

            // pieceCount takes 0 for white and 1 for black here, unlike the signed codes.
            if (pos.pieceCount(5, 0) > 0) {
                sb.append(context.getString(R.string.pawn)).append('.').append(' ');
                appendPiecesOfType(context, pos, -5, sb);
            }
        }

        if (shouldAppendBlackPieces) {
            sb.append(context.getString(R.string.tag_black)).append('.').append(' ');

            appendPiecesOfType(context, pos, 6, sb);
            appendPiecesOfType(context, pos, 4, sb);
            appendPiecesOfType(context, pos, 3, sb);
            appendPiecesOfType(context, pos, 2, sb);
            appendPiecesOfType(context, pos, 1, sb);

            if (pos.pieceCount(5, 1) > 0) {
                sb.append(context.getString(R.string.pawn)).append('.').append(' ');
                appendPiecesOfType(context, pos, 5, sb);
            }
        }
        return sb.toString();
    }

    public static String describePosition(Context context, Game game) {
        String lastMoveSpell = null;
        if (game.getLastMove() != null) {
            lastMoveSpell = context.getString(R.string.acc_last_move) + " " + describeMove(context, game.getLastMove());
        }
        String allPiecesSpell = describeAllPieces(context, game.getPosition());
        // With a last move the result is "<last move text>. <all pieces>"; without one it is only
        // the piece list.
        lastMoveSpell = lastMoveSpell == null ? allPiecesSpell : lastMoveSpell + ". " + allPiecesSpell;
        return lastMoveSpell;
    }

    /**
     * Maps PGN result tokens to phrases: empty or "*" → ongoing, "1-0" → white won, "0-1" → black
     * won, and "1/2-1/2", "½-½" or "1/2" → draw. Any other text comes back unchanged, and a null
     * context gives null.
     */
    public static CharSequence resultText(Context context, CharSequence result) {
        if (context == null) return null;
        if (TextUtils.isEmpty(result) || result.equals("*")) {
            result = context.getString(R.string.acc_ongoing_game);
        } else if (result.equals("1-0")) {
            result = context.getString(R.string.acc_white_won);
        } else if (result.equals("0-1")) {
            result = context.getString(R.string.acc_black_won);
        } else if (result.equals("1/2-1/2") || result.equals("\u00bd-\u00bd") || result.equals("1/2")) {
            result = context.getString(R.string.acc_draw);
        }
        return result;
    }

    private static String squareLabel(int bt) {
        return formatSquare(bt).toUpperCase();
    }

    // Square indices visited column by column instead of row by row
    public static int[] transposeIndices() {
        int[] indices = new int[64];
        int i;
        int j;
        for (j = 0; j < 8; j++) {
            for (i = 0; i < 8; i++) {
                // Example: j = 0, i = 1 stores indices[1] = 8, so walking the array visits 0, 8,
                // 16 … 56, then 1, 9, 17 ….
                indices[j * 8 + i] = i * 8 + j;
            }
        }
        return indices;
    }

    /**
     * Needs both accessibility and touch exploration on; a missing manager means false.
     */
    public static boolean isScreenReaderActive(Context context) {
        AccessibilityManager accessibilityManager =
                (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        if (accessibilityManager == null) {
            return false;
        }
        boolean screenReaderActive =
                accessibilityManager.isEnabled() && isTouchExplorationOn(context);
        return screenReaderActive;
    }

    public static boolean supportsScreenReader(Context context) {
        // Also requires API 16 or later.
        final boolean supports = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && isScreenReaderActive(context);
        return supports;
    }

    public static boolean isTouchExplorationOn(Context context) {
        AccessibilityManager am = (AccessibilityManager) context.getSystemService(
                Context.ACCESSIBILITY_SERVICE);
        return am != null ? am.isTouchExplorationEnabled() : false;
    }

    /**
     * Castling gives a fixed phrase. Other moves go through appendMove with the source file as
     * disambiguation, and a promotion adds the promoted piece word after the ". ". A null move
     * gives null.
     */
    public static String describeMove(Context context, Move lastMove) {
        int piece;
        String s = null;
        if (lastMove != null) {
            if (lastMove.isKingsideCastle()) {
                s = context.getString(R.string.acc_short_castle);
            } else if (lastMove.isQueensideCastle()) {
                s = context.getString(R.string.acc_long_castle);
            } else {
                piece = lastMove.getPieceType();
                StringBuilder sb = new StringBuilder();
                appendMove(context, piece, sb, lastMove.getToSquare(), lastMove.isCapture(), lastMove.isCheck(), lastMove.getSourceFile());
                if (lastMove.isPromotion()) {
                    sb.append(pieceName(context, lastMove.getPromotedPiece()));
                }
                s = sb.toString().trim();
            }
        }
        return s;
    }

    /**
     * A non-zero code gets a color word from BoardUtil.isWhite. The type comes from piece % 10, so
     * any remainder outside 1–6, for example 0, reads as empty. Every result ends with ".".
     */
    public static String describePiece(Context ctx, int piece) {
        StringBuilder sb = new StringBuilder();
        if (piece != 0) {
            if (BoardUtil.isWhite(piece)) {
                sb.append(ctx.getString(R.string.tag_white));
            } else {
                sb.append(ctx.getString(R.string.tag_black));
            }
            sb.append(' ');
        }

        switch (piece % 10) {
            case 1:
                sb.append(ctx.getString(R.string.pawn));
                break;
            case 2:
                sb.append(ctx.getString(R.string.knight));
                break;
            case 3:
                sb.append(ctx.getString(R.string.bishop));
                break;
            case 4:
                sb.append(ctx.getString(R.string.rook));
                break;
            case 5:
                sb.append(ctx.getString(R.string.queen));
                break;
            case 6:
                sb.append(ctx.getString(R.string.king));
                break;
            default:
                sb.append(ctx.getString(R.string.acc_empty));
                break;
        }
        sb.append('.');
        String s = sb.toString();
        return s;
    }

    public static void announceCurrentMove(Context context, Game game) {
        // Any exception is swallowed, so a failure only means no announcement.
        try {
            Move lastMove = game.getLastMove();
            if (lastMove != null) {
                String s = describeMove(context, lastMove);
                announce(context, s);
                logAnnouncement(s);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Builds the file name, a space, then the rank name, from Notation; squareLabel uppercases
     * this.
     */
    public static final String formatSquare(int square) {
        return new StringBuffer().append(Notation.fileName(Notation.fileOf(square))).append(' ').append(Notation.rankName(Notation.rankOf(square))).toString();
    }

    static void appendPiecesOfType(Context context, Position position, int piece, StringBuilder sb) {
        int bt;
        int[] squaresInIllegalOrder = null;
        // Pawns are found by scanning all 64 squares in transposeIndices order and matching
        // pieceAt against the signed code. Other pieces walk the set bits of pieceBits.
        if (piece == 5 || piece == -5) {
            squaresInIllegalOrder = transposeIndices();
            for (int i = 0; i < squaresInIllegalOrder.length; i++) {
                bt = squaresInIllegalOrder[i];
                int actualPiece = position.pieceAt(bt);
                if (actualPiece == piece) {
                    appendPiece(context, position.getPieceType(bt), sb, bt, false);
                }
            }
        } else {
            // Walk the set bits of the piece bitboard, clearing the lowest one each step
            for (long bits = position.pieceBits(piece); bits != 0; bits &= (bits - 1)) {
                bt = Position.lowestSquare(bits);
                appendPiece(context, position.getPieceType(bt), sb, bt, false);
            }
        }
    }

    private static void logAnnouncement(String s) {
        if (debugLogEnabled) {
            // Server copies carry an "AU: " prefix.
            ServerLogger.getInstance().appendLog("AU" + ": " + s);
        }
        Log.d(logTag, s);
    }
}
